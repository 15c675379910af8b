/*
 * Turns each HBase Result from the map phase into a Solr atomic-update document and sends it to
 * the collection named in the job configuration. Hadoop calls setConf first, which copies the
 * configuration and rejects a missing table name. getRecordWriter then builds one
 * TableRecordWriter per task; it reads the collection, rowkey field and column mapping from that
 * copy, and it opens a CloudSolrClient that close releases. write sends one update request per row
 * and buffers nothing, and checkOutputSpecs performs no checks.
 */
package org.apache.luna.mapreduce;

import com.google.common.collect.BiMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.mapreduce.TableOutputCommitter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.luna.LunaConstants;
import org.apache.luna.util.MappingUtils;
import org.apache.luna.util.SolrUtils;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convert Map/Reduce output and write it to a Solr collection.
 */
public class LunaTableOutputFormat<KEY>
extends OutputFormat<KEY, Result> implements Configurable {

  private static final Logger LOG = LoggerFactory.getLogger(LunaTableOutputFormat.class);

  /** Configuration option. */
  private Configuration conf;

  /**
   * Non-static, so it reads the outer conf; it works only once setConf has run.
   */
  public class TableRecordWriter extends RecordWriter<KEY, Result> {

    private CloudSolrClient client;

    private String collection;

    private String rowkey;

    private BiMap<String, String> mapping;

    public TableRecordWriter() throws IOException  {
      this.client = SolrUtils.getCloudSolrClient(conf);
      this.collection = conf.get(BuildCollection.OUTPUT_COLLECTION);
      this.rowkey = conf.get(BuildCollection.ROWKEY_FIELD);
      this.mapping = MappingUtils.getColumnIndexedFieldsMap(conf.get(BuildCollection.COLLECTION_MAPPING));
      String tableName = conf.get(BuildCollection.OUTPUT_TABLE);
      LOG.info("Created table instance for " + tableName);
    }

    public void close(TaskAttemptContext context) throws IOException {
      this.client.close();
    }

    @Override
    public void write(KEY key, Result value) throws IOException {
      byte[] row = value.getRow();
      SolrInputDocument doc = new SolrInputDocument();
      for (Cell cell : value.rawCells()) {
        // The lookup key is family, FAMILY_DELIMITER_BYTES and qualifier joined, and it must take
        // the same form as the keys in the parsed mapping.
        String field = Bytes.toString(Bytes.add(CellUtil.cloneFamily(cell), LunaConstants.FAMILY_DELIMITER_BYTES, CellUtil.cloneQualifier(cell)));
	Map<String, Object> fieldModifier = new HashMap<>(1);
        // The "set" modifier makes this an atomic update that replaces only the mapped fields; the
        // cell bytes are decoded as UTF-8 by Bytes.toString.
        fieldModifier.put("set", Bytes.toString(CellUtil.cloneValue(cell)));
        doc.addField(mapping.get(field), fieldModifier);
      } 
      // The row key is added as a plain value rather than a modifier, so it identifies the
      // document being updated.
      doc.addField(rowkey, Bytes.toString(row));

      UpdateRequest updateRequest = new UpdateRequest();
      updateRequest.add(doc);

      updateRequest.setParam("versions", "true");
      // versions=true and the -1 value under LunaConstants._VERSION_ are sent as request
      // parameters; a CONFLICT answer from Solr is tolerated in the catch below.
      updateRequest.setParam(LunaConstants._VERSION_, "-1");
	
      NamedList<Object> respone = null;
      NamedList errors = null;
      String reason = null;
      try {
	respone = this.client.request(updateRequest, this.collection);
	// The response's error entry yields its msg, or its trace if msg is absent; reason stays null
	// when both are missing.
	errors  = (NamedList) respone.get("error");
	if (null != errors) {
	  reason = (String) errors.get("msg");
	  if (null == reason) {
	    reason = (String) errors.get("trace");
	  }
        } 
      } catch (CloudSolrClient.RouteException e) {
        // a version conflict is ignored: the document is there already
        if (SolrException.ErrorCode.CONFLICT.code != e.code()) {
          // Any route error other than CONFLICT fails the task.
          throw new RuntimeException(e);
        }
      } catch (Throwable e) { 
	// Every other Throwable is rethrown unchecked, so failures never surface as the declared
	// IOException.
	throw new RuntimeException(e);
      }

      // errors is set only when Solr answered normally with an error entry; the reason thrown may
      // be null.
      if (null != errors) {
	LOG.error("Failed to add document to collection[{}].", collection);
	throw new RuntimeException(reason);
      } 
    }
  }

  @Override 
  public RecordWriter<KEY, Result> getRecordWriter(TaskAttemptContext context)
    throws IOException, InterruptedException {
    return new TableRecordWriter(); 
  }

  @Override
  public void checkOutputSpecs(JobContext context) throws IOException, InterruptedException { 
	              
  }

  public OutputCommitter getOutputCommitter(TaskAttemptContext context)
    throws IOException, InterruptedException {
	// Each document is already sent inside write, so no output is left staged for this committer.
	return new TableOutputCommitter(); 
  }

  public Configuration getConf() { 
    return conf;
  }

  @Override
  public void setConf(Configuration otherConf) {
    // Wraps the given settings in a new HBase configuration, adding HBase defaults without
    // modifying the caller's object.
    this.conf = HBaseConfiguration.create(otherConf);
    String tableName = this.conf.get(BuildCollection.OUTPUT_TABLE);
    if (tableName == null || tableName.length() <= 0) {
      throw new IllegalArgumentException("Must specify table name");
    }
  }
}
