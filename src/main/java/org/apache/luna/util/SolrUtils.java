/*
 * Keeps one shared CloudSolrClient built from the HBase ZooKeeper quorum, uses it for Solr
 * Collections API create, delete and list requests, and loads a configset's config and schema XML
 * from ZooKeeper into Config and Schema beans. Checked exceptions from Solr, ZooKeeper and JAXB
 * are passed through Utils.fixExceptionToIOE so callers see IOException, mostly after an error
 * log. Schema loading reads the config file first because its schema factory and Lucene match
 * version decide which schema file to read. The parsed schema then gets its indexed and non-stored
 * field name lists filled in by resetSchema.
 */
package org.apache.luna.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.luna.LunaConstants;
import org.apache.luna.client.Config;
import org.apache.luna.client.Field;
import org.apache.luna.client.Schema;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.impl.ZkClientClusterStateProvider;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.response.CollectionAdminResponse;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class SolrUtils {

    private static final Logger LOG = LoggerFactory.getLogger(SolrUtils.class);

    /**
     * Guards building of the shared client so concurrent callers create at most one replacement.
     */
    private static final Object CLIENT_LOCK = new Object();

    /**
     * volatile so a client published inside the lock is fully visible to threads that read it
     * outside the lock.
     */
    private static volatile CloudSolrClient cloudSolrClient = null;

    /**
     * Returns the shared client, building a new one when none exists or the current one is closed,
     * and calls connect on it every time.
     */
    public static CloudSolrClient getCloudSolrClient(Configuration conf) throws IOException {
        if (null == conf) {
            throw new IOException("Could not get Solr client cause no configuration specified. ");
        }

        if (isClosed(cloudSolrClient)) {
            synchronized (CLIENT_LOCK) {
                // Checked again inside the lock because another thread may have built the client
                // while this one waited.
                if (isClosed(cloudSolrClient)) {
                    // The client finds Solr through the host:port list from getZKQuorumList,
                    // chrooted at LunaConstants.SOLR_ZNODE_PARENT.
                    CloudSolrClient client = new CloudSolrClient.Builder(ZKUtils.getZKQuorumList(conf), Optional.of(LunaConstants.SOLR_ZNODE_PARENT))
                            .build();
                    // The HBase ZooKeeper session timeout, or
                    // LunaConstants.ZK_DEFAULT_SESSION_TIMEOUT when unset, serves as both the
                    // ZooKeeper client timeout and the connect timeout.
                    int zkTimeout = conf.getInt("zookeeper.session.timeout", LunaConstants.ZK_DEFAULT_SESSION_TIMEOUT);
                    client.setZkClientTimeout(zkTimeout);
                    client.setZkConnectTimeout(zkTimeout);
                    // Assigned only after both timeouts are set, so no thread reads a
                    // half-configured client.
                    cloudSolrClient = client;
                }
            }
        }

        cloudSolrClient.connect();
        LOG.info("The cloud Server has been connected.");
        return cloudSolrClient;
    }

    /**
     * A client counts as closed when null or when its cluster state provider says it is closed;
     * the cast relies on the client having been built from ZooKeeper hosts.
     */
    private static boolean isClosed(CloudSolrClient client) {
        return null == client || ((ZkClientClusterStateProvider) client.getClusterStateProvider()).isClosed();
    }

    /**
     * Sends the prepared create request; failure can arrive as an exception or as an unsuccessful
     * response.
     */
    public static void createCollection(CloudSolrClient solrClient, CollectionAdminRequest.Create createRequest)
            throws IOException {
        if (null == solrClient) {
            throw new IOException("Could not create collection cause no Solr client specified.");
        }

        if (null == createRequest) {
            throw new IOException("Could not create collection cause no create request specified.");
        }

        LOG.info("Start to create solr collection[{}]", Utils.getCollectionName(createRequest));

        CollectionAdminResponse response = null;
        try {

            response = createRequest.process(solrClient);
        } catch (SolrServerException | IOException | HttpSolrClient.RemoteSolrException e) {
            IOException ie = Utils.fixExceptionToIOE(e);
            LOG.error("Could not create collection[{}].", Utils.getCollectionName(createRequest), ie);
            throw ie;
        }

        // A request can return normally and still report failure; its error messages are then
        // logged and put into the thrown IOException.
        if (!response.isSuccess()) {
            LOG.error("Could not create collection[{}], cause : {}", Utils.getCollectionName(createRequest),
                    response.getErrorMessages());
            throw new IOException("Could not create collection, " + response.getErrorMessages());
        }
    }

    /**
     * Deletes the named collection; a collection that does not exist only logs a warning and
     * returns normally.
     */
    public static void deleteCollection(CloudSolrClient solrClient, String collection) throws IOException {
        if (null == solrClient) {
            throw new IOException("Could not delete collection cause no Solr client specified.");
        }

        if (StringUtils.isEmpty(collection)) {
            throw new IOException("Could not delete collection cause no collection specified.");
        }
        LOG.info("Start to delete collection[{}].", collection);
        CollectionAdminResponse response = null;
        try {
            // The existence check costs an extra LIST request but lets an absent collection be
            // skipped without a delete request.
            if (!collectionExists(solrClient, collection)) {
                LOG.warn("Could not delete collection cause collection[{}] not exists.", collection);
                return;
            }

            CollectionAdminRequest<CollectionAdminResponse> deleteRequest = CollectionAdminRequest.deleteCollection(collection);
            response = deleteRequest.process(solrClient);
        } catch (SolrServerException | IOException e) {
            IOException ie = Utils.fixExceptionToIOE(e);
            LOG.error("Could not delete collection[" + collection + "].", ie);
            throw ie;
        }

        // As with creation, a returned response may still carry errors, which become an
        // IOException.
        if (!response.isSuccess()) {
            LOG.error("Could not delete collection[{}], cause : {}", collection, response.getErrorMessages());
            throw new IOException("Could not delete collection, " + response.getErrorMessages());
        }
    }

    /**
     * Sends a LIST request and returns the names found under the "collections" key of the raw
     * response.
     */
    public static List<String> getCollections(CloudSolrClient solrClient) throws IOException {
        if (null == solrClient) {
            throw new IOException("Could not list all collections cause no Solr client specified.");
        }

        CollectionAdminRequest.List list = new CollectionAdminRequest.List();
        CollectionAdminResponse listRes = null;
        try {
            listRes = list.process(solrClient);
        } catch (IOException | SolrServerException e) {
            IOException ie = Utils.fixExceptionToIOE(e);
            LOG.error("Could not list all collections.", ie);
            throw ie;
        }

        Object obj = listRes.getResponse().get("collections");
        // The cast assumes the list holds collection names as strings; a value that is not a List
        // raises an IOException naming its class.
        if (obj instanceof List) {
            return (List<String>) obj;
        } else {
            throw new IOException("the result class is " + obj.getClass() + ", it should be List<String>");
        }
    }

    /**
     * Returns false when the response has no list or an empty one; otherwise an exact,
     * case-sensitive name match decides.
     */
    public static boolean collectionExists(CloudSolrClient solrClient, String collection) throws IOException {
        if (null == solrClient) {
            throw new IOException("Could not check collection exists cause no Solr client specified.");
        }

        CollectionAdminRequest.List list = new CollectionAdminRequest.List();
        CollectionAdminResponse listRes = null;
        try {
            listRes = list.process(solrClient);
            Object obj = listRes.getResponse().get("collections");
            if (!(obj instanceof List)) {
                return false;
            }
            List<String> collections = (List<String>) obj;
            if (CollectionUtils.isEmpty(collections)) {
                return false;
            }

            return collections.contains(collection);
        } catch (IOException | SolrServerException e) {
            IOException ie = Utils.fixExceptionToIOE(e);
            LOG.error("Could not check collection exists.", ie);
            throw ie;
        }
    }

    /**
     * Reads the configset's config node, picks the schema node from it, parses that schema and
     * fills its derived lists; the watcher is passed to both reads.
     */
    public static Schema getSchema(ZKWatcher watcher, SolrZkClient lunaZkClient, String confsetName) throws IOException {
        if (null == watcher) {
            throw new IOException("Could not get schema from Solr cause no zookeeper watcher specified.");
        }

        if (null == lunaZkClient) {
            throw new IOException("Could not get schema from Solr cause no zookeeper client specified.");
        }

        if (StringUtils.isEmpty(confsetName)) {
            throw new IOException("Could not get schema from Solr cause no conf name specified.");
        }

        try {
            String confsetNode = ZNodePaths.joinZNode(LunaConstants.SOLR_CONFSET_ZNODE, confsetName);
            String solrConfigNode = ZNodePaths.joinZNode(confsetNode, LunaConstants.CONFIG_FILE);

            byte[] configBytes = lunaZkClient.getData(solrConfigNode, watcher, null, false);
            Config config = configToBean(configBytes);

            String schemaNode = null;
            // Order matters: a schema factory equal to SCHEMA_XML_CLASS or MANAGED_SCHEMA_CLASS
            // decides first; only for any other factory does a luceneMatchVersion equal to
            // SOLR_VERSION_5_3_1 pick SCHEMA_FILE, and everything else falls back to
            // MANAGED_SCHEMA_FILE.
            if (LunaConstants.SCHEMA_XML_CLASS.equals(config.getSchemaFactory())) {
                schemaNode = ZNodePaths.joinZNode(confsetNode, LunaConstants.SCHEMA_FILE);
            } else if (LunaConstants.MANAGED_SCHEMA_CLASS.equals(config.getSchemaFactory())) {
                schemaNode = ZNodePaths.joinZNode(confsetNode, LunaConstants.MANAGED_SCHEMA_FILE);
            } else if (LunaConstants.SOLR_VERSION_5_3_1.equals(config.getLuceneMatchVersion())) {
                schemaNode = ZNodePaths.joinZNode(confsetNode, LunaConstants.SCHEMA_FILE);
            } else {
                schemaNode = ZNodePaths.joinZNode(confsetNode, LunaConstants.MANAGED_SCHEMA_FILE);
            }

            byte[] schemaBytes = lunaZkClient.getData(schemaNode, watcher, null, false);

            Schema schema = schemaToBean(schemaBytes);
            if (null == schema) {
                LOG.error("Could not get schema from Solr cause return empty schema.");
                throw new IOException("Could not get schema from Solr cause return empty schema.");
            }

            // Returns the same Schema object after resetSchema has set its derived field lists.
            return resetSchema(schema);
        } catch (IOException | KeeperException | InterruptedException e) {
            IOException ie = Utils.fixExceptionToIOE(e);
            LOG.error("Could not get schema from Solr.", ie);
            throw ie;
        }
    }

    /**
     * Opens a ZKWatcher at "/" and a SolrZkClient on the watcher's quorum just for this read; the
     * client closes first, then the watcher, once the schema is returned.
     */
    public static Schema getSchema(Configuration conf, String confsetName) throws IOException {
        if (null == conf) {
            throw new IOException("Could not get schema from Solr cause no configuration specified.");
        }

        try (ZKWatcher watcher = new ZKWatcher(conf, "/", null)) {
            try (SolrZkClient lunaZkClient = new SolrZkClient(watcher.getQuorum(), LunaConstants.ZK_TIMEOUT)) {
                return getSchema(watcher, lunaZkClient, confsetName);
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Unmarshals config XML bytes into a Config bean with a new JAXBContext on each call; null or
     * empty bytes fail before any parsing.
     */
    private static Config configToBean(byte[] buf) throws IOException {
        if (null == buf || 0 == buf.length) {
            throw new IOException("Could not parse schema.xml to bean cause no schema bytes specified.");
        }

        try (InputStream in = new ByteArrayInputStream(buf)) {
            JAXBContext jc = JAXBContext.newInstance(Config.class);
            Unmarshaller un = jc.createUnmarshaller();

            // The bytes go through SaxSources.newSecurityUnmarshalSource instead of straight to
            // the unmarshaller.
            Object result = un.unmarshal(SaxSources.newSecurityUnmarshalSource(in));
            // The root element must map to Config; any other result is reported with its class
            // name.
            if (!(result instanceof Config)) {
                throw new IOException("the class of Config is " + result.getClass() + ", it should be Config class.");
            }

            return (Config) result;
        } catch (IOException | JAXBException | ParserConfigurationException | SAXException e) {
            throw Utils.fixExceptionToIOE(e);
        }
    }

    /**
     * Same steps as configToBean, except the root element must map to Schema.
     */
    private static Schema schemaToBean(byte[] buf) throws IOException {
        if (null == buf || 0 == buf.length) {
            throw new IOException("Could not parse schema.xml to bean cause no schema bytes specified.");
        }

        try (InputStream in = new ByteArrayInputStream(buf)) {
            JAXBContext jc = JAXBContext.newInstance(Schema.class);
            Unmarshaller un = jc.createUnmarshaller();

            Object result = un.unmarshal(SaxSources.newSecurityUnmarshalSource(in));
            if (!(result instanceof Schema)) {
                throw new IOException("the class of Schema is " + result.getClass() + ", it should be Schema class.");
            }

            return (Schema) result;
        } catch (IOException | JAXBException | ParserConfigurationException | SAXException e) {
            throw Utils.fixExceptionToIOE(e);
        }
    }

    /**
     * Builds two lists from the field definitions: names of indexed fields and names of fields
     * that are not stored. One field can land in both: id (indexed, stored) and body (indexed, not
     * stored) give indexedFields [id, body] and nonStoredFields [body].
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
