/*
 * Keeps HBase tables, the Solr collections that index them and the collection mappings held in
 * ZooKeeper in step with each other. Creating a table with a collection, or adding one, runs in a
 * fixed order: existence and mapping checks, then the ZooKeeper mapping, then the Solr collection,
 * then the table descriptor change. Each later failure undoes the earlier steps, and several
 * failures are thrown together as one MultiException. A collection is registered on its table as a
 * descriptor value under an enabled or disabled key prefix plus its name. A comma-separated legacy
 * list value is migrated or trimmed as collections change. All operations share one connection and
 * set of clients, opened in the constructor and released by close().
 */
package org.apache.luna.client;

import static org.apache.luna.LunaConstants.COLLECTION_PREFIX;
import static org.apache.luna.LunaConstants.DISABLED_COLLECTION_PREFIX;
import static org.apache.luna.LunaConstants.OLD_VERSION_HDESC;
import static org.apache.luna.LunaConstants.OLD_VERSION_ROWKEY_FIELD;
import static org.apache.luna.LunaConstants.ZK_TIMEOUT;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.luna.coprocessor.FullTextCoprocessor;
import org.apache.luna.exception.ExceptionCode;
import org.apache.luna.exception.MultiException;
import org.apache.luna.util.HBaseUtils;
import org.apache.luna.util.MappingUtils;
import org.apache.luna.util.SolrUtils;
import org.apache.luna.util.Utils;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.common.cloud.DefaultConnectionStrategy;
import org.apache.solr.common.cloud.SolrZkClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to perform administration operations, such as create/alter/delete of tables and collections.
 * Should be closed after use.
 */
public class LunaAdmin implements AdminInterface {

  private static final Logger LOG = LoggerFactory.getLogger(LunaAdmin.class);
  /**
   * Kept so getConf can hand out copies and so getMapping and getTableName can look up mappings by
   * collection name.
   */
  private Configuration conf;
  /**
   * Opened first in the constructor; close() releases the other clients only when this is
   * non-null.
   */
  private Connection connection;
  private CloudSolrClient solrClient;
  /**
   * Watcher rooted at "/" whose quorum string builds lunaZkClient; it is passed with lunaZkClient
   * to every MappingUtils call.
   */
  private ZKWatcher watcher;
  /**
   * ZooKeeper client used for mapping storage; it carries a LunaZkACLProvider only when HBase
   * security is enabled.
   */
  private SolrZkClient lunaZkClient;

  /**
   * Used to initial admin class which is used to create/alter/delete etc.
   *
   * @param conf
   * @throws IOException
   */
  public LunaAdmin(Configuration conf) throws IOException {
    this.conf = conf;
    connection = ConnectionFactory.createConnection(conf);
    // The connection is already open here, so any IOException or RuntimeException from building
    // the clients calls close() before rethrowing. This releases the connection and whichever
    // clients were created, since close() skips fields that are still null.
    try {
      solrClient = SolrUtils.getCloudSolrClient(conf);
      watcher = new ZKWatcher(conf, "/", null);
      // Under HBase security the client uses ZK_TIMEOUT for both timeouts, a default connection
      // strategy and the ACL provider. Otherwise a plain client with the same timeout is built.
      if (User.isHBaseSecurityEnabled(conf)) {
        lunaZkClient =
            new SolrZkClient(watcher.getQuorum(), ZK_TIMEOUT, ZK_TIMEOUT, new DefaultConnectionStrategy(),
                null, null, new LunaZkACLProvider(), null);
      } else {
        lunaZkClient = new SolrZkClient(watcher.getQuorum(), ZK_TIMEOUT);
      }
    } catch (IOException | RuntimeException e) {
      close();
      throw e;
    }
  }

  /**
   * Used to initial admin class which is used to create/alter/delete etc.
   *
   * @param conf
   * @throws IOException
   * @deprecated
   */
  @Deprecated
  public LunaAdmin(Configuration conf, String solrRoot) throws IOException {
    // Delegates to the single-argument constructor, so the configuration alone decides which
    // clients are built.
    this(conf);
  }

  /**
   * Just one parameters including HBase's TableName/Columns.
   * Details: {@link TableDescriptorBuilder} {@link ColumnFamilyDescriptorBuilder}
   *
   * @param desc
   * @param splitKeys
   * @throws IOException
   */
  @Override
  public void createTable(TableDescriptor desc, byte[][] splitKeys) throws IOException {
    // Creates only the HBase table, with no collection, mapping or coprocessor. The region lookup
    // afterwards makes a table that cannot be located show up as an IOException.
    if (null == desc) {
      throw new IOException("Could not create table cause no table descriptor specified. ");
    }
    TableName tableName = desc.getTableName();
    LOG.info("Start create hbase table[{}]", tableName);
    HBaseUtils.createTable(connection, desc, splitKeys);
    LOG.info("Succeed to create hbase table[{}]", tableName);
    //Verify is the table created successfully
    locateRegions(tableName);
  }

  /**
   * The mapping is read from the given mapping file.
   * Details: {@link TableDescriptorBuilder} {@link ColumnFamilyDescriptorBuilder} {@link Mapping}
   *
   * @param desc
   * @param splitKeys
   * @param collectionName
   * @param confset
   * @param shards
   * @param replicationFactor
   * @param mappingFile
   * @throws IOException
   */
  public void createTable(TableDescriptor desc, byte[][] splitKeys, String collectionName,
      String confset, int shards, int replicationFactor, String mappingFile) throws IOException {
    // Parses the mapping file into a Mapping bean and delegates. The Mapping overload then builds
    // the Solr Create request from the remaining parameters.
    if (StringUtils.isEmpty(mappingFile)) {
      throw new IOException("Could not create table and collection cause no mapping file specified. ");
    }
    this.createTable(desc, splitKeys, collectionName, confset, shards, replicationFactor,
        MappingUtils.mappingFileToBean(mappingFile));
  }

