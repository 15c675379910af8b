/*
 * Administers tables that pair an HBase table with one or more Solr collections and a mapping
 * stored in ZooKeeper, keeping the three in step. Each create or add call first checks that the
 * table and collection are in the expected state. It then validates and stores the mapping,
 * creates the Solr collection, and writes a per-collection entry plus the FullTextCoprocessor into
 * the table descriptor; a failure at a later step undoes the earlier ones in reverse order. Delete
 * calls walk the same stores the other way, restoring the saved descriptor if Solr deletion fails.
 * All methods share one HBase connection, one CloudSolrClient and two ZooKeeper clients, opened in
 * the constructor and released by close().
 */
package org.apache.luna.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.luna.LunaConstants;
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

public class LunaAdmin implements AdminInterface {

  private final static Logger LOG = LoggerFactory.getLogger(LunaAdmin.class);

  /**
   * Kept for mapping lookups that go through the configuration, and copied out by getConf.
   */
  private Configuration conf;

  /**
   * Shared by every operation here and by each LunaTable handed out by getTable; released only
   * through close().
   */
  private Connection connection;
  private CloudSolrClient solrClient;

  /**
   * Its quorum string is also used to open lunaZkClient, so both ZooKeeper clients reach the same
   * ensemble.
   */
  private ZooKeeperWatcher watcher;// for hbase
  private SolrZkClient lunaZkClient;// for luna

  /**
   * Opens the HBase connection first. If any later client fails to open, close() releases what was
   * already created before the exception propagates.
   */
  public LunaAdmin(Configuration conf) throws IOException {
    this.conf = conf;
    connection = ConnectionFactory.createConnection(conf);
    try {
      solrClient = SolrUtils.getCloudSolrClient(conf);
      watcher = new ZooKeeperWatcher(conf, "/", null);
      // With HBase security on, the ZooKeeper client is built with LunaZkACLProvider and both
      // timeouts set to ZK_TIMEOUT; otherwise the two-argument form is used with the same timeout.
      if (User.isHBaseSecurityEnabled(conf)) {
        lunaZkClient = new SolrZkClient(watcher.getQuorum(), LunaConstants.ZK_TIMEOUT, LunaConstants.ZK_TIMEOUT,
            new DefaultConnectionStrategy(), null, null, new LunaZkACLProvider());
      } else {
        lunaZkClient = new SolrZkClient(watcher.getQuorum(), LunaConstants.ZK_TIMEOUT);
      }
    } catch (IOException | RuntimeException e) {
      close();
      throw e;
    }
  }
  
  /**
   * solrRoot is ignored; the Solr client is built from conf alone.
   */
  @Deprecated
  public LunaAdmin(Configuration conf, String solrRoot) throws IOException {
    this(conf);
  }

  /**
   * Creates a plain HBase table with no collection, mapping or coprocessor attached.
   */
  @Override
  public void createTable(HTableDescriptor desc, byte[][] splitKeys) throws IOException {
    if (null == desc) {
      throw new IOException("Could not create table cause no table descriptor specified. ");
    }
    TableName tableName = desc.getTableName();
    LOG.info("Start create hbase table[{}]", tableName);
    HBaseUtils.createTable(connection, desc, splitKeys);
    LOG.info("Succeed to create hbase table[{}]", tableName);
    // Fetches the location of every region of the new table; the returned list is not used.
    try (RegionLocator locator = connection.getRegionLocator(tableName)) {
      locator.getAllRegionLocations();
    }
  }

  /**
   * Rejects an empty path before parsing, then hands the parsed Mapping to the overload that
   * builds the Solr request.
   */
  public void createTable(HTableDescriptor desc, byte[][] splitKeys, String collectionName,
      String confset, int shards, int replicationFactor, String mappingFile) throws IOException {
    if (StringUtils.isEmpty(mappingFile)) {
      throw new IOException("Could not create table and collection cause no mapping file specified. ");
    }
    createTable(desc, splitKeys, collectionName, confset, shards, replicationFactor,
        MappingUtils.mappingFileToBean(mappingFile));
  }
  
