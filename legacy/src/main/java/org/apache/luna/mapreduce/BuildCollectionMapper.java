/*
 * Passes each scanned HBase row unchanged to the job output, keyed by its row key, and counts
 * written rows in UPDATED_ROWS.
 */
package org.apache.luna.mapreduce;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.mapreduce.Counter;

/**
 * Mapper job for build collection. The mapper will read all
 * rows from hbase and write each row to the job output.
 */
public class BuildCollectionMapper 
  extends TableMapper<ImmutableBytesWritable, Result> {

  private static final Log LOG = LogFactory.getLog(BuildCollectionMapper.class);

  public static enum Counters { UPDATED_ROWS };

  public void setup(Context context) {
    LOG.info("setup mapper configuration");
    Counter counter = context.getCounter(Counters.UPDATED_ROWS);
    // Resets the counter at the start of every task attempt.
    counter.setValue(0);
  }

  @Override
  public void map(ImmutableBytesWritable row, Result value, Context context)
    throws IOException {
    try {
      context.write(row, value);
      Counter counter = context.getCounter(Counters.UPDATED_ROWS);
      // The counter advances only after write returns, so rows whose write failed are not counted.
      counter.increment(1);
    } catch (Exception e) {
      // Any failure from write, including a Solr error raised by the record writer, becomes a
      // RuntimeException and fails the task attempt.
      throw new RuntimeException(e);
    }
  }  
}