  /**
   * The mapping configuration.
   * Details: {@link TableDescriptorBuilder} {@link ColumnFamilyDescriptorBuilder} {@link Mapping}
   *
   * @param desc
   * @param splitKeys
   * @param collectionName
   * @param confset
   * @param shards
   * @param replicationFactor
   * @param mapping
   * @throws IOException
   */
  public void createTable(TableDescriptor desc, byte[][] splitKeys, String collectionName,
      String confset, int shards, int replicationFactor, Mapping mapping) throws IOException {
    // Only the descriptor, collection name and confset are checked here. shards and
    // replicationFactor go straight into the Solr Create request, and the null-mapping check
    // happens in the request-based overload.
    if (null == desc) {
      throw new IOException("Could not create table and collection cause no table descriptor specified.");
    }
    if (StringUtils.isEmpty(collectionName)) {
      throw new IOException("Could not create table and collection cause no collection name specified.");
    }
    if (StringUtils.isEmpty(confset)) {
      throw new IOException("Could not create table and collection cause no confset specified.");
    }

    CollectionAdminRequest.Create create =
        CollectionAdminRequest.createCollection(collectionName, confset, shards,
                replicationFactor);
    this.createTable(desc, splitKeys, create, mapping);
  }

  /**
   * The mapping is read from the given mapping file.
   * Details: {@link TableDescriptorBuilder} {@link ColumnFamilyDescriptorBuilder} {@link Mapping}
   * {@link CollectionAdminRequest.Create}
   *
   * @param desc
   * @param splitKeys
   * @param createRequest
   * @param mappingFile
   * @throws IOException
   */
  @Override
  public void createTable(TableDescriptor desc, byte[][] splitKeys,
      CollectionAdminRequest.Create createRequest, String mappingFile) throws IOException {
    // Parses the mapping file and delegates to the Mapping-based overload, which performs the
    // remaining null checks.
    if (StringUtils.isEmpty(mappingFile)) {
      throw new IOException("Could not create table and collection cause no mapping file specified.");
    }
    this.createTable(desc, splitKeys, createRequest, MappingUtils.mappingFileToBean(mappingFile));
  }

  /**
   * shouldExist is false when creating a table and true when adding to an existing one, and it
   * selects TABLE_EXISTS or TABLE_NOT_EXISTS as the error. The collection must be absent in both
   * flows, since both go on to create it.
   */
  private void checkTableExistsAndCollectionExists(TableName tableName, boolean shouldExist,
      String collectionName) throws IOException {
    boolean tableExist = HBaseUtils.tableExists(connection, tableName);
    if (tableExist != shouldExist) {
      LOG.error((shouldExist ? ExceptionCode.TABLE_NOT_EXISTS.toString() :
              ExceptionCode.TABLE_EXISTS.toString()) + "[{}]", tableName);
      throw new IOException(shouldExist ? ExceptionCode.TABLE_NOT_EXISTS.toString() :
          ExceptionCode.TABLE_EXISTS.toString());
    }

    if (SolrUtils.collectionExists(solrClient, collectionName)) {
      LOG.error(ExceptionCode.COLLECTION_EXISTS.toString() + "[{}]", collectionName);
      throw new IOException(ExceptionCode.COLLECTION_EXISTS.toString());
    }
  }

  /**
   * Fills an empty table field of the caller's Mapping in place with the table name, so the stored
   * mapping names its table. It then validates the mapping against the table and Solr config set.
   * A failure is logged and rethrown unchanged.
   */
  private void checkMapping(Mapping mapping, TableName tableName, String configName)
      throws IOException {
    try {
      if (StringUtils.isEmpty(mapping.getTable())) {
        mapping.setTable(tableName.getNameAsString());
      }
      MappingUtils.checkMapping(watcher, lunaZkClient, tableName, configName, mapping);
    } catch (IOException e) {
      LOG.error(ExceptionCode.MAPPING_MATCH_ERROR.toString(), Utils.fixExceptionToIOE(e));
      throw e;
    }
  }

  /**
   * Works on a copy of the caller's descriptor. It adds the mapping's rowkey and indexed-field
   * bytes under the enabled-collection key and sets FullTextCoprocessor before creating the table.
   */
  private void createHBaseTable(TableDescriptor desc, byte[][] splitKeys, String collectionName,
      Mapping mapping) throws IOException {
    try {
      TableDescriptorBuilder descriptorBuilder = TableDescriptorBuilder.newBuilder(desc);

      descriptorBuilder.setValue(Bytes.toBytes(getCollectionDesc(collectionName)),
          MappingUtils.getRowkeyAndIndexedFieldsBytes(mapping));
      descriptorBuilder.setCoprocessor(FullTextCoprocessor.class.getName());

      HBaseUtils.createTable(connection, descriptorBuilder.build(), splitKeys);
    } catch (IOException e) {
      // Rollback for a failed table creation removes the Solr collection, then the mapping, both
      // created earlier. If the collection delete fails, cleanMapping receives both errors; when
      // the mapping delete also fails, all three are thrown as one MultiException, otherwise the
      // collection error is rethrown. With cleanup done, the original table error is thrown.
      LOG.error(ExceptionCode.CREATE_TABLE_FAIL.toString());
      try {
        SolrUtils.deleteCollection(solrClient, collectionName);
      } catch (IOException se) {
        LOG.error(ExceptionCode.DELETE_COLLECTION_FAIL.toString(), Utils.fixExceptionToIOE(se));
        cleanMapping(collectionName, e, se);
        throw se;
      }
      cleanMapping(collectionName, e);
      throw e;
    }
  }

