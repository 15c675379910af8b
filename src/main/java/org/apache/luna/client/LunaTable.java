/*
 * Extends the HBase table wrapper so a scan can be answered through a Solr collection. When the
 * scan's filter is a FullTextFilter, or a FilterList holding one, the full-text query goes to Solr
 * and LunaResultScanner reads the rows it names from HBase; other scans go to the plain HBase
 * scanner. The constructor reads the table's collections and their rowkey fields from the table
 * descriptor, and resetCollection picks up ones added since. resetQuery turns the filter's query
 * into a cursor-paged Solr query limited to the scan's row range.
 */
package org.apache.luna.client;

import static org.apache.luna.LunaConstants.COLLECTION_PREFIX;
import static org.apache.luna.LunaConstants.DEFAULT_ROWS;
import static org.apache.luna.LunaConstants.DESC_PATTERN;
import static org.apache.luna.LunaConstants.OLD_VERSION_HDESC;
import static org.apache.luna.LunaConstants.OLD_VERSION_ROWKEY_FIELD;
import static org.apache.luna.LunaConstants.QUORUM_DELIMITER;
import static org.apache.luna.LunaConstants.ROWKEY_FIELDS_DELIMITER;
import static org.apache.luna.LunaConstants.VERSION;
import static org.apache.solr.client.solrj.util.ClientUtils.escapeQueryChars;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.FilterList.Operator;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.luna.filter.FullTextFilter;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrQuery.ORDER;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.params.CursorMarkParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LunaTable extends org.apache.hadoop.hbase.client.LunaTable {

  private static final Logger LOG = LoggerFactory.getLogger(LunaTable.class);

  private CloudSolrClient solrClient;
  /**
   * Collection names and their rowkey field names, kept at matching positions; the older
   * descriptor layout fills only collections and leaves rowkeys empty.
   */
  private List<String> collections = new ArrayList<>();
  private List<String> rowkeys = new ArrayList<>();
  @SuppressWarnings("unused")
  private ExecutorService pool;

  protected LunaTable(Connection connection, TableName tableName, CloudSolrClient solrClient,
          ZKWatcher watcher, SolrZkClient lunaZkClient) throws IOException {
    super(tableName, connection);
    LOG.info("Try to get luna table[{}].", tableName.getNameAsString());
    this.solrClient = solrClient;
    // Two descriptor layouts are read: one value listing collection names separated by commas, or
    // one key per collection that carries its rowkey field and mapping.
    TableDescriptor desc = super.getTableDescriptor();
    String oldVersionDesc = desc.getValue(OLD_VERSION_HDESC);
    if (!StringUtils.isEmpty(oldVersionDesc)) {
      collections.addAll(Arrays.asList(oldVersionDesc.split(QUORUM_DELIMITER)));
    } else {
      Map<Bytes, Bytes> descValues = desc.getValues();
      Set<Entry<Bytes, Bytes>> descValueSet = descValues.entrySet();
      if (null == descValueSet) {
        throw new IOException("Descriptor of table is null.");
      }
      for (Entry<Bytes, Bytes> entry : descValueSet) {
        String descKey = Bytes.toString(entry.getKey().get());
        if (descKey.startsWith(COLLECTION_PREFIX)) {
          String descValue = Bytes.toString(entry.getValue().get());
          // A value that does not match the expected pattern stops construction rather than
          // leaving the collection half-known.
          if (!Pattern.matches(DESC_PATTERN, descValue)) {
            throw new IOException("Mapping meta data in descriptor has been broken, [" + descValue
                    + "]");
          }
          collections.add(descKey.substring(COLLECTION_PREFIX.length()));
          // The rowkey field is the text before the first semicolon; for
          // rowkey;{"title":"cf:title"} that is rowkey.
          String[] rowkeyAndMapping = descValue.split(ROWKEY_FIELDS_DELIMITER);
          rowkeys.add(rowkeyAndMapping[0]);
        }
      }
    }
    // A table without collections still serves ordinary HBase scans, so this only warns.
    if (CollectionUtils.isEmpty(collections)) {
      LOG.warn("Table[{}] contains no collections.", tableName.getNameAsString());
    }
  }


  @Override
  public ResultScanner getScanner(Scan scan) throws IOException {
    if (null == scan) {
      throw new IOException("Could not get scanner cause Scan is null.");
    }
    Filter scanFilter = scan.getFilter();
    if (scanFilter instanceof FullTextFilter) {
      // The full-text filter is taken off the scan because Solr applies it; the scan, now without
      // it, still supplies the columns and any remaining filter for the HBase reads.
      scan.setFilter(null);
      FullTextFilter fullTextFilter = (FullTextFilter) scanFilter;
      Pair<String, String> collectionRowkeyPair = resetCollection(fullTextFilter);
      SolrQuery solrQuery =
              resetQuery(fullTextFilter.getQuery(), scan, collectionRowkeyPair.getSecond());
      return new LunaResultScanner(this, scan, solrClient, solrQuery, collectionRowkeyPair);
    } else if (scanFilter instanceof FilterList) {
      FilterList list = (FilterList) scanFilter;
      Operator operator = list.getOperator();
      List<Filter> filters = list.getFilters();
      boolean hasFullText = false;
      SolrQuery solrQuery = null;
      Pair<String, String> collectionRowkeyPair = null;
      // Only the first FullTextFilter in the list is used; the break right after removing it stops
      // iteration over the changed list.
      for (Filter filter : filters) {
        if (filter instanceof FullTextFilter) {
          hasFullText = true;
          collectionRowkeyPair = this.resetCollection((FullTextFilter) filter);
          solrQuery =
                  resetQuery(((FullTextFilter) filter).getQuery(), scan,
                          collectionRowkeyPair.getSecond());
          filters.remove(filter);
          break;
        }
      }
      if (hasFullText) {
        // The remaining filters keep the list's operator and are evaluated on each HBase read.
        scan.setFilter(new FilterList(operator, filters));
        return new LunaResultScanner(this, scan, solrClient, solrQuery, collectionRowkeyPair);
      } else {
        // Without a full-text filter the scan is a normal HBase scan.
        return super.getScanner(scan);
      }
    } else {
      return super.getScanner(scan);
    }
  }

  /**
   * Changes the given query in place and returns it, filling in what cursor paging needs: a row
   * count, a start cursor, no start offset and a sort. Solr cursors reject a start offset and need
   * a sort, so the rowkey field becomes the ascending sort when none is set.
   */
  protected SolrQuery resetQuery(SolrQuery query, Scan scan, String rowkeyField)
          throws IOException {
    if (null == query.getQuery()) {
      LOG.error("Could not reset solr query cause Query is null.");
      throw new IOException("Could not reset solr query cause Query is null.");
    }
    if (null == query.getRows()) {
      query.setRows(DEFAULT_ROWS);
    }
    if (null == query.get(CursorMarkParams.CURSOR_MARK_PARAM)) {
      query.set(CursorMarkParams.CURSOR_MARK_PARAM, CursorMarkParams.CURSOR_MARK_START);
    }
    if (null != query.getStart()) {
      query.setStart(null);
    }
    if (null == query.getSortField()) {
      query.setSort(rowkeyField, ORDER.asc);
    }
    query.set("versions", true);
    // Only the rowkey field and the version field are requested, since the row data itself is read
    // from HBase.
    query.setFields(rowkeyField, VERSION);
    byte[] startRow = scan.getStartRow();
    byte[] stopRow = scan.getStopRow();
    // The rowkey range mirrors the HBase scan, with the start row included by '[' and the stop row
    // excluded by '}'. With start a and stop m, a query q becomes (q) AND rowkey:["a" TO "m"}.
    if (0 != Bytes.compareTo(HConstants.EMPTY_START_ROW, startRow)) {
      if (0 != Bytes.compareTo(HConstants.EMPTY_END_ROW, stopRow)) {
        // Equal start and stop keys pass this check.
        if (0 < Bytes.compareTo(startRow, stopRow)) {
          LOG.error("Scan start key greater than end key.");
          throw new IOException("Scan start key greater than end key.");
        } else {
          query.setQuery("(" + query.getQuery() + ") AND " + rowkeyField + ":[\""
                  + escapeQueryChars(Bytes.toString(startRow)) + "\" TO \""
                  + escapeQueryChars(Bytes.toString(stopRow)) + "\"}");
        }
      } else {
        // Only a start row is set, so the range is open-ended above.
        query.setQuery("(" + query.getQuery() + ") AND " + rowkeyField + ":[\""
                + escapeQueryChars(Bytes.toString(startRow)) + "\" TO *]");
      }
    } else if (0 != Bytes.compareTo(HConstants.EMPTY_END_ROW, stopRow)) {
      // Only a stop row is set, so the range is open-ended below and the stop row is still
      // excluded.
      query.setQuery("(" + query.getQuery() + ") AND  " + rowkeyField + ":[* TO \""
              + escapeQueryChars(Bytes.toString(stopRow)) + "\"}");
    }
    return query;
  }

  /**
   * Returns the collection to search paired with its rowkey field name. A collection not yet known
   * is looked up again in the current descriptor, so collections attached after construction are
   * found; one still absent raises IOException.
   */
  public Pair<String, String> resetCollection(FullTextFilter filter) throws IOException {
    if (null == filter) {
      throw new IOException("Filter is null.");
    }
    String collection = filter.getCollection();
    if (StringUtils.isEmpty(collection)) {
      throw new IOException("You must specify one collection to search.");
    }
    if (!collections.contains(collection)) {
      TableDescriptor desc = super.getDescriptor();
      String oldVersionDesc = desc.getValue(OLD_VERSION_HDESC);
      if (!StringUtils.isEmpty(oldVersionDesc)) {
        List<String> collectionArray = Arrays.asList(oldVersionDesc.split(QUORUM_DELIMITER));
        if (collectionArray.contains(collection)) {
          collections.add(collection);
        }
      } else {
        String collectionDesc = desc.getValue(COLLECTION_PREFIX + collection);
        if (!StringUtils.isEmpty(collectionDesc)) {
          collections.add(collection);
          rowkeys.add(collectionDesc.split(ROWKEY_FIELDS_DELIMITER)[0]);
        }
      }
      if (!collections.contains(collection)) {
        throw new IOException("Table contains no specified collection.");
      }
    }
    String rowkey = null;
    // With no rowkey fields recorded, as under the older layout, the field name id is used;
    // otherwise the rowkey at the collection's position is taken.
    if (rowkeys.isEmpty()) {
      rowkey = OLD_VERSION_ROWKEY_FIELD;
    } else {
      rowkey = rowkeys.get(collections.indexOf(collection));
    }
    return new Pair<>(collection, rowkey);
  }

}
