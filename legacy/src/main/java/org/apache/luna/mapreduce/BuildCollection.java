/*
 * Rebuilds the documents of a disabled Solr collection from an HBase table with a map-only
 * MapReduce job, then re-enables the collection when the job succeeds. main strips generic Hadoop
 * options, requires exactly a table and a collection name, and calls createSubmittableJob. That
 * method reads the collection's metadata from the table descriptor, stores the rowkey field and
 * column mapping under the keys below, and narrows the scan to the mapped columns. Rows then flow
 * through BuildCollectionMapper into LunaTableOutputFormat, which reads those keys back in each
 * task, so they must be set before Job.getInstance copies the Configuration.
 */
package org.apache.luna.mapreduce;

import com.google.common.collect.BiMap;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.http.client.AuthCache;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.luna.LunaConstants;
import org.apache.luna.client.LunaAdmin;
import org.apache.luna.util.MappingUtils;
import org.apache.luna.util.ZKUtils;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.security.auth.token.SolrTokenUtil;
import org.apache.solr.common.StringUtils;
import org.noggit.JSONWriter;

/**
 * A tool for rebuild collection data from HBase table.
 * You must disable the collection first. Then use this
 * tool to rebuild data using MapReduce.
 * 
 * Usage : hbase org.apache.luna.mapreduce.BuildCollection 
 *        <table name> <collection name>
 */
public class BuildCollection {

  private static final Log LOG = LogFactory.getLog(BuildCollection.class);

  /**
   * Read by initScan; when unset, DEFAULT_SCAN_CACHING rows are fetched per scanner RPC.
   */
  public static final String SCAN_CACHING_CONF_KEY = "scan.caching";

  /**
   * Holds the table name; LunaTableOutputFormat.setConf rejects a configuration where it is null
   * or empty.
   */
  public final static String OUTPUT_TABLE = "hbase.mapred.outputtable";
          
  public final static String OUTPUT_COLLECTION = "hbase.mapred.collection";
            
  /**
   * Solr field that receives each row key, decoded as a string.
   */
  public final static String ROWKEY_FIELD = "hbase.mapred.rowkeyfield";
            
  /**
   * Raw mapping text, parsed again in every task by MappingUtils.getColumnIndexedFieldsMap.
   */
  public final static String COLLECTION_MAPPING = "hbase.mapred.mapping";

  private final static int ARGS_SIZE = 2;

  private final static int DEFAULT_SCAN_CACHING = 500;

  /**
   * Only prints the usage text; it neither exits nor throws, so each caller decides what follows.
   */
  private static void usage(String message) throws IOException {
    LOG.error("Failed to submit the build collection job.");
    System.err.println("Error message : " + message);
    System.err.println("------------------------------------- Usage -----------------------------------------");
    System.err.println("-- hbase org.apache.luna.mapreduce.BuildCollection <table name> <collection name>  --");
    System.err.println("-------------------------------------------------------------------------------------");
  }

  /**
   * args[0] is the table and args[1] the collection; nothing here checks the length, so callers
   * must pass both. The table name also serves as the job name and the input table.
   */
  public static Job createSubmittableJob(Configuration conf, String[] args) 
    throws IOException, ClassNotFoundException, InterruptedException {
    String tableName = args[0];
    conf.set(OUTPUT_TABLE, tableName);
    Scan scan = initScan(conf);
    // Must run before Job.getInstance and initTableMapperJob, so that the mapping keys reach the
    // job configuration and the scan already has its columns restricted when it is stored for the
    // tasks.
    setCollectionMappingConf(conf, tableName, args[1], scan);

    Job job = Job.getInstance(conf, tableName); 
    job.setJarByClass(BuildCollection.class);
    job.setMapperClass(BuildCollectionMapper.class);
    TableMapReduceUtil.initTableMapperJob(
      tableName, scan, BuildCollectionMapper.class, 
      ImmutableBytesWritable.class, Put.class, job);

    SolrTokenUtil.initCredentials(job, ZKUtils.getZKQuorum(conf));
    // Sets up HBase table output settings; the output format it installs is replaced on the next
    // line, so rows go to Solr rather than back into HBase.
    TableMapReduceUtil.initTableReducerJob(tableName, null, job);
    job.setOutputFormatClass(LunaTableOutputFormat.class);
    // With zero reducers, map output goes straight to LunaTableOutputFormat.
    job.setNumReduceTasks(0);
    TableMapReduceUtil.addDependencyJars(job);
    // Ships the jars holding the JSON, multipart HTTP, HTTP auth and SolrJ classes that tasks need
    // at runtime.
    TableMapReduceUtil.addDependencyJars(job.getConfiguration(),
      JSONWriter.class, ContentBody.class, AuthCache.class, CloudSolrClient.class);
    return job;
  }