  /**
   * Builds a Solr create request from the plain arguments, passing shards and replication factor
   * through unchecked, and delegates to the request-based overload where all real work happens.
   */
  public void createTable(HTableDescriptor desc, byte[][] splitKeys, String collectionName,
      String confset, int shards, int replicationFactor, Mapping mapping) throws IOException {
    if (null == desc) {
      throw new IOException("Could not create table and collection cause no table descriptor specified.");
    }
    if (StringUtils.isEmpty(collectionName)) {
      throw new IOException("Could not create table and collection cause no collection name specified.");
    }
    if (StringUtils.isEmpty(confset)) {
      throw new IOException("Could not create table and collection cause no confset specified.");
    }
    // The cast restores the Create type after setCollectionName so the remaining Create setters
    // can be chained.
    CollectionAdminRequest.Create create =
        ((CollectionAdminRequest.Create) new CollectionAdminRequest.Create()
            .setCollectionName(collectionName)).setConfigName(confset).setNumShards(shards)
            .setReplicationFactor(replicationFactor);
    createTable(desc, splitKeys, create, mapping);
  }

  @Override
  public void createTable(HTableDescriptor desc, byte[][] splitKeys, CollectionAdminRequest.Create createRequest, String mappingFile)
      throws IOException {
    if (StringUtils.isEmpty(mappingFile)) {
      throw new IOException("Could not create table and collection cause no mapping file specified.");
    }
    createTable(desc, splitKeys, createRequest, MappingUtils.mappingFileToBean(mappingFile));
  }