  /**
   * The mapping configuration.
   * Details: {@link TableDescriptorBuilder} {@link ColumnFamilyDescriptorBuilder} {@link Mapping}
   * {@link CollectionAdminRequest.Create}
   *
   * @param desc
   * @param splitKeys
   * @param createRequest
   * @param mapping
   * @throws IOException
   */
  @Override
  public void createTable(TableDescriptor desc, byte[][] splitKeys,
      CollectionAdminRequest.Create createRequest, Mapping mapping) throws IOException {
    // All three nulls are rejected before any store is touched, so a rejection leaves nothing to
    // roll back.
    if (null == desc) {
      throw new IOException("Could not create table and collection cause no table descriptor specified. ");
    }
    if (null == createRequest) {
      throw new IOException("Could not create table and collection cause no create request specified.");
    }
    if (null == mapping) {
      throw new IOException("Could not create table and collection cause no mapping specified.");
    }

    TableName tableName = desc.getTableName();
    // The collection name is taken from the Solr create request, so the mapping, the Solr
    // collection and the descriptor key all use the same name.
    String collectionName = Utils.getCollectionName(createRequest);
    LOG.info("Start to create hbase table[{}] with collection[{}].", tableName.getNameAsString(),
        collectionName);

    // false means the table must not exist yet; the collection must be absent as well.
    checkTableExistsAndCollectionExists(tableName, false, collectionName);

    checkMapping(mapping, tableName, createRequest.getConfigName());

    try {
      // The mapping is the first thing written, so a failure here leaves nothing to clean up and
      // is only logged and rethrown.
      MappingUtils.createMapping(watcher, lunaZkClient, collectionName, mapping);
    } catch (IOException e) {
      LOG.error(ExceptionCode.CREATE_MAPPING_FAIL.toString(), Utils.fixExceptionToIOE(e));
      throw e;
    }

    try {
      // If Solr creation fails, only the mapping exists so far, and it is removed before the error
      // is rethrown.
      SolrUtils.createCollection(solrClient, createRequest);
    } catch (IOException e) {
      LOG.error(ExceptionCode.CREATE_COLLECTION_FAIL.toString(), Utils.fixExceptionToIOE(e));
      cleanMapping(collectionName, e);
      throw e;
    }

    //When the collection is created, and then create the table because of something error, we need delete the collection.
    //And when the collection is deleted error, we also need to delete the mapping. So we should throw 3 exception together.
    createHBaseTable(desc, splitKeys, collectionName, mapping);

    LOG.info("Create table[{}] and collection[{}] successfully.", tableName.getNameAsString(), collectionName);

    // Reading back the region locations confirms the new table can be located before returning.
    locateRegions(tableName);
  }

  @Override
  public void addCollection(String tableName, CollectionAdminRequest.Create createRequest,
      Mapping mapping) throws IOException {
    // Converts the String name and follows the synchronous TableName overload, including its
    // empty-table check.
    this.addCollection(TableName.valueOf(tableName), createRequest, mapping);
  }

  @Override
  public void addCollection(byte[] tableName, CollectionAdminRequest.Create createRequest,
      Mapping mapping) throws IOException {
    this.addCollection(TableName.valueOf(tableName), createRequest, mapping);
  }

  /**
   * Add collection with the mapping read from the given mapping file.
   *
   * @param tableName
   * @param createRequest
   * @param mappingFile
   * @throws IOException
   */
  @Override
  public void addCollection(TableName tableName, CollectionAdminRequest.Create createRequest,
      String mappingFile) throws IOException {
    // Parses the mapping file into a bean and takes the synchronous path.
    if (StringUtils.isEmpty(mappingFile)) {
      throw new IOException("Could not add collection cause no mapping file specified.");
    }

    this.addCollection(tableName, createRequest, MappingUtils.mappingFileToBean(mappingFile));
  }

  /**
   * Add collection with the mapping read from the given mapping file.
   *
   * @param tableName
   * @param collectionName
   * @param confset
   * @param shards
   * @param replicationFactor
   * @param mappingFile
   * @throws IOException
   */
  public void addCollection(String tableName, String collectionName, String confset, int shards,
      int replicationFactor, String mappingFile) throws IOException {
    // Validates all inputs before building the Create request. It then takes the synchronous
    // TableName overload, so the empty-table check applies.
    if (null == tableName) {
      throw new IOException("Could not add collection cause no table specified.");
    }
    if (StringUtils.isEmpty(collectionName)) {
      throw new IOException("Could not create table and collection cause no collection name specified.");
    }
    if (StringUtils.isEmpty(confset)) {
      throw new IOException("Could not create table and collection cause no confset specified.");
    }
    if (StringUtils.isEmpty(mappingFile)) {
      throw new IOException("Could not add collection cause no mapping file specified.");
    }

    CollectionAdminRequest.Create create =
        CollectionAdminRequest.createCollection(collectionName, confset, shards,
                replicationFactor);
    this.addCollection(TableName.valueOf(tableName), create, MappingUtils.mappingFileToBean(mappingFile));
  }


  /**
   * Create request contains confset, shards number, replication factor and so on.
   * Details: {@link CollectionAdminRequest.Create}
   *
   * @param tableName
   * @param createRequest
   * @param mapping
   * @throws IOException
   */
  @Override
  public void addCollection(TableName tableName, CollectionAdminRequest.Create createRequest,
      Mapping mapping) throws IOException {
    // The synchronous path refuses a table that already holds data, as judged by
    // HBaseUtils.isEmpty.
    if (null == tableName) {
      throw new IOException("Could not add collection cause no table specified.");
    }
    if (null == createRequest) {
      throw new IOException("Could not add collection cause no create request specified.");
    }
    if (null == mapping) {
      throw new IOException("Could not add collection cause no mapping specified.");
    }
    if (!HBaseUtils.isEmpty(connection, tableName)) {
      throw new IOException("Could not add collection cause table is not empty.");
    }
    // false registers the collection under the enabled key after migrating any legacy list.
    this.addCollection(tableName, createRequest, mapping, false);
  }

  @Override
  public void addCollectionAsync(String tableName, CollectionAdminRequest.Create createRequest,
      Mapping mapping) throws IOException {
    // Converts the String name; the async TableName overload skips the empty-table check.
    this.addCollectionAsync(TableName.valueOf(tableName), createRequest, mapping);
  }

  @Override
  public void addCollectionAsync(byte[] tableName, CollectionAdminRequest.Create createRequest,
      Mapping mapping) throws IOException {
    this.addCollectionAsync(TableName.valueOf(tableName), createRequest, mapping);
  }


