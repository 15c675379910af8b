/*
 * Shared constants for the Luna layer, which pairs HBase tables with Solr collections. They cover
 * ZooKeeper paths, delimiters, table-descriptor keys, Solr config file names and query defaults,
 * and are read by LunaTable, LunaResultScanner and LunaZkACLProvider.
 */
package org.apache.luna;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;

public class LunaConstants {

    public static final String SOLR_ZNODE_PARENT           = "/solr";
    /**
     * ZKUtil.joinZNode puts the slash between parent and child, so this is "/solr/configs".
     */
    public static final String SOLR_CONFSET_ZNODE          = ZKUtil.joinZNode(SOLR_ZNODE_PARENT, "configs");
    public static final String QUORUM_DELIMITER            = ",";
    public static final String ROWKEY_FIELDS_DELIMITER     = ";";
    public static final byte[] ROWKEY_FIELDS_DELIMITER_BYTES = Bytes.toBytes(ROWKEY_FIELDS_DELIMITER);
    public static final String PORT_DELIMITER              = ":";
    public static final byte[] FAMILY_DELIMITER_BYTES      = Bytes.toBytes(":");

    /**
     * Descriptor key of the older layout; LunaTable splits its value on QUORUM_DELIMITER into
     * collection names, and tables using it record no per-collection rowkey field.
     */
    public static final String OLD_VERSION_HDESC          = "SOLR_COLLECTION";
    /**
     * In the newer layout, each descriptor key is this prefix plus the collection name, for
     * example "COLLECTION:books".
     */
    public static final String COLLECTION_PREFIX          = "COLLECTION:";
    public static final String DISABLED_COLLECTION_PREFIX = "DISABLED_COLLECTION:";

    public static final int    ZK_TIMEOUT                 = 90000;
    public static final String LUNA_ZNODE_ROOT            = "/luna";
    public static final String COLLECTIONS_NODE           = "collections";
    public static final String INDEX_MAPPING_NODE         = "index_mapping";
    public static final String LUNA_COLLECTIONS_ZNODE     = ZKUtil.joinZNode(LUNA_ZNODE_ROOT, COLLECTIONS_NODE);


	public static final String CONFIG_FILE               = "solrconfig.xml";
	public static final String SCHEMA_XML_CLASS          = "ClassicIndexSchemaFactory";
	public static final String MANAGED_SCHEMA_CLASS      = "ManagedIndexSchemaFactory";
	public static final String SCHEMA_FILE               = "schema.xml";
	public static final String MANAGED_SCHEMA_FILE       = "managed-schema";
    public static final String SOLR_VERSION_5_3_1        = "5.3.1";
    public static final String MAPPING_FILE              = "mapping.xml";

    public static final int    DEFAULT_ROWS              = 100;
    public static final int    DEFAULT_START             = 0;
    /**
     * Rowkey field LunaTable falls back to when no collection has recorded its own.
     */
    public static final String OLD_VERSION_ROWKEY_FIELD  = "id";
    public static final String XML_FILE_SUFFIX           = ".xml";

    public static final String _VERSION_                 = "_version_";

    /**
     * Matches a descriptor value such as rk;{"title":"cf:title","body":"cf:body"}: a rowkey field,
     * a semicolon, then one or more quoted names, each mapped to a quoted family:qualifier pair.
     */
    public static final String DESC_PATTERN              = "\\w+\\;\\{(\"\\w+\"\\:\"\\w+\\:\\w+\"\\,)*(\"\\w+\"\\:\"\\w+\\:\\w+\")\\}";
}
