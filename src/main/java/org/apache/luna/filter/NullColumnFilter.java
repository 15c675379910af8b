/*
 * An HBase filter that records family-to-qualifier pairs, comparing keys by byte content, through
 * a chainable addColumn. As written, every cell passes filterKeyValue and the row-level hook
 * leaves the cell list unchanged.
 */
package org.apache.luna.filter;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterBase;
import org.apache.hadoop.hbase.util.Bytes;

public class NullColumnFilter extends FilterBase {
  private Map<byte[], byte[]> columnMap;

  public NullColumnFilter() {
    columnMap = new TreeMap<>(Bytes.BYTES_COMPARATOR);
  }

  /**
   * A second call with an equal family replaces the earlier qualifier; returns this so calls can
   * chain.
   */
  public NullColumnFilter addColumn(byte[] family, byte[] qualifier) {
    this.columnMap.put(family, qualifier);
    return this;
  }

  public boolean hasFilterRow() {
    return true;
  }

  public void filterRowCells(List<Cell> cells) throws IOException {
  }

  public Filter.ReturnCode filterKeyValue(Cell v) throws IOException {
    return Filter.ReturnCode.INCLUDE;
  }
}
