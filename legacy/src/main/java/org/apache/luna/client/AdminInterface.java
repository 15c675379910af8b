package org.apache.luna.client;

import java.io.Closeable;
import java.io.IOException;

import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Table;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;

/**
 * Every operation comes in overloads that take the table name as a String, a byte array or a
 * TableName, while collections are always named by a plain String. Not every operation has all
 * three forms. enableCollection has no byte array overload. The XML string form of a mapping is
 * accepted only by createTable and by the TableName overload of addCollection; the other overloads
 * need a Mapping object. Failures are reported through IOException rather than a return value. The
 * exists checks are the exception and return false for a missing table or collection. Because the
 * interface is Closeable, an instance should be closed when done, for example in
 * try-with-resources, and close itself may throw IOException.
 */
public interface AdminInterface extends Closeable {
	/**
	 * Create a new hbase table.
	 *
	 * @param desc - table descriptor for table, cannot be null.
	 * @param splitKeys - array of split keys for the initial regions of the table.
	 * @throws IOException - throws when could not create table to hbase.
	 */
	void createTable(HTableDescriptor desc, byte[][] splitKeys) throws IOException;

	/**
	 * Create a new hbase table with a new collection in solr.
	 *
	 * @param desc - table descriptor for hbase table, cannot be null.
	 * @param splitKeys - array of split keys for the initial regions of the table.
	 * @param collection - collection descriptor for solr collection, cannot be null.
	 * @param mapping in xml format for the initial collection, cannot be null.
	 * @throws IOException - throws when could not create table to hbase.
	 */
	void createTable(HTableDescriptor desc, byte[][] splitKeys, CollectionAdminRequest.Create collection, String mapping) throws IOException;

	/**
	 * Create a new hbase table with a new collection in solr.
	 *
	 * @param desc - table descriptor for hbase table, cannot be null.
	 * @param splitKeys - array of split keys for the initial regions of the table.
	 * @param collection - collection descriptor for solr collection, cannot be null.
	 * @param mapping for the initial collection, cannot be null.
	 * @throws IOException - throws when could not create table to hbase.
	 */
	void createTable(HTableDescriptor desc, byte[][] splitKeys, CollectionAdminRequest.Create collection, Mapping mapping) throws IOException;

	/**
	 * Delete table from hbase and collection in solr.
	 *
	 * @param tableName must be a full qualified table name.
	 * @throws IOException - throws when could not delete table.
	 */
	void deleteTable(String tableName) throws IOException;

	/**
	 * Delete table from hbase and collection in solr.
	 *
	 * @param tableName must be a full qualified table name.
	 * @throws IOException - throws when could not delete table.
	 */
	void deleteTable(byte[] tableName) throws IOException;

	/**
	 * Delete table from hbase and collection in solr.
	 *
	 * @param tableName must be a full qualified table name.
	 * @throws IOException - throws when could not delete table.
	 */
	void deleteTable(TableName tableName) throws IOException;

	/**
	 * Add a new collection in solr.
	 *
	 * @param tableName of which table need to add a new collection.
	 * @param collection for the table.
	 * @param mapping describe how to mapping data to solr.
	 * @throws IOException - throws when could not table doesn't exist or could not create collection.
	 */
	void addCollection(String tableName, CollectionAdminRequest.Create collection, Mapping mapping) throws IOException;

	/**
	 * Add a new collection in solr.
	 *
	 * @param tableName of which table need to add a new collection.
	 * @param collection for the table.
	 * @param mapping describe how to mapping data to solr.
	 * @throws IOException - throws when could not table doesn't exist or could not create collection.
	 */
	void addCollection(byte[] tableName, CollectionAdminRequest.Create collection, Mapping mapping) throws IOException;

	/**
	 * Add a new collection in solr.
	 *
	 * @param tableName of which table need to add a new collection.
	 * @param collection for the table.
	 * @param mapping describe how to mapping data to solr.
	 * @throws IOException - throws when could not table doesn't exist or could not create collection.
	 */
	void addCollection(TableName tableName, CollectionAdminRequest.Create collection, Mapping mapping) throws IOException;

	/**
	 * Add a new collection in solr.
	 *
	 * @param tableName of which table need to add a new collection.
	 * @param collection for the table.
	 * @param mapping in xml format describe the relation between column and solr data.
	 * @throws IOException - throws when could not table doesn't exist or could not create collection.
	 */
	void addCollection(TableName tableName, CollectionAdminRequest.Create collection, String mapping) throws IOException;

	/**
	 * Try to add collection in solr.
	 *
	 * @param tableName of which table need to add a new collection.
	 * @param collection for the table.
	 * @param mapping describes how to mapping data to solr.
	 * @throws IOException - throws when could not table doesn't exist can not create collection.
	 */
	void addCollectionAsync(String tableName, CollectionAdminRequest.Create collection, Mapping mapping) throws IOException;

	/**
	 * Try to add collection in solr.
	 *
	 * @param tableName of which table need to add a new collection.
	 * @param collection for the table.
	 * @param mapping describes how to mapping data to solr.
	 * @throws IOException - throws when could not table doesn't exist can not create collection.
	 */
	void addCollectionAsync(byte[] tableName, CollectionAdminRequest.Create collection, Mapping mapping) throws IOException;

	/**
	 * Try to add collection in solr.
	 *
	 * @param tableName of which table need to add a new collection.
	 * @param collection for the table.
	 * @param mapping describes how to mapping data to solr.
	 * @throws IOException - throws when could not table doesn't exist can not create collection.
	 */
	void addCollectionAsync(TableName tableName, CollectionAdminRequest.Create collection, Mapping mapping) throws IOException;

