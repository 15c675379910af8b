/*
 * Keeps Solr-collection-to-HBase-table index mappings in ZooKeeper, and checks, reads, replaces
 * and deletes them. Each collection gets a node under LUNA_COLLECTIONS_ZNODE that holds the whole
 * Mapping as JAXB XML. A child INDEX_MAPPING_NODE holds a JSON object from field name to
 * "family:qualifier" column. Most public methods come in pairs: one takes an open ZooKeeperWatcher
 * and SolrZkClient, and the other takes a Configuration, opens both, delegates and closes them.
 * Readers parse the XML back into Mapping or invert the JSON into column-to-field BiMaps.
 */
package org.apache.luna.util;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.luna.LunaConstants;
import org.apache.luna.client.ColumnField;
import org.apache.luna.client.LunaZkACLProvider;
import org.apache.luna.client.Mapping;
import org.apache.luna.client.Schema;
import org.apache.luna.exception.ExceptionCode;
import org.apache.solr.common.cloud.DefaultConnectionStrategy;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Every member is static, and the logger is the only state, so the methods can be called from any
 * thread without setup.
 */
public class MappingUtils {
  private static final Logger LOG = LoggerFactory.getLogger(MappingUtils.class);

  /**
   * Fails fast on null or empty arguments and malformed fields before any ZooKeeper read. It then
   * loads the Solr schema for confName and requires the mapping's table and field names to agree
   * with it. On success it mutates columnsMapping by setting its rowkey to the schema's unique
   * key, which getRowkeyAndIndexedFieldsBytes later requires.
   */
  public static void checkMapping(ZooKeeperWatcher zkw, SolrZkClient lunaZkClient,
      TableName tableName, String confName, Mapping columnsMapping) throws IOException {
    if (null == zkw) {
      throw new IOException("Could not check mapping cause no zookeeper watcher specified.");
    }
    if (null == lunaZkClient) {
      throw new IOException("Could not check mapping cause no zookeeper client specified.");
    }
    if (StringUtils.isEmpty(confName)) {
      throw new IOException("Could not check mapping cause no Solr confset name specified.");
    }

    if (null == columnsMapping || columnsMapping.isEmpty()) {
      throw new IOException("Could not check mapping cause no mapping specified.");
    }

    List<ColumnField> indexFields = columnsMapping.getIndexFields();
    for (ColumnField columnField : indexFields) {
      // The column must split on ":" into exactly two parts: "cf:title" passes, while "cf" (one
      // part) and "cf:a:b" (three) fail. So does "cf:", because String.split drops the trailing
      // empty part.
      if (StringUtils.isEmpty(columnField.getName()) || StringUtils.isEmpty(columnField.getColumn())
          || 2 != columnField.getColumn().split(":").length) {
        throw new IOException("Could not check mapping cause no mapping index column field specified.");
      }
    }

    List<ColumnField> nonIndexFields = columnsMapping.getNonIndexFields();
    // Non-index fields are optional here, so a null or empty list skips this structural check.
    if (!CollectionUtils.isEmpty(nonIndexFields)) {
      for (ColumnField columnField : nonIndexFields) {
        if (StringUtils.isEmpty(columnField.getName()) || StringUtils.isEmpty(columnField.getColumn())
            || 2 != columnField.getColumn().split(":").length) {
          throw new IOException("Could not check mapping cause no mapping non-index column field specified["
              + columnField + "].");
        }
      }
    }

    // The schema is fetched only after the structural checks pass, so a malformed mapping is
    // rejected without contacting ZooKeeper.
    Schema solrSchema = SolrUtils.getSchema(zkw, lunaZkClient, confName);
    String table = columnsMapping.getTable();
    // The mapping's table string is parsed into a TableName, so the comparison is between
    // TableName objects rather than raw strings.
    if (!TableName.valueOf(table).equals(tableName)) {
      LOG.error("Table[{}] in mapping not match[{}].", table, tableName.getNameAsString());
      throw new IOException(ExceptionCode.TABLE_NOT_MATCH.toString());
    }

    // Every index field name must appear in the schema's indexed fields, otherwise the call fails
    // with INDEX_FIELD_NOT_MATCH.
    List<String> indexedFromSchema = solrSchema.getIndexedFields();
    for (ColumnField field : columnsMapping.getIndexFields()) {
      if (!indexedFromSchema.contains(field.getName())) {
        LOG.error("Index field must set indexed to true in schema, field[{}].", field.getName());
        throw new IOException(ExceptionCode.INDEX_FIELD_NOT_MATCH.toString());
      }
    }

    // Non-index field names must appear in the schema's non-index field list, otherwise the call
    // fails with NONINDEX_FIELD_NOT_MATCH.
    List<String> nonStoredFromSchema = solrSchema.getNonIndexFields();
    for (ColumnField field : columnsMapping.getNonIndexFields()) {
      if (!nonStoredFromSchema.contains(field.getName())) {
        LOG.error("Non-index field must set stored to false in schema, field[{}].", field.getName());
        throw new IOException(ExceptionCode.NONINDEX_FIELD_NOT_MATCH.toString());
      }
    }

    // set rowkey
    columnsMapping.setRowkey(solrSchema.getUniqueKey());
  }