  /**
   * Add collection async with the mapping read from the given mapping file.
   *
   * @param tableName
   * @param collectionName
   * @param confset
   * @param shards
   * @param replicationFactor
   * @param mappingFile
   * @throws IOException
   */
  public void addCollectionAsync(String tableName, String collectionName, String confset, int shards,
      int replicationFactor, String mappingFile) throws IOException {
    // Builds a Create request and passes the table name on as a String, which the String overload
    // converts.
    if (null == tableName) {
      throw new IOException("Could not add collection cause no table specified.");
    }
    if (StringUtils.isEmpty(collectionName)) {
      throw new IOException("Could not create table and collection cause no collection name specified.");
    }
    if (StringUtils.isEmpty(confset)) {
      throw new IOException("Could not create table and collection cause no confset specified.");
    }

    CollectionAdminRequest.Create create =
        CollectionAdminRequest.createCollection(collectionName, confset, shards,
                replicationFactor);
    this.addCollectionAsync(tableName, create, MappingUtils.mappingFileToBean(mappingFile));
  }

  /**
   * Add collection async.
   *
   * @param tableName
   * @param createRequest
   * @param mapping
   * @throws IOException
   */
  @Override
  public void addCollectionAsync(TableName tableName, CollectionAdminRequest.Create createRequest,
      Mapping mapping) throws IOException {
    // Unlike addCollection, no empty-table check is made. async=true stores the collection's
    // metadata under the disabled key until enableCollection moves it.
    if (null == tableName) {
      throw new IOException("Could not add collection cause no table specified.");
    }
    if (null == createRequest) {
      throw new IOException("Could not add collection cause no create request specified.");
    }
    if (null == mapping) {
      throw new IOException("Could not add collection cause no mapping specified.");
    }
    this.addCollection(tableName, createRequest, mapping, true);
  }

  /**
   * Edits a copy of the table's current descriptor. The async path writes only the disabled key
   * and leaves any legacy list untouched. The sync path migrates the legacy list first and then
   * writes the enabled key.
   */
  private void modifyHBaseTable(TableName tableName, String collectionName, Mapping mapping,
      boolean async) throws IOException {
    try {
      TableDescriptor desc = HBaseUtils.getTableDescriptor(connection, tableName);
      TableDescriptorBuilder descriptorBuilder = TableDescriptorBuilder.newBuilder(desc);
      if (async) {
        descriptorBuilder.setValue(Bytes.toBytes(getDisabledCollectionDesc(collectionName)),
            MappingUtils.getRowkeyAndIndexedFieldsBytes(mapping));
      } else {
        //covert old version meta data.
        String oldVersionDesc = desc.getValue(OLD_VERSION_HDESC);
        //if there's old version meta data, we should convert to new version.
        if (!StringUtils.isEmpty(oldVersionDesc)) {
          // Migration example: a legacy value "a,b" becomes enabled keys for a and b. Each holds
          // the ZooKeeper mapping's bytes with the rowkey forced to OLD_VERSION_ROWKEY_FIELD, and
          // the legacy value is then removed.
          for (String collection : oldVersionDesc.split(",")) {
            Mapping oldMapping = MappingUtils.getMapping(watcher, lunaZkClient, collection);
            oldMapping.setRowkey(OLD_VERSION_ROWKEY_FIELD);
            descriptorBuilder.setValue(Bytes.toBytes(getCollectionDesc(collection)),
                MappingUtils.getRowkeyAndIndexedFieldsBytes(oldMapping));
          }
          //remmove old version collection name.
          descriptorBuilder.removeValue(Bytes.toBytes(OLD_VERSION_HDESC));
        }

        descriptorBuilder.setValue(Bytes.toBytes(getCollectionDesc(collectionName)),
            MappingUtils.getRowkeyAndIndexedFieldsBytes(mapping));
      }

      // The coprocessor is set only when absent, so a table gaining a second collection keeps a
      // single registration.
      if (!desc.hasCoprocessor(FullTextCoprocessor.class.getName())) {
        descriptorBuilder.setCoprocessor(FullTextCoprocessor.class.getName());
      }

      HBaseUtils.modifyTable(connection, tableName, descriptorBuilder.build());
    } catch (IOException e) {
      // Rollback drops the Solr collection and then the mapping, with the same error combining as
      // createHBaseTable. The table itself existed beforehand and is left in place.
      LOG.error(ExceptionCode.CREATE_TABLE_FAIL.toString(), Utils.fixExceptionToIOE(e));
      try {
        SolrUtils.deleteCollection(solrClient, collectionName);
      } catch (IOException se) {
        LOG.error(ExceptionCode.DELETE_COLLECTION_FAIL.toString(), Utils.fixExceptionToIOE(se));
        cleanMapping(collectionName, e, se);
        throw se;
      }
      cleanMapping(collectionName, e);
      throw e;
    }
  }

  /**
   * Runs the same ordered steps as table creation, but the table must already exist. The steps are
   * check, validate mapping, write mapping, create Solr collection, edit descriptor. Only the
   * descriptor edit differs between the sync and async paths.
   */
  private void addCollection(TableName tableName, CollectionAdminRequest.Create createRequest,
      Mapping mapping, boolean async) throws IOException {
    String collectionName = Utils.getCollectionName(createRequest);
    LOG.info("Start to add collection[{}] to table[{}].", collectionName, tableName.getNameAsString());
    checkTableExistsAndCollectionExists(tableName, true, collectionName);

    checkMapping(mapping, tableName, createRequest.getConfigName());

    try {
      MappingUtils.createMapping(watcher, lunaZkClient, collectionName, mapping);
    } catch (IOException e) {
      LOG.error(ExceptionCode.CREATE_MAPPING_FAIL.toString(), Utils.fixExceptionToIOE(e));
      throw e;
    }

    try {
      SolrUtils.createCollection(solrClient, createRequest);
    } catch (IOException e) {
      LOG.error(ExceptionCode.CREATE_COLLECTION_FAIL.toString(), Utils.fixExceptionToIOE(e));
      cleanMapping(collectionName, e);
      throw e;
    }

    //When the collection is created, and then create the table because of something error, we need delete the collection.
    //And when the collection is deleted error, we also need to delete the mapping. So we should throw 3 exception together.
    modifyHBaseTable(tableName, collectionName, mapping, async);
    // Region lookup confirms the altered table is still reachable.
    LOG.info("Add collection[{}] on table[{}] successfully.", collectionName, tableName.getNameAsString());
    //Verify is the table altered successfully
    locateRegions(tableName);
  }


