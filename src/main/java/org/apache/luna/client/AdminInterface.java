/*
 * Declares the admin operations for HBase tables that carry Solr collections. These cover creating
 * and deleting tables, attaching, enabling and removing collections, and looking up existence,
 * descriptors and Table handles. Most operations come in overloads that take the table name as a
 * String, a byte array or a TableName. Being Closeable, an implementation is closed by the caller
 * once done.
 */
package org.apache.luna.client;

import java.io.Closeable;
import java.io.IOException;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;

public interface AdminInterface extends Closeable {

  /**
   * The shortest form takes only the descriptor and split keys; the other two also take a
   * collection create request and the field mapping, either as a Mapping or as the name of a
   * mapping file.
   */
  void createTable(TableDescriptor desc, byte[][] splitKeys) throws IOException;
  
  void createTable(TableDescriptor desc, byte[][] splitKeys, CollectionAdminRequest.Create createRequest, String mappingFileName)
          throws IOException;
  
  void createTable(TableDescriptor desc, byte[][] splitKeys, CollectionAdminRequest.Create createRequest, Mapping mapping)
          throws IOException;
  
  void deleteTable(String tableName) throws IOException;

  void deleteTable(byte[] tableName) throws IOException;
  
  void deleteTable(TableName tableName) throws IOException;
  
  /**
   * Attaches a collection to an existing table, with the create request for the Solr side and the
   * Mapping for which columns feed which fields.
   */
  void addCollection(String tableName, CollectionAdminRequest.Create createRequest, Mapping mapping) throws IOException;

  void addCollection(byte[] tableName, CollectionAdminRequest.Create createRequest, Mapping mapping)
          throws IOException;

  void addCollection(TableName tableName, CollectionAdminRequest.Create createRequest, Mapping mapping)
          throws IOException;

  /**
   * Only the TableName form of addCollection accepts a mapping file name instead of a Mapping.
   */
  void addCollection(TableName tableName, CollectionAdminRequest.Create createRequest,
          String mappingFileName) throws IOException;

  /**
   * Takes the same arguments as the Mapping-based addCollection overloads; no mapping file form is
   * declared.
   */
  void addCollectionAsync(String tableName, CollectionAdminRequest.Create createRequest, Mapping mapping)
          throws IOException;

  void addCollectionAsync(byte[] tableName, CollectionAdminRequest.Create createRequest, Mapping mapping)
          throws IOException;

  void addCollectionAsync(TableName tableName, CollectionAdminRequest.Create createRequest,
          Mapping mapping) throws IOException;
  
  /**
   * Takes the table and collection name but no mapping, unlike addCollection.
   */
  void enableCollection(String tableName, String collectionName) throws IOException;

  void enableCollection(TableName tableName, String collectionName) throws IOException;
  
  void deleteCollection(String tableName, String collectionName) throws IOException;

  void deleteCollection(byte[] tableName, String collectionName) throws IOException;

  void deleteCollection(TableName tableName, String collectionName) throws IOException;

  /**
   * Adds a flag for whether index data is deleted along with the collection; the two-argument
   * forms leave that choice to the implementation.
   */
  void deleteCollection(String tableName, String collectionName, boolean deleteIndexDatas)
          throws IOException;

  void deleteCollection(byte[] tableName, String collectionName, boolean deleteIndexDatas)
          throws IOException;

  void deleteCollection(TableName tableName, String collectionName, boolean deleteIndexDatas)
          throws IOException;
  
  /**
   * Takes only the table name, covering every collection attached to it.
   */
  void deleteAllCollections(String tableName) throws IOException;
  
  void deleteAllCollections(byte[] tableName) throws IOException;
  
  void deleteAllCollections(TableName tableName) throws IOException;

  boolean tableExists(String tableName) throws IOException;
  
  boolean tableExists(byte[] tableName) throws IOException;
  
  boolean tableExists(TableName tableName) throws IOException;

  /**
   * Unlike the other lookups, takes only a collection name and no table.
   */
  boolean collectionExists(String collectionName) throws IOException;

  TableDescriptor getTableDescriptor(String tableName) throws IOException;
  
  TableDescriptor getTableDescriptor(byte[] tableName) throws IOException;

  TableDescriptor getTableDescriptor(TableName tableName) throws IOException;
  
  /**
   * Returns the plain HBase Table interface type.
   */
  Table getTable(String tableName) throws IOException;

  Table getTable(byte[] tableName) throws IOException;

  Table getTable(TableName tableName) throws IOException;
  
}