  /**
   * Opens a watcher rooted at "/" and a SolrZkClient on the watcher's quorum, delegates, and lets
   * try-with-resources close both, even when validation throws. The catch only rethrows, so
   * exceptions reach the caller unchanged.
   */
  public static void checkMapping(Configuration conf,
      TableName tableName, String confName, Mapping columnsMapping) throws IOException {
    if (null == conf) {
      throw new IOException("Could not check mapping cause no configuration specified.");
    }
    
    try (ZooKeeperWatcher zkw = new ZooKeeperWatcher(conf, "/", null);
        SolrZkClient lunaZkClient = new SolrZkClient(zkw.getQuorum(), LunaConstants.ZK_TIMEOUT)) {
      checkMapping(zkw, lunaZkClient, tableName, confName, columnsMapping);
    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * The steps must run in this order: the root and collections nodes are created only if absent,
   * then the collection node, then its child, which ZooKeeper can only create under an existing
   * parent. Creating an already existing collection node fails in ZooKeeper, so replacing a
   * mapping goes through updateMapping, which deletes it first.
   */
  public static void createMapping(ZooKeeperWatcher zkw, SolrZkClient lunaZkClient,
      String collection, Mapping mapping) throws IOException {
    if (null == zkw) {
      throw new IOException("Could not create mapping znode cause no zookeeper watcher specified.");
    }
    if (null == lunaZkClient) {
      throw new IOException("Could not check mapping cause no zookeeper client specified.");
    }
    if (StringUtils.isEmpty(collection)) {
      throw new IOException("Could not create mapping znode cause no collection specified.");
    }

    try {
      // The boolean argument asks SolrZkClient to retry the call on connection loss.
      if (!lunaZkClient.exists(LunaConstants.LUNA_ZNODE_ROOT, true)) {
        LOG.info("create luna root znode.");
        lunaZkClient.create(LunaConstants.LUNA_ZNODE_ROOT, null, CreateMode.PERSISTENT, true);
      }

      String collectionsNode = LunaConstants.LUNA_COLLECTIONS_ZNODE;
      if (!lunaZkClient.exists(collectionsNode, true)) {
        LOG.info("create collections znode.");
        lunaZkClient.create(collectionsNode, null, CreateMode.PERSISTENT, true);
      }

      // joinZNode joins with "/", so collection "c1" becomes LUNA_COLLECTIONS_ZNODE + "/c1".
      String collectionNode = ZKUtil.joinZNode(collectionsNode, collection);
      LOG.info("create collection[{}] znode.", collection);
      // The collection node's data is the full Mapping as XML, which getMappingBytes,
      // getMappingFile and getTableName read back.
      lunaZkClient.create(collectionNode, parseMappingToBytes(mapping), CreateMode.PERSISTENT, true);

      String mappingNode = ZKUtil.joinZNode(collectionNode, LunaConstants.INDEX_MAPPING_NODE);
      LOG.info("create mapping znode.");
      // The child holds only the name-to-column JSON built from the index fields, which
      // getIndexMappingBytes reads.
      lunaZkClient.create(mappingNode, parseIndexedFieldsToBytes(mapping), CreateMode.PERSISTENT, true);
    } catch (IOException | KeeperException | InterruptedException e) {
      // I/O, ZooKeeper and interrupt failures are all surfaced to callers as IOException.
      throw Utils.fixExceptionToIOE(e);
    }
  }

  /**
   * Unlike the other Configuration overloads, this client is built with LunaZkACLProvider and
   * explicit connect and session timeouts, so nodes created here get that provider's ACLs.
   * updateMapping(Configuration) reaches createMapping through a two-argument client without this
   * provider.
   */
  public static void createMapping(Configuration conf, String collection, Mapping mapping)
      throws IOException {
    if (null == conf) {
      throw new IOException("Could not create mapping znode cause no configuration specified.");
    }

    try (ZooKeeperWatcher zkw = new ZooKeeperWatcher(conf, "/", null);
        SolrZkClient lunaZkClient = new SolrZkClient(zkw.getQuorum(), LunaConstants.ZK_TIMEOUT, LunaConstants.ZK_TIMEOUT,
        new DefaultConnectionStrategy(), null, null, new LunaZkACLProvider())) {
      createMapping(zkw, lunaZkClient, collection, mapping);
    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * A missing collection node is only warned about and the method returns normally, so deleting
   * twice is harmless. Otherwise the collection node and its index-mapping child are removed
   * recursively through the HBase watcher, not the Solr client.
   */
  public static void deleteMapping(ZooKeeperWatcher zkw, SolrZkClient lunaZkClient, String collection)
      throws IOException {
    if (null == zkw) {
      throw new IOException("Could not delete mapping znode cause no zookeeper watcher specified.");
    }
    if (null == lunaZkClient) {
      throw new IOException("Could not check mapping cause no zookeeper client specified.");
    }
    if (StringUtils.isEmpty(collection)) {
      throw new IOException("Could not delete mapping znode cause no collection specified.");
    }

    LOG.info("Start to delete mapping of collection[{}].", collection);
    try {
      String collectionsNode = LunaConstants.LUNA_COLLECTIONS_ZNODE;
      String collectionNode = ZKUtil.joinZNode(collectionsNode, collection);
      if (!lunaZkClient.exists(collectionNode, true)) {
        LOG.warn("Collection[{}] mapping is not exists.", collection);
        return;
      }

      ZKUtil.deleteNodeRecursively(zkw, collectionNode);
    } catch (KeeperException | InterruptedException e) {
      IOException ie = Utils.fixExceptionToIOE(e);
      LOG.error("Could not delete mapping in zk.", ie);
      throw ie;
    }
  }

  /**
   * Opens a watcher and a SolrZkClient for the call and closes both afterwards.
   */
  public static void deleteMapping(Configuration conf, String collection) throws IOException {
    if (null == conf) {
      throw new IOException("Could not delete mapping znode cause no configuration specified.");
    }

    try (ZooKeeperWatcher zkw = new ZooKeeperWatcher(conf, "/", null);
        SolrZkClient lunaZkClient = new SolrZkClient(zkw.getQuorum(), LunaConstants.ZK_TIMEOUT)) {
      deleteMapping(zkw, lunaZkClient, collection);
    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * Replaces a mapping by deleting the collection subtree and recreating it through createMapping,
   * and an absent node is just logged. Between the two steps no mapping exists for readers, and if
   * createMapping then throws, the previous mapping is not restored. IOExceptions from
   * createMapping pass through without the log line below.
   */
  public static void updateMapping(ZooKeeperWatcher zkw, SolrZkClient lunaZkClient,
      String collection, Mapping mapping) throws IOException {
    if (null == zkw) {
      throw new IOException("Could not update mapping znode cause no zookeeper watcher specified.");
    }
    if (null == lunaZkClient) {
      throw new IOException("Could not check mapping cause no zookeeper client specified.");
    }
    if (StringUtils.isEmpty(collection)) {
      throw new IOException("Could not update mapping znode cause no collection specified.");
    }
    if (null == mapping || mapping.isEmpty()) {
      throw new IOException("Could not create mapping znode cause no mapping specified.");
    }

    LOG.info("Start to update mapping of collection[{}].", collection);
    try {
      String collectionsNode = LunaConstants.LUNA_COLLECTIONS_ZNODE;
      String collectionNode = ZKUtil.joinZNode(collectionsNode, collection);
      if (!lunaZkClient.exists(collectionNode, true)) {
        LOG.info("Collection[{}] mapping is not exists.", collection);
      } else {
        ZKUtil.deleteNodeRecursively(zkw, collectionNode);
      }

      createMapping(zkw, lunaZkClient, collection, mapping);
    } catch (KeeperException | InterruptedException e) {
      IOException ie = Utils.fixExceptionToIOE(e);
      LOG.error("Could not delete mapping in zk.", ie);
      throw ie;
    }
  }

  /**
   * The client here uses the two-argument constructor, so the recreated nodes do not get
   * LunaZkACLProvider's ACLs.
   */
  public static void updateMapping(Configuration conf, String collection, Mapping mapping) throws IOException {
    if (null == conf) {
      throw new IOException("Could not update mapping znode cause no configuration specified.");
    }

    try (ZooKeeperWatcher zkw = new ZooKeeperWatcher(conf, "/", null);
        SolrZkClient lunaZkClient = new SolrZkClient(zkw.getQuorum(), LunaConstants.ZK_TIMEOUT)) {
      updateMapping(zkw, lunaZkClient, collection, mapping);
    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * Returns the raw XML stored on the collection node, and a missing node becomes an IOException
   * rather than null. Passing zkw as the watcher registers a ZooKeeper watch on the node. The
   * final false disables retry on connection loss, unlike getTableName and getIndexMappingBytes.
   */
  private static byte[] getMappingBytes(ZooKeeperWatcher zkw, SolrZkClient lunaZkClient,
      String collection)
      throws IOException {
    byte[] mappingBytes = null;

    try {
      String collectionsNode = LunaConstants.LUNA_COLLECTIONS_ZNODE;
      String collectionNode = ZKUtil.joinZNode(collectionsNode, collection);
      if (!lunaZkClient.exists(collectionNode, true)) {
        LOG.info("Collection[{}] mapping is not exists.", collection);
        throw new IOException("Could not get mapping cause collection mapping not exists.");
      }

      mappingBytes = lunaZkClient.getData(collectionNode, zkw, null, false);
    } catch (KeeperException | InterruptedException e) {
      IOException ie = Utils.fixExceptionToIOE(e);
      LOG.error("Could not get mapping from zk.", ie);
      throw ie;
    }

    return mappingBytes;
  }

  /**
   * Reads the collection node's XML and unmarshals it into a Mapping. A missing node or unparsable
   * XML both surface as IOException.
   */
  public static Mapping getMapping(ZooKeeperWatcher zkw, SolrZkClient lunaZkClient,
      String collection)
      throws IOException {
    if (null == zkw) {
      throw new IOException("Could not update mapping znode cause no zookeeper watcher specified.");
    }
    if (null == lunaZkClient) {
      throw new IOException("Could not check mapping cause no zookeeper client specified.");
    }

    try {
      return mappingBytesToBean(getMappingBytes(zkw, lunaZkClient, collection));
    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * Opens a watcher and a SolrZkClient for this single read and closes both afterwards.
   */
  public static Mapping getMapping(Configuration conf, String collection) throws IOException {
    if (null == conf) {
      throw new IOException("Could not get mapping cause no configuration specified.");
    }

    try (ZooKeeperWatcher zkw = new ZooKeeperWatcher(conf, "/", null);
        SolrZkClient lunaZkClient = new SolrZkClient(zkw.getQuorum(), LunaConstants.ZK_TIMEOUT)) {
      return getMapping(zkw, lunaZkClient, collection);
    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * Returns the stored XML exactly as kept in ZooKeeper, decoded by Bytes.toString as UTF-8,
   * without parsing it into a Mapping.
   */
  public static String getMappingFile(Configuration conf, String collection) throws IOException {
    if (null == conf) {
      throw new IOException("Could not get mapping file cause no configuration specified.");
    }

    try (ZooKeeperWatcher zkw = new ZooKeeperWatcher(conf, "/", null);
        SolrZkClient lunaZkClient = new SolrZkClient(zkw.getQuorum(), LunaConstants.ZK_TIMEOUT)) {
      return Bytes.toString(getMappingBytes(zkw, lunaZkClient, collection));
    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * Checks only the collection node through ZKUtils and the HBase watcher, so a collection whose
   * index-mapping child is missing still counts as existing.
   */
  public static boolean isExists(ZooKeeperWatcher zkw, String collection) throws IOException {
    if (null == zkw) {
      throw new IOException("Zookeeper watcher is null.");
    }
    if (StringUtils.isEmpty(collection)) {
      throw new IOException("Collection name is null.");
    }

    try {
      String collectionsNode = LunaConstants.LUNA_COLLECTIONS_ZNODE;
      return ZKUtils.nodeExists(zkw, ZKUtil.joinZNode(collectionsNode, collection));
    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * Only a watcher is opened here, because the check does not use a SolrZkClient.
   */
  public static boolean isExists(Configuration conf, String collection) throws IOException {
    if (null == conf) {
      throw new IOException("Configuration is null.");
    }

    try (ZooKeeperWatcher zkw = new ZooKeeperWatcher(conf, "/", null)) {
      return isExists(zkw, collection);
    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * Unlike getMapping, an absent collection node yields null instead of an exception, so callers
   * must handle null. When present, the XML is unmarshalled and only its table field is used.
   */
  public static final TableName getTableName(ZooKeeperWatcher zkw, SolrZkClient lunaZkClient,
      String collection) throws IOException {
    if (null == zkw) {
      throw new IOException("Zookeeper watcher is null.");
    }
    if (null == lunaZkClient) {
      throw new IOException("Could not check mapping cause no zookeeper client specified.");
    }
    if (StringUtils.isEmpty(collection)) {
      throw new IOException("Must specify collection.");
    }

    try {
      String collectionNode = ZKUtil.joinZNode(LunaConstants.LUNA_COLLECTIONS_ZNODE, collection);
      if (!lunaZkClient.exists(collectionNode, false)) {
        return null;
      }

      byte[] mappingBytes = lunaZkClient.getData(collectionNode, zkw, null, true);
      Mapping mapping = mappingBytesToBean(mappingBytes);

      return TableName.valueOf(mapping.getTable());
    } catch (IOException | KeeperException | InterruptedException e) {
      IOException ie = Utils.fixExceptionToIOE(e);
      LOG.error("Could not get table from mapping.", ie);
      throw ie;
    }
  }

  /**
   * Opens a watcher and a SolrZkClient for the lookup and closes both afterwards.
   */
  public static final TableName getTableName(Configuration conf, String collection) throws IOException {
    if (null == conf) {
      throw new IOException("Configuration is null.");
    }

    try (ZooKeeperWatcher zkw = new ZooKeeperWatcher(conf, "/", null);
        SolrZkClient lunaZkClient = new SolrZkClient(zkw.getQuorum(), LunaConstants.ZK_TIMEOUT)) {
      return getTableName(zkw, lunaZkClient, collection);
    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * Returns one BiMap per collection, in the same order as the array, each inverted to
   * column-to-field. For example, {"title":"cf:t","body":"cf:b"} becomes
   * {"cf:t":"title","cf:b":"body"}. An empty array yields an empty list. If two fields share one
   * column, HashBiMap.create throws IllegalArgumentException, which is not caught below.
   */
  public static final List<BiMap<String, String>> getIndexedFieldsFromZK(ZooKeeperWatcher zkw, SolrZkClient lunaZkClient,
      String[] collections) throws IOException {
    if (null == zkw) {
      throw new IOException("Zookeeper watcher is null.");
    }
    if (null == collections) {
      throw new IOException("Collections is null.");
    }

    // The list is sized to the number of collections, since exactly one map is added per
    // collection.
    List<BiMap<String, String>> mappingList = new ArrayList<BiMap<String, String>>(collections.length);
    try {
      for (String collection : collections) {
        byte[] mappingBytes = getIndexMappingBytes(zkw, lunaZkClient, collection);
        // A child node that exists but holds no data returns null. That fails the whole call, and
        // maps already built for earlier collections are discarded.
        if (null == mappingBytes) {
          throw new IOException("Could not get mapping of collection["
              + Utils.replaceBlank(collection) + "].");
        }
        Map<String, String> mapping = getIndexedFieldsColumnMap(mappingBytes);
        mappingList.add(HashBiMap.create(mapping).inverse());
      }

      return mappingList;
    } catch (IOException e) {
      throw Utils.fixExceptionToIOE(e);
    }
  }

  /**
   * Inverts a caller-supplied JSON name-to-column string the same way as getIndexedFieldsFromZK.
   * Duplicate column values make HashBiMap.create throw IllegalArgumentException.
   */
  public static final BiMap<String, String> getColumnIndexedFieldsMap(String mappingString)
      throws IOException {
    if (StringUtils.isEmpty(mappingString)) {
      throw new IOException("Mapping string is null.");
    }

    Map<String, String> mapping = getIndexedFieldsColumnMap(mappingString);

    return HashBiMap.create(mapping).inverse();
  }

  /**
   * A directory path is resolved to LunaConstants.MAPPING_FILE inside it: "/conf" becomes "/conf/"
   * + MAPPING_FILE. Any other path is used as given. The file is parsed only if its name ends with
   * XML_FILE_SUFFIX and it exists, so a missing file reports the same "not xml file" error.
   */
  public static Mapping mappingFileToBean(String filePath) throws IOException {
    if (StringUtils.isEmpty(filePath)) {
      throw new IOException("Could not parse mapping file to bean cause no mapping file specified.");
    }

    File mappingFile = null;
    File file = FileUtils.getFile(filePath);
    if (file.isDirectory()) {
      mappingFile = FileUtils.getFile(filePath + "/" + LunaConstants.MAPPING_FILE);
    } else {
      mappingFile = file;
    }
    if (mappingFile.toString().endsWith(LunaConstants.XML_FILE_SUFFIX) && mappingFile.exists()) {
      try (InputStream in = new FileInputStream(mappingFile)) {
        return mappingToBean(in);
      } catch (IOException e) {
        throw e;
      }
    }

    throw new IOException("Could not parse mapping file to bean cause specified file not xml file.");
  }

  /**
   * Builds the rowkey bytes, then the delimiter bytes, then the index-field JSON. For rowkey "id"
   * and fields {"title":"cf:t"}, that is the bytes of "id", then ROWKEY_FIELDS_DELIMITER_BYTES,
   * then {"title":"cf:t"}. The rowkey must already be set, for example by checkMapping.
   */
  public static byte[] getRowkeyAndIndexedFieldsBytes(Mapping columnsMapping) throws IOException {
    if (null == columnsMapping || columnsMapping.isEmpty() || StringUtils.isEmpty(columnsMapping.getRowkey())) {
      throw new IOException("Could not get collection mapping bytes cause no mapping specified.");
    }

    return Bytes.add(Bytes.toBytes(columnsMapping.getRowkey()), LunaConstants.ROWKEY_FIELDS_DELIMITER_BYTES,
        parseIndexedFieldsToBytes(columnsMapping));
  }

  /**
   * Reads the index-mapping child with retry on connection loss, and a missing node surfaces as an
   * IOException converted from the KeeperException. It may return null when the node has no data,
   * which getIndexedFieldsFromZK checks.
   */
  private static final byte[] getIndexMappingBytes(ZooKeeperWatcher zkw, SolrZkClient lunaZkClient,
      String collection) throws IOException {
    byte[] indexedFieldsColumnBytes = null;

    try {
      String collectionNode = ZKUtil.joinZNode(LunaConstants.LUNA_COLLECTIONS_ZNODE, collection);
      indexedFieldsColumnBytes = lunaZkClient.getData(ZKUtil.joinZNode(collectionNode,
          LunaConstants.INDEX_MAPPING_NODE), zkw, null, true);
    } catch (KeeperException | InterruptedException e) {
      throw Utils.fixExceptionToIOE(e);
    }

    return indexedFieldsColumnBytes;
  }

  private static Map<String, String> getIndexedFieldsColumnMap(byte[] mappingBytes)
      throws IOException {
    return getIndexedFieldsColumnMap(Bytes.toString(mappingBytes));
  }

  /**
   * A null result and an empty map are rejected alike by MapUtils.isEmpty. So input such as "{}"
   * or an empty string becomes an IOException rather than an empty map.
   */
  private static Map<String, String> getIndexedFieldsColumnMap(String mappingString)
      throws IOException {
    Type mapType = new TypeToken<Map<String, String>>() {
    }.getType();
    Gson gson = new Gson();
    try {
      Map<String, String> mapping = gson.fromJson(mappingString, mapType);
      if (MapUtils.isEmpty(mapping)) {
        throw new IOException("Error happened when parsing mapping bytes to mapping map cause map is empty.");
      }
      return mapping;
    } catch (JsonSyntaxException e) {
      LOG.error("Error happened when parsing mapping bytes[{}] to mapping.",
          Utils.replaceBlank(mappingString));
      throw Utils.fixExceptionToIOE(e);
    }
  }

  /**
   * Index fields are keyed by name, so if two fields share a name the later column wins. HashMap
   * gives the JSON no fixed key order.
   */
  private static byte[] parseIndexedFieldsToBytes(Mapping mapping) {
    Gson gson = new Gson();
    List<ColumnField> indexFields = mapping.getIndexFields();
    Map<String, String> indexMap = new HashMap<String, String>();
    for (ColumnField field : indexFields) {
      indexMap.put(field.getName(), field.getColumn());
    }
    return Bytes.toBytes(gson.toJson(indexMap));
  }

  /**
   * A JAXBContext is built on every call. Marshalling writes into an in-memory stream whose bytes
   * become the collection node's data.
   */
  private static byte[] parseMappingToBytes(Mapping mapping) throws IOException {
    try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      JAXBContext context = JAXBContext.newInstance(Mapping.class);
      Marshaller marshaller = context.createMarshaller();
      marshaller.marshal(mapping, output);
      return output.toByteArray();
    } catch (JAXBException e) {
      throw Utils.fixExceptionToIOE(e, "Could not parse mapping to bytes.");
    }
  }

  /**
   * Null data is rejected up front with a clear message instead of failing inside the XML parser.
   */
  private static Mapping mappingBytesToBean(byte[] mappingBytes) throws IOException {
    if (null == mappingBytes) {
      throw new IOException("Could not parse mapping bytes to bean cause no mapping bytes specified.");
    }

    try (InputStream in = new ByteArrayInputStream(mappingBytes)) {
      return mappingToBean(in);
    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * The stream is read through the source built by SaxSources.newSecurityUnmarshalSource rather
   * than handed to JAXB directly. The result is cast to Mapping, and JAXB, parser setup and SAX
   * errors are all reported as IOException with one message.
   */
  private static Mapping mappingToBean(InputStream in) throws IOException {
    try {
      JAXBContext context = JAXBContext.newInstance(Mapping.class);
      Unmarshaller unmarshaller = context.createUnmarshaller();
      return (Mapping) unmarshaller.unmarshal(SaxSources.newSecurityUnmarshalSource(in));
    } catch (JAXBException | ParserConfigurationException | SAXException e) {
      throw Utils.fixExceptionToIOE(e, "Could not parse mapping to bean.");
    }
  }
}
