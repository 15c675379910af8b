package org.apache.luna.mapreduce;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapper that runs the build collection tool.
 *
 */
public class BuildCollectionMapper
    extends TableMapper<ImmutableBytesWritable, Result> {
  private static final Logger LOG = LoggerFactory.getLogger(BuildCollectionMapper.class);

  /** Counter enumeration to count the actual rows. */
  public static enum Counters { UPDATED_ROWS}

  /**
  * Resets the updated rows counter.
  * @param context  The current context.
  */
  @Override
  public void setup(Context context) {
    LOG.info("setup mapper configuration");
    // Starts this mapper's count at zero before any row is passed on.
    context.getCounter(Counters.UPDATED_ROWS).setValue(0);
  }

  /**
  * Passes the row on unchanged and counts it.
  * @param row  The current table row key.
  * @param value  The columns.
  * @param context  The current context.
  * @throws java.io.IOException When writing the row fails or is interrupted.
  */
  @Override
  public void map(ImmutableBytesWritable row, Result value,
    Context context)
  throws IOException {
    try {
      context.write(row, value);
      // Counted only after the write returns, so a row whose write throws is never included.
      context.getCounter(Counters.UPDATED_ROWS).increment(1);
    } catch (IOException | InterruptedException e) {
      // The overridden map signature allows only IOException, so an InterruptedException is
      // carried as the cause.
      throw new IOException(e);
    }
  }
}