  /**
   * Enable collection.
   *
   * @param tableName
   * @param collection
   * @throws IOException
   */
  @Override
  public void enableCollection(String tableName, String collection) throws IOException {
    this.enableCollection(TableName.valueOf(tableName), collection);
  }

  /**
   * Some collections is disabled, but the mapping is still there.
   *
   * @param tableName
   * @param collection
   * @throws IOException
   */
  @Override
  public void enableCollection(TableName tableName, String collection) throws IOException {
    // Moves the collection's metadata from the disabled key to the enabled key in one modifyTable
    // call. With no disabled value but an enabled one, it logs and returns unchanged, so repeating
    // the call is harmless. With neither value, it throws. Names are logged through
    // Utils.replaceBlank.
    if (null == tableName) {
      throw new IOException("Table name is null.");
    }
    if (StringUtils.isEmpty(collection)) {
      throw new IOException("Collection name is null.");
    }
    LOG.info("Start to enable collection[{}] of table[{}].", Utils.replaceBlank(collection),
        Utils.replaceBlank(tableName.getNameAsString()));

    try {
      TableDescriptor desc = HBaseUtils.getTableDescriptor(connection, tableName);
      TableDescriptorBuilder descriptorBuilder = TableDescriptorBuilder.newBuilder(desc);
      String disabledCollectionDesc = getDisabledCollectionDesc(collection);
      String descValue = desc.getValue(disabledCollectionDesc);
      String collectionDesc = getCollectionDesc(collection);
      if (null == descValue) {
        if (null != desc.getValue(collectionDesc)) {
          LOG.info("Collection[{}] has been enabled.", Utils.replaceBlank(collection));
          return;
        } else {
          throw new IOException("There's no collection desc on table.");
        }

      }

      // The value read as a String is re-encoded with Bytes.toBytes under the enabled key.
      // Removing the disabled key afterwards leaves the built descriptor holding the collection
      // under one key.
      descriptorBuilder.setValue(Bytes.toBytes(collectionDesc), Bytes.toBytes(descValue));

      descriptorBuilder.removeValue(Bytes.toBytes(disabledCollectionDesc));

      HBaseUtils.modifyTable(connection, tableName, descriptorBuilder.build());
    } catch (IOException e) {
      throw e;
    }
  }

  @Override
  public void deleteCollection(String tableName, String collection) throws IOException {
    // Overloads without a force flag delegate with force=false, which requires the collection to
    // be registered on the table.
    this.deleteCollection(TableName.valueOf(tableName), collection, false);
  }

  @Override
  public void deleteCollection(byte[] tableName, String collection) throws IOException {
    this.deleteCollection(TableName.valueOf(tableName), collection, false);
  }

  @Override
  public void deleteCollection(TableName tableName, String collection) throws IOException {
    this.deleteCollection(tableName, collection, false);
  }

  @Override
  public void deleteCollection(String tableName, String collection, boolean force) throws IOException {
    this.deleteCollection(TableName.valueOf(tableName), collection, force);
  }

  @Override
  public void deleteCollection(byte[] tableName, String collection, boolean force) throws IOException {
    this.deleteCollection(TableName.valueOf(tableName), collection, force);
  }

  @Override
  public void deleteCollection(TableName tableName, String collection, boolean force) throws IOException {
    // Order of work: check the mapping against the table, edit the descriptor, delete the Solr
    // collection (restoring the descriptor on failure), then delete the mapping.
    if (null == tableName) {
      throw new IOException("Table name is null.");
    }
    if (StringUtils.isEmpty(collection)) {
      throw new IOException("Collection name is null.");
    }
    LOG.info("Start to delete collection[{}].", collection);

    // When the mapping names a table, it must equal the given one; a null result skips this check.
    TableName tableNameFromMapping = MappingUtils.getTableName(watcher, lunaZkClient, collection);

    //Check collection vs table.
    if (null != tableNameFromMapping && !tableName.equals(tableNameFromMapping)) {
      LOG.error(ExceptionCode.TABLE_NOT_MATCH.toString());
      throw new IOException("There's no collection named " + collection + " exist in table " + tableName.getNameAsString() + ".");
    }

    TableDescriptor descBak = null;
    boolean tableExists = false;
    if (HBaseUtils.tableExists(connection, tableName)) {
      tableExists = true;
      TableDescriptor desc = HBaseUtils.getTableDescriptor(connection, tableName);
      TableDescriptorBuilder descNew = TableDescriptorBuilder.newBuilder(desc);
      // Built from its own builder, so edits on descNew leave descBak as the pre-deletion snapshot
      // used for restoring after a Solr failure.
      descBak = TableDescriptorBuilder.newBuilder(desc).build();

      String oldVersionDesc = desc.getValue(OLD_VERSION_HDESC);
      // Uses the enabled key's value, or the disabled key's value when that is empty, so
      // collections in either state are found.
      String collectionDesc = StringUtils.defaultIfEmpty(desc.getValue(getCollectionDesc(collection)),
          desc.getValue(getDisabledCollectionDesc(collection)));
      // Without force, the collection must be in the legacy list or have a metadata value on the
      // table. With force, the descriptor edits go ahead even if neither holds.
      if (!force && (StringUtils.isEmpty(oldVersionDesc)
          || !Arrays.asList(oldVersionDesc.split(",")).contains(collection)) &&
          StringUtils.isEmpty(collectionDesc)) {
        LOG.error(ExceptionCode.TABLE_NOT_MATCH_COLLECTION.toString());
        throw new IOException("There's no collection named " + collection + " exist in table " + tableName.getNameAsString() + ".");
      }

      modifyHBaseTable4DeleteCollections(descNew, tableName, collection, oldVersionDesc,
          collectionDesc);
    } else {
      // With no table, descriptor edits are skipped; descBak stays null and tableExists false, so
      // no restore is attempted later.
      LOG.warn("Table[{}] is not exists.", tableName.getNameAsString());
    }

    deleteCollections(collection, tableName, tableExists, descBak);

    try {
      // By this point the descriptor edits and Solr deletion are done. They are not undone if this
      // step throws.
      MappingUtils.deleteMapping(watcher, lunaZkClient, collection);
    } catch (IOException e) {
      LOG.error(ExceptionCode.DELETE_MAPPING_FAIL.toString());
      throw e;
    }
    LOG.info("delete collection[{}] successfully.", collection);
  }