  /**
   * Initial scan condition.
   * 
   * @param conf hbase configuration
   * @return specified scan, include scan caching
   */
  private static Scan initScan(Configuration conf) {
    // For example, passing -Dscan.caching=1000, which GenericOptionsParser puts into conf,
    // replaces the default of 500.
    int caching = conf.getInt(SCAN_CACHING_CONF_KEY, DEFAULT_SCAN_CACHING);
    Scan scan = new Scan();
    scan.setSmall(true);
    // Only the newest version of each cell is read, and block caching is off so that a one-pass
    // read of the whole table does not fill the region server cache.
    scan.setMaxVersions(1);
    scan.setCacheBlocks(false);
    scan.setCaching(caching);
    return scan;
  }

  private static void setCollectionMappingConf(Configuration conf, String tableName,
                                               String collection, Scan scan) throws IOException {
    // try-with-resources closes both the Table and the Connection even when a metadata check below
    // throws.
    try (Connection connection = ConnectionFactory.createConnection(conf)) {
      try (Table table = connection.getTable(TableName.valueOf(tableName))) {
        HTableDescriptor desc = table.getTableDescriptor();
        // check collection 
        conf.set(OUTPUT_COLLECTION, collection);
        // The descriptor entry is keyed by DISABLED_COLLECTION_PREFIX plus the collection name. A
        // missing or empty value stops the job, and a value not matching DESC_PATTERN is reported
        // as broken metadata.
        String descValue = desc.getValue(getDisabledCollectionDesc(collection));
        if (StringUtils.isEmpty(descValue)) {
          throw new IOException("This tool can only build the data of disabled collection.");
        } else if (!Pattern.matches(LunaConstants.DESC_PATTERN, descValue)) {
          throw new IOException("Collection mapping meta data on table has been broken, [" + descValue + "]");
        }
        // set rowkey field and column field mapping
        String[] rowkeyAndMapping = descValue.split(LunaConstants.ROWKEY_FIELDS_DELIMITER);
        // Element 0 is the rowkey field and element 1 the column mapping; the code relies on the
        // DESC_PATTERN check above for both elements to exist.
        conf.set(ROWKEY_FIELD, rowkeyAndMapping[0]);
        conf.set(COLLECTION_MAPPING, rowkeyAndMapping[1]);
        BiMap<String, String> mapping = MappingUtils.getColumnIndexedFieldsMap(rowkeyAndMapping[1]);
        // Each mapping key is split on ":" into family and qualifier. Only these columns are added
        // to the scan, so unmapped columns are never read.
        for (String column : mapping.keySet()) {
          String[] columnArray = column.split(":");
          scan.addColumn(Bytes.toBytes(columnArray[0]), Bytes.toBytes(columnArray[1]));
        }
      }
    } 
  }

  private static String getDisabledCollectionDesc(String collection) {
    return LunaConstants.DISABLED_COLLECTION_PREFIX + collection;
  }
	                                      
  public static void main(String[] args) throws IOException, ClassNotFoundException, InterruptedException {
    Configuration conf = HBaseConfiguration.create();
    String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    // GenericOptionsParser has already removed -D and other generic options, so only positional
    // arguments are counted here.
    if (ARGS_SIZE != otherArgs.length) { 
      usage("Must specified table name and collection name.");
      throw new IOException("Must specified table name and collection name.");
    }

    try {
      Job job = createSubmittableJob(conf, otherArgs);
      // Blocks and prints progress; false means the job failed, and control falls through to
      // exit(1).
      boolean complete = job.waitForCompletion(true);
      if (complete) {
        // The collection is re-enabled only after a successful rebuild; an IOException from
        // enableCollection lands in the catch below and ends with exit status 1.
        try (LunaAdmin admin = new LunaAdmin(conf)) {
	  admin.enableCollection(otherArgs[0], otherArgs[1]); // table name and collection name
        }      
        System.exit(0);
      }    
    } catch (IOException | ClassNotFoundException | InterruptedException e) { 
      // Every caught failure is only printed; the process then reaches exit(1).
      usage(e.getLocalizedMessage());
    }

    System.exit(1);
  }
}
