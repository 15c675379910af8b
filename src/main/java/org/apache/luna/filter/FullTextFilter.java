package org.apache.luna.filter;

import java.io.IOException;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterBase;
import org.apache.solr.client.solrj.SolrQuery;

/**
 * Fulltext Filter use to send query to Solr on client side.
 * The HBase scanner will then add the Solr results to scan
 * range for each region scan. This filter is useful when get
 * a small dataset in the whole table.
 *
 * WARNING: Set scan.setCaching(int caching) to the number of
 * rows you want each RPC to return. If you do not call setCaching, 
 * the HBase default value is 1 row, so setting it is necessary for 
 * using Solr fulltext search through HBase java client.
 */
public class FullTextFilter extends FilterBase {

  /**
   * Held as given, not copied, so later changes to the same query object are seen through
   * getQuery.
   */
  private SolrQuery query;

  private String collection;

  /**
   * Create a filter with <code>SolrQuery</code> and collection.
   */
  public FullTextFilter(SolrQuery query, String collection) {
    // Neither argument is checked for null, and both can be replaced later through the setters.
    this.query = query;
    this.collection = collection;
  }

  @Override
  public Filter.ReturnCode filterKeyValue(Cell v) throws IOException {
    // Every cell is kept, so this filter drops nothing itself; its query and collection take
    // effect only where other code reads them.
    return Filter.ReturnCode.INCLUDE;
  }

  /**
   * Set Solr query for this filter.
   */
  public void setQuery(SolrQuery query) {
    this.query = query;
  }

  /**
   * Get Solr query of this filter. Only can be used by client side.
   */
  public SolrQuery getQuery() {
    return query;
  }

  /**
   * Set Solr collection for this filter. The collection will send query 
   * on Solr Cloud.
   */
  public void setCollection(String collection) {
    this.collection = collection;
  }

  /**
   * Get Solr collection of this filter. Only can be used by client side.
   */
  public String getCollection() {
    return collection;
  }
}
