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
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.luna.LunaConstants;
import org.apache.luna.util.MappingUtils;
import org.apache.luna.util.SolrUtils;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convenience class that simply writes data to Solr Collection.
 */
public class LunaTableOutputFormat<KEY> extends OutputFormat<KEY, Result>
implements Configurable {


  /**
   * setConf must run before getRecordWriter, because TableRecordWriter reads the outer conf field.
   */
  private static final Logger LOG = LoggerFactory.getLogger(LunaTableOutputFormat.class);


  private Configuration conf;

  /**
  * Writes the data to a Solr collection.
  * We assume that the key is ignored but the Result instance is not.
  */
  public class TableRecordWriter extends RecordWriter<KEY, Result> {

    private CloudSolrClient client;
    private String collection;
    private String rowkey;
    private BiMap<String, String> mapping;

    /**
    * Creates the Solr client and reads the collection settings from the configuration.
    * @throws java.io.IOException
    */
    public TableRecordWriter()
    throws IOException {
      // Each writer, and so each task, owns one Solr client, which close() releases.
      this.client = SolrUtils.getCloudSolrClient(conf);
      this.collection = conf.get(BuildCollection.OUTPUT_COLLECTION);
      this.rowkey = conf.get(BuildCollection.ROWKEY_FIELD);
      // The BiMap maps "family:qualifier" columns to Solr field names, the same map that chose the
      // scanned columns.
      this.mapping = MappingUtils.getColumnIndexedFieldsMap(
        conf.get(BuildCollection.COLLECTION_MAPPING));
      String tableName = conf.get(BuildCollection.OUTPUT_TABLE);
      LOG.info("Created table instance for " + tableName);
    }

    /**
    * @throws java.io.IOException
    * @see org.apache.hadoop.mapreduce.RecordWriter#close(
    *   org.apache.hadoop.mapreduce.TaskAttemptContext)
    */
    @Override
    public void close(TaskAttemptContext context) throws IOException {
      this.client.close();
    }

    /**
    * Writes a key/value pair into the collection.
    *
    * @param key  The key.
    * @param value  The value.
    * @throws java.io.IOException When writing fails.
    * @see org.apache.hadoop.mapreduce.RecordWriter#write(java.lang.Object, java.lang.Object)
    */
    @Override
    public void write(KEY key, Result value)
    throws IOException {
      byte[] row = value.getRow();
      SolrInputDocument doc = new SolrInputDocument();
      for (Cell cell : value.rawCells()) {
        // Built as family, delimiter, qualifier to match the mapping keys. A column absent from
        // the mapping would give a null field name.
        String field = Bytes.toString(Bytes.add(
          CellUtil.cloneFamily(cell),
          LunaConstants.FAMILY_DELIMITER_BYTES,
          CellUtil.cloneQualifier(cell)));
        // A "set" modifier makes this a Solr atomic update of the single field, not a replacement
        // of the whole document.
        Map<String, Object> fieldModifier = new HashMap<>(1);
        fieldModifier.put("set", Bytes.toString(CellUtil.cloneValue(cell)));
        doc.addField(mapping.get(field), fieldModifier);
      }
      // The row key goes in as a plain value, not a modifier, and names the document the set
      // operations apply to.
      doc.addField(rowkey, Bytes.toString(row));
      UpdateRequest updateRequest = new UpdateRequest();
      updateRequest.add(doc);
      // Asks Solr to report the versions it assigns in the response.
      updateRequest.setParam("versions", "true");
      // A version of -1 requires that the document not exist yet. An existing document produces
      // the conflict handled below and is left unchanged.
      updateRequest.setParam(LunaConstants.VERSION, "-1");
      NamedList errors = null;
      String reason = null;
      try {
        NamedList<Object> response = this.client.request(updateRequest, this.collection);
        Pair<NamedList, String> pair = getErrorResponse(response);
        errors = pair.getFirst();
        reason = pair.getSecond();
      } catch (CloudSolrClient.RouteException e) {
        // a version conflict is ignored: the document is there already
        if (SolrException.ErrorCode.CONFLICT.code != e.code()) {
          throw new IOException(e);
        }
        LOG.error("ignore this error", e);
      } catch (IOException | SolrServerException e) {
        throw new IOException(e);
      }
      // After an ignored conflict, errors is still null, so write returns normally.
      if (null != errors) {
        LOG.error("Failed to add document to collection[{}].", this.collection);
        // reason can be null when the error carries neither a String msg nor a String trace.
        throw new IOException(reason);
      }
    }
  }


  /**
   * Returns errors as null when the response has no NamedList "error" entry. The trace is read
   * only when msg is absent; a non-String msg leaves reason null.
   */
  private Pair<NamedList, String> getErrorResponse(NamedList response) {
    NamedList errors = null;
    String reason = null;
    Object obj = response.get("error");
    if (obj != null && obj instanceof NamedList) {
      errors = (NamedList) obj;
      Object msg = errors.get("msg");
      if (msg != null) {
        if (msg instanceof String) {
          reason = (String) msg;
        }
      } else {
        msg = errors.get("trace");
        if (msg != null && msg instanceof String) {
          reason = (String) msg;
        }
      }
    }
    return new Pair<>(errors, reason);
  }

  /**
  * Creates a new record writer.
  *
  * @param context  The current task context.
  * @return The newly created writer instance.
  * @throws java.io.IOException When creating the writer fails.
  * @throws InterruptedException When the jobs is cancelled.
  */
  @Override
  public RecordWriter<KEY, Result> getRecordWriter(TaskAttemptContext context)
  throws IOException, InterruptedException {
    return new TableRecordWriter();
  }

  /**
  * Checks nothing since the output is already on Solr.
  *
  * @see org.apache.hadoop.mapreduce.OutputFormat#checkOutputSpecs(
  *   org.apache.hadoop.mapreduce.JobContext)
  */
  @Override
  public void checkOutputSpecs(JobContext context) throws IOException, InterruptedException {
    // nothing to do - always assumed to exist
  }

  @Override
  public OutputCommitter getOutputCommitter(TaskAttemptContext context)
  throws IOException, InterruptedException {
    // Each document is sent to Solr in write, so nothing is staged for the commit step.
    return new TableOutputCommitter();
  }

  /**
  * {@inheritDoc}
  */
  @Override
  public Configuration getConf() {
    return conf;
  }

  /**
  * {@inheritDoc}
  */
  @Override
  public void setConf(Configuration otherConf) {
    // Fails at configuration time, before any writer exists, when the table name is missing or
    // empty.
    this.conf = HBaseConfiguration.create(otherConf);
    String tableName = this.conf.get(BuildCollection.OUTPUT_TABLE);
    if (tableName == null || tableName.length() <= 0) {
      throw new IllegalArgumentException("Must specify table name");
    }
  }
}