	/**
	 * Enable a exist collection in solr.
	 *
	 * @param tableName of which table need to enable collection.
	 * @param collection need to enable.
	 * @throws IOException - throws when could not table doesn't exist or could not enable collection.
	 */
	void enableCollection(String tableName, String collection) throws IOException;

	/**
	 * Enable a exist collection in solr.
	 *
	 * @param tableName of which table need to enable collection.
	 * @param collection need to enable.
	 * @throws IOException - throws when could not table doesn't exist or could not enable collection.
	 */
	void enableCollection(TableName tableName, String collection) throws IOException;

	/**
	 * Delete a exist collection from solr.
	 *
	 * @param tableName of which table need to delete collection.
	 * @param collection need to delete.
	 * @throws IOException - throws when could not table doesn't exist or could not delete collection.
	 */
	void deleteCollection(String tableName, String collection) throws IOException;

	/**
	 * Delete a exist collection from solr.
	 *
	 * @param tableName of which table need to delete collection.
	 * @param collection need to delete.
	 * @throws IOException - throws when could not table doesn't exist or could not delete collection.
	 */
	void deleteCollection(byte[] tableName, String collection) throws IOException;

	/**
	 * Delete a exist collection from solr.
	 *
	 * @param tableName of which table need to delete collection.
	 * @param collection need to delete.
	 * @throws IOException - throws when could not table doesn't exist or could not delete collection.
	 */
	void deleteCollection(TableName tableName, String collection) throws IOException;

	/**
	 * Delete a exist collection from solr.
	 *
	 * @param tableName of which table need to delete collection.
	 * @param collection need to delete.
	 * @param deleteData if or not delete data after delete collection.
	 * @throws IOException - throws when could not table doesn't exist or could not delete collection.
	 */
	void deleteCollection(String tableName, String collection, boolean deleteData) throws IOException;

	/**
	 * Delete a exist collection from solr.
	 *
	 * @param tableName of which table need to delete collection.
	 * @param collection need to delete.
	 * @param deleteData if or not delete data after delete collection.
	 * @throws IOException - throws when could not table doesn't exist or could not delete collection.
	 */
	void deleteCollection(byte[] tableName, String collection, boolean deleteData) throws IOException;

	/**
	 * Delete a exist collection from solr.
	 *
	 * @param tableName of which table need to delete collection.
	 * @param collection need to delete.
	 * @param deleteData if or not delete data after delete collection.
	 * @throws IOException - throws when could not table doesn't exist or could not delete collection.
	 */
	void deleteCollection(TableName tableName, String collection, boolean deleteData) throws IOException;

	/**
	 * Delete all collection of a hbase table.
	 *
	 * @param tableName which one need to delete all collections.
	 * @throws IOException - throws when something wrong happened.
	 */
	void deleteAllCollections(String tableName) throws IOException;

	/**
	 * Delete all collection of a hbase table.
	 *
	 * @param tableName which one need to delete all collections.
	 * @throws IOException - throws when something wrong happened.
	 */
	void deleteAllCollections(byte[] tableName) throws IOException;

	/**
	 * Delete all collection of a hbase table.
	 *
	 * @param tableName which one need to delete all collections.
	 * @throws IOException - throws when something wrong happened.
	 */
	void deleteAllCollections(TableName tableName) throws IOException;

	/**
	 * Check if a talbe exists.
	 *
	 * @param tableName to check.
	 * @return true if the table exists, otherwise false.
	 * @throws IOException - throws an exception if something wrong connect to hbase.
	 */
	boolean tableExists(final String tableName) throws IOException;

	/**
	 * Check if a talbe exists.
	 *
	 * @param tableName to check.
	 * @return true if the table exists, otherwise false.
	 * @throws IOException - throws an exception if something wrong connect to hbase.
	 */
	boolean tableExists(final byte[] tableName) throws IOException;

	/**
	 * Check if a talbe exists.
	 *
	 * @param tableName to check.
	 * @return true if the table exists, otherwise false.
	 * @throws IOException - throws an exception if something wrong connect to hbase.
	 */
	boolean tableExists(final TableName tableName) throws IOException;

	/**
	 * Check if a collection exists.
	 *
	 * @param collection to check.
	 * @return true if the collection exists, otherwise false.
	 * @throws IOException - throws when something wrong happened.
	 */
	boolean collectionExists(String collection) throws IOException;

	/**
	 * Get the table descriptor of a hbase table, it including collections in Luna.
	 *
	 * @param tableName which descriptor want to return.
	 * @return descriptor of the table.
	 * @throws IOException - throws an exception if something wrong connect to hbase.
	 */
	HTableDescriptor getTableDescriptor(String tableName) throws IOException;

	/**
	 * Get the table descriptor of a hbase table, it including collections in Luna.
	 *
	 * @param tableName which descriptor want to return.
	 * @return descriptor of the table.
	 * @throws IOException - throws an exception if something wrong connect to hbase.
	 */
	HTableDescriptor getTableDescriptor(byte[] tableName) throws IOException;

	/**
	 * Get the table descriptor of a hbase table, it including collections in Luna.
	 *
	 * @param tableName which descriptor want to return.
	 * @return descriptor of the table.
	 * @throws IOException - throws an exception if something wrong connect to hbase.
	 */
	HTableDescriptor getTableDescriptor(TableName tableName) throws IOException;

	/**
	 * Use this method after create or modify table and collections.
	 */
	Table getTable(String tableName) throws IOException;

	/**
	 * Use this method after create or modify table and collections.
	 */
	Table getTable(byte[] tableName) throws IOException;

	/**
	 * Use this method after create or modify table and collections.
	 */
	Table getTable(TableName tableName) throws IOException;
}