  /**
   * Up to two modifyTable writes use the same builder, so the second write also carries the
   * legacy-list edits of the first.
   */
  private void modifyHBaseTable4DeleteCollections(TableDescriptorBuilder descNew,
      TableName tableName, String collection, String oldVersionDesc,
      String collectionDesc) throws IOException {
    if (!StringUtils.isEmpty(oldVersionDesc)) {
      List<String> collections = new ArrayList<>();
      for (String c : oldVersionDesc.split(",")) {
        collections.add(c);
      }
      // List.remove(Object) drops only the first matching entry.
      collections.remove(collection);

      // Removing the last legacy name also removes the coprocessor.
      if (collections.isEmpty()) {
        descNew.removeValue(Bytes.toBytes(OLD_VERSION_HDESC));
        descNew.removeCoprocessor(FullTextCoprocessor.class.getName());
      } else {
        // Example: "a,b,c" minus "b" leaves [a, c]. remove(0) seeds the builder with "a" and the
        // loop appends ",c", giving "a,c".
        StringBuilder builder = new StringBuilder(collections.remove(0));
        for (String c : collections) {
          builder.append(",").append(c);
        }
        descNew.setValue(OLD_VERSION_HDESC, builder.toString());
      }
      HBaseUtils.modifyTable(connection, tableName, descNew.build());
    }

    if (!StringUtils.isEmpty(collectionDesc)) {
      // Both keys are removed, whichever of them held the value.
      descNew.removeValue(Bytes.toBytes(getCollectionDesc(collection)));
      descNew.removeValue(Bytes.toBytes(getDisabledCollectionDesc(collection)));
      // a table left with no collections keeps no coprocessor, as with old version meta data
      if (getAllCollections(descNew.build()).isEmpty()) {
        // getAllCollections on the edited descriptor counts remaining legacy, enabled and disabled
        // names. The coprocessor is dropped only when none remain.
        descNew.removeCoprocessor(FullTextCoprocessor.class.getName());
      }
      HBaseUtils.modifyTable(connection, tableName, descNew.build());
    }
  }

  private void deleteCollections(String collection, TableName tableName, boolean tableExists,
      TableDescriptor descBak) throws IOException {
    // A collection missing from Solr is only a warning, so deletion still proceeds to remove the
    // mapping.
    if (SolrUtils.collectionExists(solrClient, collection)) {
      try {
        SolrUtils.deleteCollection(solrClient, collection);
      } catch (IOException e) {
        LOG.error(ExceptionCode.DELETE_COLLECTION_FAIL.toString());
        // On a failed Solr delete, the descriptor is restored from descBak when the table existed.
        // A failed restore throws both errors as a MultiException; otherwise the Solr error is
        // rethrown.
        if (tableExists) {
          try {
            HBaseUtils.modifyTable(connection, tableName, descBak);
          } catch (IOException he) {
            LOG.error(ExceptionCode.MODIFY_TABLE_FAIL.toString());
            throw new MultiException(e, he);
          }
        }
        throw e;
      }
    } else {
      LOG.warn("Collection[{}] is not exists.", collection);
    }
  }

  @Override
  public void deleteAllCollections(String tableName) throws IOException {
    // Converts the name and delegates to the TableName overload.
    this.deleteAllCollections(TableName.valueOf(tableName));
  }

  @Override
  public void deleteAllCollections(byte[] tableName) throws IOException {
    this.deleteAllCollections(TableName.valueOf(tableName));
  }

  @Override
  public void deleteAllCollections(TableName tableName) throws IOException {
    // Names are gathered once from the current descriptor (legacy, enabled and disabled) and each
    // is removed through the non-forced path, which re-reads the descriptor per call. The first
    // failure stops the loop, leaving the remaining collections in place.
    if (null == tableName) {
      throw new IOException("TableName is null.");
    }

    LOG.info("start to delete all collections of table[{}].", tableName.getNameAsString());
    TableDescriptor desc = HBaseUtils.getTableDescriptor(connection, tableName);
    List<String> collections = getAllCollections(desc);

    for (String collection : collections) {
      deleteCollection(tableName, collection);
    }
  }

  @Override
  public void deleteTable(String tableName) throws IOException {
    // Converts the name and delegates to the TableName overload.
    this.deleteTable(TableName.valueOf(tableName));
  }

  @Override
  public void deleteTable(byte[] tableName) throws IOException {
    this.deleteTable(TableName.valueOf(tableName));
  }

  /**
   * Update mapping of the collection and the collection meta data on the table.
   * Details: {@link Mapping}
   *
   * @param tableName
   * @param collection
   * @param mapping
   * @throws IOException
   */
  public void updateMapping(String tableName, String collection, Mapping mapping) throws IOException {
    // The ZooKeeper mapping is updated first, with its table field overwritten by tableName. Then
    // the table's metadata for the collection is rewritten from the new mapping. Only the two
    // names are checked for emptiness.
    if (StringUtils.isEmpty(tableName)) {
      throw new IOException("Table name is null.");
    }
    if (StringUtils.isEmpty(collection)) {
      throw new IOException("Collection name is null.");
    }

    LOG.info("Start to update mapping of table[{}]/collection[{}].", tableName, collection);

    try {
      mapping.setTable(tableName);
      MappingUtils.updateMapping(watcher, lunaZkClient, collection, mapping);
    } catch (IOException e) {
      LOG.error(ExceptionCode.CREATE_MAPPING_FAIL.toString(), Utils.fixExceptionToIOE(e));
      throw e;
    }

    try {
      TableName table = TableName.valueOf(tableName);
      TableDescriptorBuilder desc =
          TableDescriptorBuilder.newBuilder(HBaseUtils.getTableDescriptor(connection, table));
      // The new bytes always go under the enabled-collection key, whichever key held the previous
      // value.
      desc.setValue(Bytes.toBytes(getCollectionDesc(collection)),
          MappingUtils.getRowkeyAndIndexedFieldsBytes(mapping));
      HBaseUtils.modifyTable(connection, table, desc.build());
    } catch (IOException e) {
      LOG.error(ExceptionCode.UPDATE_META_FAIL.toString(), Utils.fixExceptionToIOE(e));
      throw e;
    }
  }

