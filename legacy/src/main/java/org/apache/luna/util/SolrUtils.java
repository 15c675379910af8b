/*
 * Wraps SolrCloud administration and schema loading. getCloudSolrClient lazily builds one shared
 * CloudSolrClient from ZKUtils.getZKQuorum plus the Solr znode parent. That client is then passed
 * into the collection methods, which send Collections API create, delete and list requests and
 * turn each failure they catch into an IOException. deleteCollection calls collectionExists first,
 * so a delete costs two round trips. getSchema reads a confset's config file from ZooKeeper and
 * uses it to pick which schema file to read. It unmarshals both files with JAXB and derives
 * indexed and non-stored field name lists before returning.
 */
package org.apache.luna.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.luna.LunaConstants;
import org.apache.luna.client.Config;
import org.apache.luna.client.Field;
import org.apache.luna.client.Schema;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.impl.LBHttpSolrClient;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.response.CollectionAdminResponse;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class SolrUtils {

  private static final Logger LOG = LoggerFactory.getLogger(SolrUtils.class);

  /**
   * Guards the one-time construction of cloudSolrClient; volatile on the field makes the fully
   * built client visible to threads that skip the lock.
   */
  private static final Object CLIENT_LOCK = new Object();
  private static volatile CloudSolrClient cloudSolrClient = null;

  /**
   * Get Solr cloud server client.
   * 
   * @return Return Solr cloud server client.
   * @throws IOException
   */
  public static CloudSolrClient getCloudSolrClient(Configuration conf)
      throws IOException {
    if (null == conf) {
      throw new IOException(
          "Could not get Solr client cause no configuration specified. ");
    }

    // Double-checked locking: the unlocked check avoids contention once the client exists, and the
    // second check inside the lock stops two racing threads from each building one. Only the conf
    // of the call that builds the client shapes it; later conf values are only checked for null.
    if (null == cloudSolrClient) {
      synchronized (CLIENT_LOCK) {
        if (null == cloudSolrClient) {
          CloudSolrClient client = new CloudSolrClient(
              ZKUtils.getZKQuorum(conf) + LunaConstants.SOLR_ZNODE_PARENT, getLBHttpClient());
          // The ZooKeeper session timeout from the HBase configuration, defaulting to 30000 ms, is
          // reused for both the client timeout and the connect timeout.
          int zkTimeout = conf.getInt(HConstants.ZK_SESSION_TIMEOUT, 30000);
          client.setZkClientTimeout(zkTimeout);
          client.setZkConnectTimeout(zkTimeout);
          // Published only after both timeouts are set, so no other thread sees a half-configured
          // client.
          cloudSolrClient = client;
        }
      }
    }

    // Runs on every call, not just the first, before the shared client is handed back.
    cloudSolrClient.connect();
    LOG.info("The cloud Server has been connected.");
    return cloudSolrClient;
  }

  /**
   * Builds the load-balancing HTTP client that the cloud client sends requests through, with at
   * most 1000 pooled connections in total and 500 per host.
   */
  private static LBHttpSolrClient getLBHttpClient() {
    int maxConnections = 1000;
    int queueSize = 500;

    ModifiableSolrParams params = new ModifiableSolrParams();
    params.set(HttpClientUtil.PROP_MAX_CONNECTIONS, maxConnections);
    params.set(HttpClientUtil.PROP_MAX_CONNECTIONS_PER_HOST, queueSize);

    return new LBHttpSolrClient(new SSLHTTPClient(
        HttpClientUtil.createClient(params), params));
  }

  /**
   * Create new collection to Solr Server.
   * 
   * @param solrClient
   *          SolrClient instance.
   * @param createRequest
   *          The create collection request.
   * @throws IOException
   */
  public static void createCollection(CloudSolrClient solrClient,
      CollectionAdminRequest.Create createRequest) throws IOException {
    if (null == solrClient) {
      throw new IOException(
          "Could not create collection cause no Solr client specified.");
    }
    if (null == createRequest) {
      throw new IOException(
          "Could not create collection cause no create request specified.");
    }

    LOG.info("Start to create solr collection[{}]",
        createRequest.getCollectionName());

    CollectionAdminResponse response = null;
    // Transport, server and remote Solr errors are converted by Utils.fixExceptionToIOE, logged
    // with the collection name and rethrown, so callers handle only IOException.
    try {
      response = createRequest.process(solrClient);
    } catch (SolrServerException | IOException
        | HttpSolrClient.RemoteSolrException e) {
      IOException ie = Utils.fixExceptionToIOE(e);
      LOG.error("Could not create collection[{}].",
          createRequest.getCollectionName(), ie);
      throw ie;
    }
    // A request that reached Solr can still fail; the error messages from the response go into the
    // exception text.
    if (!response.isSuccess()) {
      LOG.error("Could not create collection[{}], cause : {}",
          createRequest.getCollectionName(), response.getErrorMessages());
      throw new IOException(
          "Could not create collection, " + response.getErrorMessages());
    }
  }

  /**
   * delete specific collection.
   * 
   * @param solrClient
   *          SolrClient instance.
   * @param collection
   *          The collection name for delete.
   * @throws IOException
   */
  public static void deleteCollection(CloudSolrClient solrClient,
      String collection) throws IOException {
    if (null == solrClient) {
      throw new IOException(
          "Could not delete collection cause no Solr client specified.");
    }
    if (StringUtils.isEmpty(collection)) {
      throw new IOException(
          "Could not delete collection cause no collection specified.");
    }

    LOG.info("Start to delete collection[{}].", collection);

    CollectionAdminResponse response = null;
    try {
      // Only an existing collection is sent a delete request.
      if (!collectionExists(solrClient, collection)) {
        LOG.warn(
            "Could not delete collection cause collection[{}] not exists.",
            collection);
        // Deleting a missing collection is not an error: it logs a warning and returns without
        // sending a delete request.
        return;
      }
      CollectionAdminRequest.Delete deleteRequest = new CollectionAdminRequest.Delete();
      deleteRequest.setCollectionName(collection);
      response = deleteRequest.process(solrClient);
    } catch (SolrServerException | IOException
        | HttpSolrClient.RemoteSolrException e) {
      IOException ie = Utils.fixExceptionToIOE(e);
      LOG.error("Could not delete collection[" + collection + "].", ie);
      throw ie;
    }
    // Same success check as in createCollection, applied to the delete response.
    if (!response.isSuccess()) {
      LOG.error("Could not delete collection[{}], cause : {}", collection,
          response.getErrorMessages());
      throw new IOException(
          "Could not delete collection, " + response.getErrorMessages());
    }
  }

  /**
   * List all collections of Solr server.
   * 
   * @param solrClient
   *          SolrClient instance.
   * @return A list of collections of Solr Server.
   * @throws IOException
   */
  @SuppressWarnings("unchecked")
  public static List<String> getCollections(CloudSolrClient solrClient)
      throws IOException {
    if (null == solrClient) {
      throw new IOException(
          "Could not list all collections cause no Solr client specified.");
    }

    // A missing "collections" key yields null from get, and that null is returned as is.
    CollectionAdminRequest.List request = new CollectionAdminRequest.List();
    CollectionAdminResponse listRes = null;
    try {
      // The LIST action returns the collection names under the "collections" key of the response;
      // the unchecked cast assumes a list of strings there.
      listRes = (CollectionAdminResponse) request.process(solrClient);
    } catch (IOException | SolrServerException
        | HttpSolrClient.RemoteSolrException e) {
      IOException ie = Utils.fixExceptionToIOE(e);
      LOG.error("Could not list all collections.", ie);
      throw ie;
    }
    return (List<String>) listRes.getResponse().get("collections");
  }

  /**
   * return if collection exists.
   * 
   * @param solrClient
   *          SolrClient instance.
   * @param collection
   *          The collection name for check if it is exists.
   * @return true if collection exists.
   * @throws IOException
   */

  @SuppressWarnings("unchecked")
  public static boolean collectionExists(CloudSolrClient solrClient,
      String collection) throws IOException {
    if (null == solrClient) {
      throw new IOException(
          "Could not check collection exists cause no Solr client specified.");
    }

    // Sends a full LIST request on each call; nothing is cached between calls.
    CollectionAdminRequest.List request = new CollectionAdminRequest.List();
    CollectionAdminResponse listRes = null;
    try {
      listRes = (CollectionAdminResponse) request.process(solrClient);
      List<String> collections = (List<String>) listRes.getResponse()
          .get("collections");
      // A null or empty list means no collections, so the answer is false without searching;
      // otherwise an exact string match decides, so "logs" does not match "logs_v2".
      if (CollectionUtils.isEmpty(collections)) {
        return false;
      }

      return collections.contains(collection);
    } catch (IOException | SolrServerException
        | HttpSolrClient.RemoteSolrException e) {
      IOException ie = Utils.fixExceptionToIOE(e);
      LOG.error("Could not check collection exists.", ie);
      throw ie;
    }
  }

  /**
   * Get Solr schema of the specified confset from Zookeeper.
   * 
   * @param watcher
   * @param lunaZkClient
   * @param confsetName
   * @return The {@link Schema} object of the confset.
   * @throws IOException
   */
  public static Schema getSchema(ZooKeeperWatcher watcher,
      SolrZkClient lunaZkClient, String confsetName) throws IOException {

    if (null == watcher) {
      throw new IOException(
          "Could not get schema from Solr cause no zookeeper watcher specified.");
    }
    if (null == lunaZkClient) {
      throw new IOException(
          "Could not get schema from Solr cause no zookeeper client specified.");
    }
    if (StringUtils.isEmpty(confsetName)) {
      throw new IOException(
          "Could not get schema from Solr cause no conf name specified.");
    }

    // The path is the confset znode under the Solr confset root, then its config file; getData
    // registers the given watcher on the node and does not retry on connection loss.
    try {
      String confsetNode = ZKUtil.joinZNode(LunaConstants.SOLR_CONFSET_ZNODE,
          confsetName);
      String solrConfigNode = ZKUtil.joinZNode(confsetNode,
          LunaConstants.CONFIG_FILE);
      byte[] configBytes = lunaZkClient.getData(solrConfigNode, watcher, null,
          false);
      Config config = configToBean(configBytes);

      // The schema file is chosen in order: a schema factory equal to the classic schema class
      // gives the schema file, and one equal to the managed class gives the managed schema file.
      // With neither, a Lucene match version equal to SOLR_VERSION_5_3_1 gives the schema file,
      // and anything else falls back to the managed schema file.
      String schemaNode = null;
      if (LunaConstants.SCHEMA_XML_CLASS
          .equals(config.getSchemaFactory())) {
        schemaNode = ZKUtil.joinZNode(confsetNode,
            LunaConstants.SCHEMA_FILE);
      } else if (LunaConstants.MANAGED_SCHEMA_CLASS
          .equals(config.getSchemaFactory())) {
        schemaNode = ZKUtil.joinZNode(confsetNode,
            LunaConstants.MANAGED_SCHEMA_FILE);
      } else if (LunaConstants.SOLR_VERSION_5_3_1
          .equals(config.getLuceneMatchVersion())) {
        schemaNode = ZKUtil.joinZNode(confsetNode,
            LunaConstants.SCHEMA_FILE);
      } else {
        schemaNode = ZKUtil.joinZNode(confsetNode,
            LunaConstants.MANAGED_SCHEMA_FILE);
      }

      byte[] schemaBytes = lunaZkClient.getData(schemaNode, watcher, null,
          false);
      Schema schema = schemaToBean(schemaBytes);
      // Unmarshalling yielded no object, which is reported as an empty schema rather than returned
      // as null.
      if (null == schema) {
        LOG.error(
            "Could not get schema from Solr cause return empty schema.");
        throw new IOException(
            "Could not get schema from Solr cause return empty schema.");
      }
      // resetSchema fills in the derived field lists on this same object before it is returned.
      return resetSchema(schema);
    } catch (IOException | KeeperException | InterruptedException e) {
      IOException ie = Utils.fixExceptionToIOE(e);
      LOG.error("Could not get schema from Solr.", ie);
      throw ie;
    }
  }

  /**
   * Get Solr schema from Zookeeper.
   * 
   * @param confsetName
   *          The corresponding confSet name of Solr Server.
   * @return The {@link Schema} object which persists in zookeeper of Solr
   *         server.
   * @throws IOException
   */
  public static Schema getSchema(Configuration conf, String confsetName)
      throws IOException {
    if (null == conf) {
      throw new IOException(
          "Could not get schema from Solr cause no configuration specified.");
    }

    // A fresh watcher rooted at "/" and a SolrZkClient on that watcher's quorum are opened for
    // this single lookup and both closed when it ends, whether it succeeds or fails.
    try (ZooKeeperWatcher watcher = new ZooKeeperWatcher(conf, "/", null);
        SolrZkClient lunaZkClient = new SolrZkClient(watcher.getQuorum(),
            LunaConstants.ZK_TIMEOUT);) {
      return getSchema(watcher, lunaZkClient, confsetName);
    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * Convert solr config bytes to bean.
   * 
   * @param buf
   *          The byte array buffer which represent solr conf.
   * @return The solr {@link Config} object.
   * @throws IOException
   */
  private static Config configToBean(byte[] buf) throws IOException {
    // Null or zero-length data read from ZooKeeper is rejected before parsing.
    if (null == buf || 0 == buf.length) {
      throw new IOException(
          "Could not parse schema.xml to bean cause no schema bytes specified.");
    }
    try (InputStream in = new ByteArrayInputStream(buf);) {
      // A new JAXB context is built on each call, and the XML is passed through
      // SaxSources.newSecurityUnmarshalSource rather than straight to the unmarshaller.
      JAXBContext jc = JAXBContext.newInstance(Config.class);
      Unmarshaller un = jc.createUnmarshaller();
      return (Config) un.unmarshal(SaxSources.newSecurityUnmarshalSource(in));
    } catch (IOException | JAXBException | ParserConfigurationException
        | SAXException e) {
      throw Utils.fixExceptionToIOE(e);
    }
  }

  /**
   * Convert schema bytes to bean.
   * 
   * @param buf
   *          The byte array buffer which represent schema.xml.
   * @return The schema {@link Schema} object.
   * @throws IOException
   */
  private static Schema schemaToBean(byte[] buf) throws IOException {
    if (null == buf || 0 == buf.length) {
      throw new IOException(
          "Could not parse schema.xml to bean cause no schema bytes specified.");
    }
    // Parses the same way as configToBean, but into a Schema.
    try (InputStream in = new ByteArrayInputStream(buf);) {
      JAXBContext jc = JAXBContext.newInstance(Schema.class);
      Unmarshaller un = jc.createUnmarshaller();
      return (Schema) un.unmarshal(SaxSources.newSecurityUnmarshalSource(in));
    } catch (IOException | JAXBException | ParserConfigurationException
        | SAXException e) {
      throw Utils.fixExceptionToIOE(e);
    }
  }

  /**
   * Derives two name lists from each field's flags and stores them on the schema it was given.
   * Example: id (indexed, stored), body (indexed, not stored) and raw (not indexed, stored) give
   * indexed [id, body] and non-stored [body].
   */
  private static Schema resetSchema(Schema schema) {
    List<String> indexedFields = new ArrayList<>();
    List<String> nonStoredFields = new ArrayList<>();
    List<Field> fields = schema.getFields();
    for (Field field : fields) {
      if (field.isIndexed()) {
        indexedFields.add(field.getName());
      }
      if (!field.isStored()) {
        nonStoredFields.add(field.getName());
      }
    }
    schema.setIndexedFields(indexedFields);
    schema.setNonStoredFields(nonStoredFields);
    return schema;
  }
}