  /**
   * Steps run in a fixed order so each failure can be undone: existence checks, mapping
   * validation, mapping write to ZooKeeper, Solr collection creation, then HBase table creation.
   * Nothing is written before the checks and validation pass, so an exception from them leaves all
   * three stores untouched.
   */
  @Override
  public void createTable(HTableDescriptor desc, byte[][] splitKeys, CollectionAdminRequest.Create createRequest, Mapping mapping)
      throws IOException {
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
    String collectionName = createRequest.getCollectionName();
    LOG.info("Start to create hbase table[{}] with collection[{}].",
        tableName.getNameAsString(), collectionName);

    // Both the table and the collection must be new; either one existing aborts before any mapping
    // is written.
    if (HBaseUtils.tableExists(connection, tableName)) {
      LOG.error(ExceptionCode.TABLE_EXISTS.toString() + "[{}]", tableName);
      throw new IOException(ExceptionCode.TABLE_EXISTS.toString());
    }
    if (SolrUtils.collectionExists(solrClient, collectionName)) {
      LOG.error(ExceptionCode.COLLECTION_EXISTS.toString() + "[{}]", collectionName);
      throw new IOException(ExceptionCode.COLLECTION_EXISTS.toString());
    }
    try {
      // A mapping without a table name is bound to the table being created; this mutates the
      // caller's Mapping object.
      if (StringUtils.isEmpty(mapping.getTable())) {
        mapping.setTable(tableName.getNameAsString());
      }
      // Validation receives the table name and the config set named in the request together with
      // the mapping.
      MappingUtils.checkMapping(watcher, lunaZkClient, tableName, createRequest.getConfigName(), mapping);
    } catch (IOException e) {
      LOG.error(ExceptionCode.MAPPING_MATCH_ERROR.toString(), Utils.fixExceptionToIOE(e));
      throw e;
    }

    // From here on the mapping exists in ZooKeeper, so each later failure must remove it.
    try {
      MappingUtils.createMapping(watcher, lunaZkClient, collectionName, mapping);
    } catch (IOException e) {
      LOG.error(ExceptionCode.CREATE_MAPPING_FAIL.toString(), Utils.fixExceptionToIOE(e));
      throw e;
    }

    // When Solr creation fails only the mapping exists, so cleanMapping removes it. If that
    // removal also fails, a MultiException carrying both errors is thrown instead of e.
    try {
      SolrUtils.createCollection(solrClient, createRequest);
    } catch (IOException e) {
      LOG.error(ExceptionCode.CREATE_COLLECTION_FAIL.toString(), Utils.fixExceptionToIOE(e));
      cleanMapping(collectionName, e);
      throw e;
    }

    try {
      // The caller's descriptor gets a key made of the collection prefix plus the collection name,
      // holding the row key and indexed fields from the mapping. FullTextCoprocessor is attached
      // here, so the table is created with both in a single step.
      desc.setValue(Bytes.toBytes(getCollectionDesc(collectionName)),
          MappingUtils.getRowkeyAndIndexedFieldsBytes(mapping));
      desc.addCoprocessor(FullTextCoprocessor.class.getName());
      HBaseUtils.createTable(connection, desc, splitKeys);
    } catch (IOException e) {
      // Undo runs in reverse: delete the Solr collection, then the mapping. If the Solr delete
      // fails, cleanMapping is still attempted with both errors; se is thrown when the mapping is
      // removed, otherwise a MultiException of e, se and the ZooKeeper error.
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

    LOG.info("Create table[{}] and collection[{}] successfully.", tableName.getNameAsString(),
        collectionName);
    try (RegionLocator locator = connection.getRegionLocator(tableName)) {
      locator.getAllRegionLocations();
    }
  }

  @Override
  public void addCollection(String tableName, CollectionAdminRequest.Create createRequest, Mapping mapping)
      throws IOException {
    addCollection(TableName.valueOf(tableName), createRequest, mapping);
  }

  @Override
  public void addCollection(byte[] tableName, CollectionAdminRequest.Create createRequest, Mapping mapping)
      throws IOException {
    addCollection(TableName.valueOf(tableName), createRequest, mapping);
  }

  /**
   * mappingFile must be non-empty; it is parsed before the table name is checked for null in the
   * Mapping overload.
   */
  @Override
  public void addCollection(TableName tableName, CollectionAdminRequest.Create createRequest, String mappingFile)
      throws IOException {
    if (StringUtils.isEmpty(mappingFile)) {
      throw new IOException("Could not add collection cause no mapping file specified.");
    }
    addCollection(tableName, createRequest, MappingUtils.mappingFileToBean(mappingFile));
  }
  
  /**
   * Validates the plain arguments and builds a Create request with the same chain used for table
   * creation. It routes through the TableName overload, so the empty-table check still applies.
   */
  public void addCollection(String tableName, String collectionName, String confset, int shards, int replicationFactor, String mappingFile) throws IOException {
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
        ((CollectionAdminRequest.Create) new CollectionAdminRequest.Create()
            .setCollectionName(collectionName)).setConfigName(confset).setNumShards(shards)
            .setReplicationFactor(replicationFactor);
    addCollection(TableName.valueOf(tableName), create, MappingUtils.mappingFileToBean(mappingFile));
  }

  /**
   * A synchronous add requires the table to hold no rows, checked through HBaseUtils.isEmpty
   * before anything is written. The collection is then registered under its enabled key.
   */
  @Override
  public void addCollection(TableName tableName, CollectionAdminRequest.Create createRequest, Mapping mapping)
      throws IOException {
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
    addCollection(tableName, createRequest, mapping, false);
  }

  @Override
  public void addCollectionAsync(String tableName, CollectionAdminRequest.Create createRequest, Mapping mapping)
      throws IOException {
    addCollectionAsync(TableName.valueOf(tableName), createRequest, mapping);
  }

  @Override
  public void addCollectionAsync(byte[] tableName, CollectionAdminRequest.Create createRequest, Mapping mapping)
      throws IOException {
    addCollectionAsync(TableName.valueOf(tableName), createRequest, mapping);
  }
  
  /**
   * Builds the Create request and forwards to the String overload, which converts the table name
   * to a TableName.
   */
  public void addCollectionAsync(String tableName, String collectionName, String confset, int shards, int replicationFactor, String mappingFile) throws IOException {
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
        ((CollectionAdminRequest.Create) new CollectionAdminRequest.Create()
            .setCollectionName(collectionName)).setConfigName(confset).setNumShards(shards)
            .setReplicationFactor(replicationFactor);
    addCollectionAsync(tableName, create, MappingUtils.mappingFileToBean(mappingFile));
  }

  /**
   * Uses the same null checks as the synchronous add but never checks whether the table already
   * holds rows. The collection is written in its disabled form and must later be switched on with
   * enableCollection.
   */
  @Override
  public void addCollectionAsync(TableName tableName, CollectionAdminRequest.Create createRequest, Mapping mapping)
      throws IOException {
    if (null == tableName) {
      throw new IOException("Could not add collection cause no table specified.");
    }
    if (null == createRequest) {
      throw new IOException("Could not add collection cause no create request specified.");
    }
    if (null == mapping) {
      throw new IOException("Could not add collection cause no mapping specified.");
    }
    addCollection(tableName, createRequest, mapping, true);
  }

  /**
   * Shared body of both add paths. The order mirrors table creation: the table must exist and the
   * collection must not, then mapping check, mapping write and Solr creation. It ends with a
   * descriptor update through modifyTable, and failures after the mapping write are rolled back
   * the same way.
   */
  private void addCollection(TableName tableName, CollectionAdminRequest.Create createRequest, Mapping mapping, boolean async)
      throws IOException {
    String collectionName = createRequest.getCollectionName();
    LOG.info("Start to add collection[{}] to table[{}].", collectionName,
        tableName.getNameAsString());

    if (!HBaseUtils.tableExists(connection, tableName)) {
      LOG.error(ExceptionCode.TABLE_NOT_EXISTS.toString() + "[{}]", tableName);
      throw new IOException(ExceptionCode.TABLE_NOT_EXISTS.toString());
    }
    if (SolrUtils.collectionExists(solrClient, collectionName)) {
      LOG.error(ExceptionCode.COLLECTION_EXISTS.toString() + "[{}]", collectionName);
      throw new IOException(ExceptionCode.COLLECTION_EXISTS.toString());
    }

    try {
      if (StringUtils.isEmpty(mapping.getTable())) {
        mapping.setTable(tableName.getNameAsString());
      }
      MappingUtils.checkMapping(watcher, lunaZkClient, tableName, createRequest.getConfigName(), mapping);
    } catch (IOException e) {
      LOG.error(ExceptionCode.MAPPING_MATCH_ERROR.toString(), Utils.fixExceptionToIOE(e));
      throw e;
    }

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

    try {
      HTableDescriptor desc = HBaseUtils.getTableDescriptor(connection, tableName);
      // Async adds store the entry under the disabled prefix only and leave any old-version
      // collection list untouched.
      if (async) {
        desc.setValue(Bytes.toBytes(getDisabledCollectionDesc(collectionName)),
            MappingUtils.getRowkeyAndIndexedFieldsBytes(mapping));
      } else {
        // A synchronous add first migrates old-version metadata. Each collection named in the
        // comma-separated OLD_VERSION_HDESC value gets its own enabled key, built from its stored
        // mapping with the row key forced to OLD_VERSION_ROWKEY_FIELD, and the old value is
        // removed. For example "a,b" yields keys for a and b, and the new collection's key is
        // added as a third.
        String oldVersionDesc = desc.getValue(LunaConstants.OLD_VERSION_HDESC);
        if (!StringUtils.isEmpty(oldVersionDesc)) {
          for (String collection : oldVersionDesc.split(",")) {
            // Each old mapping is fetched from ZooKeeper; a lookup failure lands in the catch
            // below and rolls back the new collection.
            Mapping oldMapping = MappingUtils.getMapping(watcher, lunaZkClient, collection);
            oldMapping.setRowkey(LunaConstants.OLD_VERSION_ROWKEY_FIELD);
            desc.setValue(Bytes.toBytes(getCollectionDesc(collection)),
                MappingUtils.getRowkeyAndIndexedFieldsBytes(oldMapping));
          }
          desc.remove(LunaConstants.OLD_VERSION_HDESC);
        }
        desc.setValue(Bytes.toBytes(getCollectionDesc(collectionName)),
            MappingUtils.getRowkeyAndIndexedFieldsBytes(mapping));
      }
      // The coprocessor is added only when absent, since the table may already carry it for other
      // collections.
      if (!desc.hasCoprocessor(FullTextCoprocessor.class.getName())) {
        desc.addCoprocessor(FullTextCoprocessor.class.getName());
      }
      HBaseUtils.modifyTable(connection, tableName, desc);
    } catch (IOException e) {
      // Rollback matches table creation: drop the Solr collection, then the mapping, merging
      // errors into a MultiException when cleanup also fails.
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

    LOG.info("Add collection[{}] on table[{}] successfully.", collectionName,
        tableName.getNameAsString());
    try (RegionLocator locator = connection.getRegionLocator(tableName)) {
      locator.getAllRegionLocations();
    }
  }

  @Override
  public void enableCollection(String tableName, String collection) throws IOException {
    enableCollection(TableName.valueOf(tableName), collection);
  }

  /**
   * Moves a collection from its disabled key to its enabled key, keeping the stored bytes. An
   * already-enabled collection returns quietly; a table with neither key fails.
   */
  @Override
  public void enableCollection(TableName tableName, String collection) throws IOException {
    if (null == tableName) {
      throw new IOException("Table name is null.");
    }
    if (StringUtils.isEmpty(collection)) {
      throw new IOException("Collection name is null.");
    }
    LOG.info("Start to enable collection[{}] of table[{}].", Utils.replaceBlank(collection),
        Utils.replaceBlank(tableName.getNameAsString()));
    try {
      HTableDescriptor desc = HBaseUtils.getTableDescriptor(connection, tableName);
      String disabledCollectionDesc = getDisabledCollectionDesc(collection);
      // getValue returns null when the key is absent, which is how the enabled, disabled and
      // missing cases are told apart.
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
      // Both edits apply to the local descriptor: the enabled key is written before the disabled
      // key is removed, and one modifyTable call then applies them together.
      desc.setValue(Bytes.toBytes(collectionDesc), Bytes.toBytes(descValue));
      desc.remove(disabledCollectionDesc);
      HBaseUtils.modifyTable(connection, tableName, desc);

    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * These overloads pass force as false, so the collection must be recorded on the table or the
   * delete fails.
   */
  @Override
  public void deleteCollection(String tableName, String collection) throws IOException {
    deleteCollection(TableName.valueOf(tableName), collection, false);
  }

  @Override
  public void deleteCollection(byte[] tableName, String collection) throws IOException {
    deleteCollection(TableName.valueOf(tableName), collection, false);
  }

  @Override
  public void deleteCollection(TableName tableName, String collection) throws IOException {
    deleteCollection(tableName, collection, false);
  }
  
  @Override
  public void deleteCollection(String tableName, String collection, boolean force) throws IOException {
    deleteCollection(TableName.valueOf(tableName), collection, force);
  }

  @Override
  public void deleteCollection(byte[] tableName, String collection, boolean force) throws IOException {
    deleteCollection(TableName.valueOf(tableName), collection, force);
  }

  /**
   * Removes a collection's traces in order: descriptor entries, then the Solr collection, then the
   * mapping. A failure deleting the mapping is rethrown with the descriptor and Solr changes
   * already in place.
   */
  @Override
  public void deleteCollection(TableName tableName, String collection, boolean force) throws IOException {
    if (null == tableName) {
      throw new IOException("Table name is null.");
    }
    if (StringUtils.isEmpty(collection)) {
      throw new IOException("Collection name is null.");
    }

    LOG.info("Start to delete collection[{}].", collection);
    // If the stored mapping names a different table, the call stops before any change. A null
    // result skips this check and deletion proceeds.
    TableName tableNameFromMapping = MappingUtils.getTableName(watcher, lunaZkClient, collection);
    if (null != tableNameFromMapping) {
      if (!tableName.equals(tableNameFromMapping)) {
        LOG.error(ExceptionCode.TABLE_NOT_MATCH.toString());
        throw new IOException("There's no collection named " + collection + " exist in table "
            + tableName.getNameAsString() + ".");
      }
    }

    HTableDescriptor descBak = null;
    boolean tableExists = false;
    if (HBaseUtils.tableExists(connection, tableName)) {
      tableExists = true;
      // desc is edited in place below, so a copy is taken before any change; that copy is what
      // gets restored if the Solr delete fails.
      HTableDescriptor desc = HBaseUtils.getTableDescriptor(connection, tableName);
      // backup
      descBak = new HTableDescriptor(desc);
      String oldVersionDesc = desc.getValue(LunaConstants.OLD_VERSION_HDESC);
      // The collection's value is looked up under the enabled key and, if that is empty, under the
      // disabled key.
      String collectionDesc = StringUtils.defaultIfEmpty(desc.getValue(getCollectionDesc(collection)),
          desc.getValue(getDisabledCollectionDesc(collection)));
      // Without force, the call fails when the collection is neither in the old-version list nor
      // under either prefix key. With force it continues even when the table records nothing about
      // the collection.
      if (!force && (StringUtils.isEmpty(oldVersionDesc)
          || !Arrays.asList(oldVersionDesc.split(",")).contains(collection))
          && StringUtils.isEmpty(collectionDesc)) {
        LOG.error(ExceptionCode.TABLE_NOT_MATCH_COLLECTION.toString());
        throw new IOException("There's no collection named " + collection + " exist in table "
            + tableName.getNameAsString() + ".");
      }
      // The collection is dropped from the comma-separated old-version list, first occurrence
      // only. For "a,b,c" minus "b" the new value is "a,c": remove(0) seeds the builder with "a"
      // and the loop appends ",c". When the list becomes empty, both the key and the coprocessor
      // are removed.
      if (!StringUtils.isEmpty(oldVersionDesc)) {
        List<String> collections = new ArrayList<String>();
        for (String c : oldVersionDesc.split(",")) {
          collections.add(c);
        }
        collections.remove(collection);
        if (collections.isEmpty()) {
          desc.remove(LunaConstants.OLD_VERSION_HDESC);
          desc.removeCoprocessor(FullTextCoprocessor.class.getName());
        } else {
          StringBuilder builder = new StringBuilder(collections.remove(0));
          for (String c : collections) {
            builder.append(",").append(c);
          }
          desc.setValue(LunaConstants.OLD_VERSION_HDESC, builder.toString());
        }
        // Written at once, so a collection present in both the old list and a prefix key causes
        // two descriptor updates.
        HBaseUtils.modifyTable(connection, tableName, desc);
      }
      if (!StringUtils.isEmpty(collectionDesc)) {
        desc.remove(getCollectionDesc(collection));
        desc.remove(getDisabledCollectionDesc(collection));
        // a table left with no collections keeps no coprocessor, as with old version meta data
        boolean hasCollections = false;
        // The |= keeps scanning every remaining key rather than stopping at the first match. Names
        // still held in the old-version list are not counted by this scan.
        for (ImmutableBytesWritable key : desc.getValues().keySet()) {
          String descKey = Bytes.toString(key.get());
          hasCollections |= descKey.startsWith(LunaConstants.COLLECTION_PREFIX) || descKey.startsWith(LunaConstants.DISABLED_COLLECTION_PREFIX);
        }
        if (!hasCollections) {
          desc.removeCoprocessor(FullTextCoprocessor.class.getName());
        }
        HBaseUtils.modifyTable(connection, tableName, desc);
      }
    } else {
      LOG.warn("Table[{}] is not exists.", tableName.getNameAsString());
    }
    // Solr deletion is skipped with a warning when the collection no longer exists there.
    if (SolrUtils.collectionExists(solrClient, collection)) {
      try {
        SolrUtils.deleteCollection(solrClient, collection);
      } catch (IOException e) {
        LOG.error(ExceptionCode.DELETE_COLLECTION_FAIL.toString());
        // A backup exists only when the table existed. If restoring it also fails, both errors are
        // thrown together as a MultiException.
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

    // The mapping is removed last, after the descriptor and Solr steps have succeeded or been
    // skipped.
    try {
      MappingUtils.deleteMapping(watcher, lunaZkClient, collection);
    } catch (IOException e) {
      LOG.error(ExceptionCode.DELETE_MAPPING_FAIL.toString());
      throw e;
    }

    LOG.info("delete collection[{}] successfully.", collection);
  }

  @Override
  public void deleteAllCollections(String tableName) throws IOException {
    deleteAllCollections(TableName.valueOf(tableName));
  }

  @Override
  public void deleteAllCollections(byte[] tableName) throws IOException {
    deleteAllCollections(TableName.valueOf(tableName));
  }

  /**
   * Gathers names from the old-version list and from every enabled or disabled key, then deletes
   * each through deleteCollection with force off. Each of those calls re-reads the descriptor, so
   * later deletions see earlier ones.
   */
  @Override
  public void deleteAllCollections(TableName tableName) throws IOException {
    if (null == tableName) {
      throw new IOException("TableName is null.");
    }

    LOG.info("start to delete all collections of table[{}].", tableName.getNameAsString());
    HTableDescriptor desc = HBaseUtils.getTableDescriptor(connection, tableName);

    String oldVersionDesc = desc.getValue(LunaConstants.OLD_VERSION_HDESC);
    List<String> collections = new ArrayList<String>();
    if (!StringUtils.isEmpty(oldVersionDesc)) {
      collections.addAll(Arrays.asList(oldVersionDesc.split(",")));
    }
    Map<ImmutableBytesWritable, ImmutableBytesWritable> descValues = desc.getValues();

    Set<Map.Entry<ImmutableBytesWritable, ImmutableBytesWritable>> descValueSet = descValues.entrySet();
    if (null == descValueSet) {
      throw new IOException("Descriptor of table is null.");
    }
    for (Map.Entry<ImmutableBytesWritable, ImmutableBytesWritable> entry : descValueSet) {
      String descKey = Bytes.toString(entry.getKey().get());
      if (descKey.startsWith(LunaConstants.COLLECTION_PREFIX) || descKey.startsWith(LunaConstants.DISABLED_COLLECTION_PREFIX)) {
        // The collection name is taken as the second colon-separated segment of the key.
        collections.add(descKey.split(":")[1]);
      }
    }
    for (String collection : collections) {
      deleteCollection(tableName, collection);
    }
  }

  @Override
  public void deleteTable(String tableName) throws IOException {
    deleteTable(TableName.valueOf(tableName));
  }

  @Override
  public void deleteTable(byte[] tableName) throws IOException {
    deleteTable(TableName.valueOf(tableName));
  }

  /**
   * Overwrites the mapping's table with tableName and writes the mapping to ZooKeeper first. It
   * then rewrites the collection's enabled key with the mapping's row key and indexed fields. A
   * descriptor failure is logged and rethrown with the ZooKeeper mapping already updated.
   */
  public void updateMapping(String tableName, String collection, Mapping mapping)
      throws IOException {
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
      HTableDescriptor desc = HBaseUtils.getTableDescriptor(connection, table);
      desc.setValue(Bytes.toBytes(getCollectionDesc(collection)),
          MappingUtils.getRowkeyAndIndexedFieldsBytes(mapping));
      HBaseUtils.modifyTable(connection, table, desc);
    } catch (IOException e) {
      LOG.error(ExceptionCode.UPDATE_META_FAIL.toString(), Utils.fixExceptionToIOE(e));
      throw e;
    }

  }

  /**
   * Deletes every collection known to the table, in Solr and ZooKeeper, and then the table itself;
   * a missing table only logs a warning. Any failure stops the loop and is rethrown, leaving the
   * table and any remaining collections in place without rollback.
   */
  @Override
  public void deleteTable(TableName tableName) throws IOException {
    if (null == tableName) {
      throw new IOException("TableName is null.");
    }

    LOG.info("Start to delete table[{}].", tableName.getNameAsString());
    try {
      if (!HBaseUtils.tableExists(connection, tableName)) {
        LOG.warn("Table not exists[{}].", tableName.getNameAsString());
        return;
      }
      HTableDescriptor desc = null;
      try {
        desc = HBaseUtils.getTableDescriptor(connection, tableName);
      } catch (IOException e) {
        LOG.error(ExceptionCode.DELETE_TABLE_FAIL.toString(), Utils.fixExceptionToIOE(e));
        throw e;
      }
      String oldVersionDesc = desc.getValue(LunaConstants.OLD_VERSION_HDESC);
      List<String> collections = new ArrayList<String>();
      if (!StringUtils.isEmpty(oldVersionDesc)) {
        collections.addAll(Arrays.asList(oldVersionDesc.split(",")));
      }
      Map<ImmutableBytesWritable, ImmutableBytesWritable> descValues = desc.getValues();

      Set<Map.Entry<ImmutableBytesWritable, ImmutableBytesWritable>> descValueSet = descValues.entrySet();
      if (null == descValueSet) {
        throw new IOException("Descriptor of table is null.");
      }
      for (Map.Entry<ImmutableBytesWritable, ImmutableBytesWritable> entry : descValueSet) {
        String descKey = Bytes.toString(entry.getKey().get());
        if (!descKey.startsWith(LunaConstants.COLLECTION_PREFIX) && !descKey.startsWith(LunaConstants.DISABLED_COLLECTION_PREFIX)) {
          continue;
        }
        collections.add(descKey.split(":")[1]);
      }
      // Each Solr collection is removed before its mapping, and the table is deleted only after
      // every listed collection has been handled.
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
    return tableExists(TableName.valueOf(tableName));
  }

  @Override
  public boolean tableExists(byte[] tableName) throws IOException {
    return tableExists(TableName.valueOf(tableName));
  }

  @Override
  public boolean tableExists(TableName tableName) throws IOException {
    return HBaseUtils.tableExists(connection, tableName);
  }
  
  /**
   * Asks Solr directly; the HBase side is not consulted.
   */
  @Override
  public boolean collectionExists(String collection) throws IOException {
    return SolrUtils.collectionExists(solrClient, collection);
  }

  @Override
  public HTableDescriptor getTableDescriptor(TableName tableName) throws IOException {
    return HBaseUtils.getTableDescriptor(connection, tableName);
  }

  @Override
  public HTableDescriptor getTableDescriptor(String tableName) throws IOException {
    return getTableDescriptor(TableName.valueOf(tableName));
  }

  @Override
  public HTableDescriptor getTableDescriptor(byte[] tableName) throws IOException {
    return getTableDescriptor(TableName.valueOf(tableName));
  }

  @Override
  public Table getTable(String tableName) throws IOException {
    return getTable(TableName.valueOf(tableName));
  }

  @Override
  public Table getTable(byte[] tableName) throws IOException {
    return getTable(TableName.valueOf(tableName));
  }

  /**
   * A new LunaTable is built on each call, sharing this admin's connection, Solr client and
   * ZooKeeper clients rather than opening its own.
   */
  @Override
  public Table getTable(TableName tableName) throws IOException {
    if (null == tableName) {
      throw new IOException("Table name is null.");
    }
    return new LunaTable(connection, tableName, solrClient, watcher, lunaZkClient);
  }

  /**
   * regex must be non-empty; the matching itself is done by HBaseUtils.listTables.
   */
  public HTableDescriptor[] listTables(String regex) throws IOException {
    if (StringUtils.isEmpty(regex)) {
      throw new IOException("Table regex is null.");
    }
    return HBaseUtils.listTables(connection, regex);
  }
  
  /**
   * Reads the mapping through the configuration instead of the shared ZooKeeper clients.
   */
  public Mapping getMapping(String collection) throws IOException {
    if (StringUtils.isEmpty(collection)) {
      throw new IOException("collection is null.");
    }
    return MappingUtils.getMapping(conf, collection);
  }

  /**
   * The table name comes from the stored mapping, not from any table descriptor.
   */
  public String getTableName(String collection) throws IOException {
    if (StringUtils.isEmpty(collection)) {
      throw new IOException("collection is null.");
    }

    Mapping mapping = MappingUtils.getMapping(conf, collection);
    return mapping.getTable();
  }

  /**
   * When the old-version list is present, it is returned as is and the prefix keys are ignored.
   * Otherwise only keys with the enabled prefix count, so disabled collections are left out, and
   * the name is everything after the prefix.
   */
  public String[] getCollections(TableName tableName) throws IOException {
    if (null == tableName) {
      throw new IOException("Table name is null.");
    }
    HTableDescriptor desc = HBaseUtils.getTableDescriptor(connection, tableName);

    String oldVersionDesc = desc.getValue(LunaConstants.OLD_VERSION_HDESC);
    if (!StringUtils.isEmpty(oldVersionDesc)) {
      return oldVersionDesc.split(",");
    }
    Map<ImmutableBytesWritable, ImmutableBytesWritable> descValues = desc.getValues();

    Set<Map.Entry<ImmutableBytesWritable, ImmutableBytesWritable>> descValueSet = descValues.entrySet();
    if (null == descValueSet) {
      throw new IOException("Table contains no collection.");
    }
    List<String> collections = new ArrayList<String>();
    for (Map.Entry<ImmutableBytesWritable, ImmutableBytesWritable> entry : descValueSet) {
      String descKey = Bytes.toString(entry.getKey().get());
      if (descKey.startsWith(LunaConstants.COLLECTION_PREFIX)) {
        collections.add(descKey.substring(LunaConstants.COLLECTION_PREFIX.length()));
      }
    }
    return collections.toArray(new String[collections.size()]);
  }

  public String[] getCollections(String tableName) throws IOException {
    if (StringUtils.isEmpty(tableName)) {
      throw new IOException("Table name is null.");
    }
    return getCollections(TableName.valueOf(tableName));
  }

  /**
   * Deletes the collection's mapping as part of a rollback. On success the caller's exceptions are
   * left for the caller to throw. On failure they are combined, in the given order, with the
   * ZooKeeper error into one MultiException that is thrown in their place.
   */
  private void cleanMapping(String collectionName, IOException... es) throws IOException {
    try {
      MappingUtils.deleteMapping(watcher, lunaZkClient, collectionName);
    } catch (IOException ze) {
      LOG.error(ExceptionCode.DELETE_MAPPING_FAIL.toString(), Utils.fixExceptionToIOE(ze));
      List<IOException> exs = new ArrayList<IOException>(es.length);
      for (IOException e : es) {
        exs.add(e);
      }
      exs.add(ze);
      throw new MultiException(exs.toArray(new IOException[(exs.size())]));
    }
  }

  /**
   * Returns a copy, so changes made by the caller do not reach this admin.
   */
  public Configuration getConf() {
    return new Configuration(conf);
  }

  public Connection getConnection() {
    return connection;
  }

  public CloudSolrClient getSolrClient() {
    return solrClient;
  }

  /**
   * Closes the connection first, then, in finally, the watcher, the luna ZooKeeper client and the
   * Solr client, so a failing connection close still releases the rest. Close errors are logged
   * rather than thrown, and all of it sits inside the connection null check.
   */
  @Override
  public void close() throws IOException {
    LOG.info("Start to close luna admin.");
    if (null != connection) {
      try {
        connection.close();
      } catch (IOException e) {
        LOG.error(ExceptionCode.COLLECTION_CLOSE_ERROR.toString(),
            Utils.fixExceptionToIOE(e));
      } finally {
        if (null != watcher) {
          watcher.close();
        }
        if (null != lunaZkClient) {
          lunaZkClient.close();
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

  /**
   * Builds the descriptor key for an enabled collection; getDisabledCollectionDesc builds the
   * disabled form, and the methods above look a collection up under either.
   */
  private String getCollectionDesc(String collection) {
    return LunaConstants.COLLECTION_PREFIX + collection;
  }

  private String getDisabledCollectionDesc(String collection) {
    return LunaConstants.DISABLED_COLLECTION_PREFIX + collection;
  }
}