  @Override
  public void deleteTable(TableName tableName)
      throws IOException {
    // A missing table returns after a warning. Otherwise, for each collection found (legacy,
    // enabled or disabled), the Solr collection and then the mapping are deleted, and finally the
    // table. Any IOException stops the sequence, leaving earlier deletions done, and is logged and
    // rethrown.
    if (null == tableName) {
      throw new IOException("TableName is null.");
    }

    LOG.info("Start to delete table[{}].", tableName.getNameAsString());

    try {
      if (!HBaseUtils.tableExists(connection, tableName)) {
        LOG.warn("Table not exists[{}].", tableName.getNameAsString());
        return;
      }

      TableDescriptor desc = null;
      try {
        desc = HBaseUtils.getTableDescriptor(connection, tableName);
      } catch (IOException e) {
        LOG.error(ExceptionCode.DELETE_TABLE_FAIL.toString(), Utils.fixExceptionToIOE(e));
        throw e;
      }
      List<String> collections = getAllCollections(desc);

      //Deleting collections.
      for (String collection : collections) {
        SolrUtils.deleteCollection(solrClient, collection);
        MappingUtils.deleteMapping(watcher, lunaZkClient, collection);
      }

      HBaseUtils.deleteTable(connection, tableName);
    } catch (IOException e) {
      LOG.error(ExceptionCode.DELETE_TABLE_FAIL.toString(), Utils.fixExceptionToIOE(e));
      throw e;
    }
    LOG.info("delete table[{}] successfully.", tableName.getNameAsString());
  }

  @Override
  public boolean tableExists(String tableName) throws IOException {
    // Converts the name and checks HBase only.
    return tableExists(TableName.valueOf(tableName));
  }

  @Override
  public boolean tableExists(byte[] tableName) throws IOException {
    return tableExists(TableName.valueOf(tableName));
  }

  @Override
  public boolean tableExists(TableName tableName)
      throws IOException {
    return HBaseUtils.tableExists(connection, tableName);
  }

  @Override
  public boolean collectionExists(String collection) throws IOException {
    // Checks Solr only, not the mapping or the table descriptor.
    return SolrUtils.collectionExists(solrClient, collection);
  }

  /**
   * Get the descriptor of the table.
   * Details: {@link TableDescriptor} {@link ColumnFamilyDescriptor}
   *
   * @param tableName
   * @return
   * @throws IOException
   */
  @Override
  public TableDescriptor getTableDescriptor(TableName tableName)
      throws IOException {
    // Returns the descriptor as HBase reports it; collection metadata appears among its values.
    return HBaseUtils.getTableDescriptor(connection, tableName);
  }

  @Override
  public TableDescriptor getTableDescriptor(String tableName)
      throws IOException {
    return getTableDescriptor(TableName.valueOf(tableName));
  }

  @Override
  public TableDescriptor getTableDescriptor(byte[] tableName)
      throws IOException {
    return getTableDescriptor(TableName.valueOf(tableName));
  }

  /**
   * Table operation.
   * Details: {@link LunaTable}
   *
   * @param tableName
   * @return
   * @throws IOException
   */
  @Override
  public Table getTable(String tableName) throws IOException {
    return getTable(TableName.valueOf(tableName));
  }

  @Override
  public Table getTable(byte[] tableName) throws IOException {
    return getTable(TableName.valueOf(tableName));
  }

  @Override
  public Table getTable(TableName tableName) throws IOException {
    // The returned LunaTable is built on this admin's own connection, Solr client, watcher and
    // ZooKeeper client, which close() on this admin releases.
    if (null == tableName) {
      throw new IOException("Table name is null.");
    }
    return new LunaTable(connection, tableName, solrClient, watcher, lunaZkClient);
  }

  /**
   * List tables.
   * Details: {@link TableDescriptor} {@link ColumnFamilyDescriptor}
   *
   * @param regex
   * @return
   * @throws IOException
   */
  public TableDescriptor[] listTables(String regex) throws IOException {
    // An empty regex is rejected; a non-empty pattern is passed to HBaseUtils.listTables.
    if (StringUtils.isEmpty(regex)) {
      throw new IOException("Table regex is null.");
    }
    return HBaseUtils.listTables(connection, regex);
  }

  /**
   * Get mapping based on the collection name. Details: {@link Mapping}
   *
   * @param collection
   * @return
   * @throws IOException
   */
  public Mapping getMapping(String collection) throws IOException {
    // Looks up the mapping through the configuration rather than through this admin's ZooKeeper
    // clients.
    if (StringUtils.isEmpty(collection)) {
      throw new IOException("collection is null.");
    }
    return MappingUtils.getMapping(conf, collection);
  }

  /**
   * Get table name by collection name. Details: {@link Mapping}
   *
   * @param collection
   * @return
   * @throws IOException
   */
  public String getTableName(String collection) throws IOException {
    if (StringUtils.isEmpty(collection)) {
      throw new IOException("collection is null.");
    }
    // Returns the table field stored in the mapping, which checkMapping and updateMapping fill in
    // when mappings are written.
    Mapping mapping = MappingUtils.getMapping(conf, collection);
    return mapping.getTable();
  }

  /**
   * Get collections based on table. Cause solr/mapping/table has registered relationships.
   * Details: {@link HBaseUtils#getTableDescriptor} {@link TableDescriptor#getValues()} {@link Mapping}
   *
   * @param tableName
   * @return
   * @throws IOException
   */
  public String[] getCollections(TableName tableName) throws IOException {
    // If the legacy list value is present, only its names are returned, even when per-collection
    // keys also exist. Otherwise names come from keys starting with COLLECTION_PREFIX.
    if (null == tableName) {
      throw new IOException("Table name is null.");
    }

    TableDescriptor desc = HBaseUtils.getTableDescriptor(connection, tableName);

    //old version meta data keeps the collection names in one value.
    String oldVersionDesc = desc.getValue(OLD_VERSION_HDESC);
    if (!StringUtils.isEmpty(oldVersionDesc)) {
      return oldVersionDesc.split(",");
    }

    //get descriptor of table
    Map<Bytes, Bytes> descValues = desc.getValues();
    Set<Map.Entry<Bytes, Bytes>> descValueSet = descValues.entrySet();

    if (null == descValueSet) {
      throw new IOException("Table contains no collection.");
    }

    //traversing descriptor of table to get collection names.
    List<String> collections = new ArrayList<>();
    for (Map.Entry<Bytes, Bytes> entry : descValueSet) {
      String descKey = Bytes.toString(entry.getKey().get());

      if (descKey.startsWith(COLLECTION_PREFIX)) {
        // The prefix length is cut off, so a key COLLECTION_PREFIX + "orders" yields "orders".
        collections.add(descKey.substring(COLLECTION_PREFIX.length()));
      }
    }

    return collections.toArray(new String[collections.size()]);
  }

  public String[] getCollections(String tableName) throws IOException {
    // Rejects an empty name, then delegates after converting it.
    if (StringUtils.isEmpty(tableName)) {
      throw new IOException("Table name is null.");
    }
    return getCollections(TableName.valueOf(tableName));
  }


  /**
   * Names of the table's collections: old version ones, enabled and disabled ones.
   */
  private List<String> getAllCollections(TableDescriptor desc) throws IOException {
    //Get old version collections
    String oldVersionDesc = desc.getValue(OLD_VERSION_HDESC);
    // Gathers legacy names first, then names from keys with either prefix, so disabled collections
    // are included.
    List<String> collections = new ArrayList<>();
    if (!StringUtils.isEmpty(oldVersionDesc)) {
      collections.addAll(Arrays.asList(oldVersionDesc.split(",")));
    }

    //Get collections
    Map<Bytes, Bytes> descValues = desc.getValues();
    Set<Map.Entry<Bytes, Bytes>> descValueSet = descValues.entrySet();

    if (null == descValueSet) {
      throw new IOException("Descriptor of table is null.");
    }

    for (Map.Entry<Bytes, Bytes> entry : descValueSet) {
      String descKey = Bytes.toString(entry.getKey().get());

      if (descKey.startsWith(COLLECTION_PREFIX) || descKey.startsWith(DISABLED_COLLECTION_PREFIX)) {
        // Here the name is the second ":"-separated part of the key, not the text after the
        // prefix; a key "p:orders" yields "orders".
        collections.add(descKey.split(":")[1]);
      }
    }
    return collections;
  }

  private void locateRegions(TableName tableName) throws IOException {
    // Fetches every region location of the table only to confirm it can be located; a failure
    // surfaces as IOException. The locator is closed by try-with-resources.
    try (RegionLocator locator = connection.getRegionLocator(tableName)) {
      locator.getAllRegionLocations();
    }
  }

  /**
   * On success it returns normally and the caller throws its own error. On failure it throws one
   * MultiException holding the caller's errors in the given order, followed by the mapping-delete
   * error.
   */
  private void cleanMapping(String collectionName, IOException... es) throws IOException {
    try {
      MappingUtils.deleteMapping(watcher, lunaZkClient, collectionName);
    } catch (IOException ze) {
      LOG.error(ExceptionCode.DELETE_MAPPING_FAIL.toString(), Utils.fixExceptionToIOE(ze));
      List<IOException> exs = new ArrayList<>(es.length);
      for (IOException e : es) {
        exs.add(e);
      }
      exs.add(ze);
      throw new MultiException(exs.toArray(new IOException[exs.size()]));
    }
  }

  public Configuration getConf() {
    // return a new one to avoid that it is being modified unexpectedly.
    return new Configuration(conf);
  }

  /**
   * Returns the connection owned by this admin, not a copy; close() on the admin closes it.
   */
  public Connection getConnection() {
    return connection;
  }

  /**
   * Returns the Solr client owned by this admin, which close() also closes.
   */
  public CloudSolrClient getSolrClient() {
    return solrClient;
  }

  @Override
  public void close() throws IOException {
    // A failure closing the connection is logged, not thrown, and the finally block still closes
    // the watcher, ZooKeeper client and Solr client. Nothing is closed when connection is null.
    LOG.info("Start to close luna admin.");
    if (null != this.connection) {
      try {
        connection.close();
      } catch (IOException e) {
        LOG.error(ExceptionCode.COLLECTION_CLOSE_ERROR.toString(),
            Utils.fixExceptionToIOE(e));
      } finally {
        if (null != this.watcher) {
          this.watcher.close();
        }
        if (null != this.lunaZkClient) {
          this.lunaZkClient.close();
        }
        if (null != solrClient) {
          try {
            solrClient.close();
          } catch (IOException e) {
            LOG.error(ExceptionCode.SOLR_CLOSE_ERROR.toString(),
                Utils.fixExceptionToIOE(e));
          }
        }
      }
    }
  }

  private String getCollectionDesc(String collection) {
    // Key for an enabled collection: COLLECTION_PREFIX followed by the name, e.g.
    // COLLECTION_PREFIX + "orders".
    return COLLECTION_PREFIX + collection;
  }

  private String getDisabledCollectionDesc(String collection) {
    // Key for a collection added asynchronously and not yet enabled; enableCollection moves its
    // value to the enabled key.
    return DISABLED_COLLECTION_PREFIX + collection;
  }

}
