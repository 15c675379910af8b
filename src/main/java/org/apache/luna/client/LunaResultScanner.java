/*
 * Serves an HBase ResultScanner whose row order comes from a Solr query. Each page of Solr
 * documents yields rowkeys, which are read back from the table in one batch of Gets restricted to
 * the scan's columns and filter. Paging uses a Solr cursor mark kept in a private copy of the
 * query and advanced after each page, so every fetch continues where the last one stopped. next()
 * drains a queue of fetched rows and refills it a page at a time, while next(int) fetches one page
 * sized to the request. The scan ends when Solr returns an empty page.
 */
package org.apache.luna.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableSet;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.hadoop.hbase.client.AbstractClientScanner;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.luna.util.Utils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.CursorMarkParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LunaResultScanner extends AbstractClientScanner {
  private static final Logger LOG = LoggerFactory.getLogger(LunaResultScanner.class);

  private Table table;
  private CloudSolrClient solrClient;
  private SolrQuery solrQuery;
  private String collection = null;
  private String rowkeyField = null;
  private Filter filter = null;
  /**
   * Rows fetched by next() but not yet returned; next(int) also drains it first.
   */
  private Queue<Result> results = new LinkedBlockingQueue<>();
  /**
   * Maps each family to its qualifier set from the scan; a null set stands for the whole family.
   */
  private Map<byte[], NavigableSet<byte[]>> familyMap;

  protected LunaResultScanner(Table table, Scan scan, CloudSolrClient solrClient, SolrQuery solrQuery,
      Pair<String, String> collectionRowkeyPair) throws IOException {
    this.table = table;
    this.solrClient = solrClient;
    // Copied because fetchPage rewrites the cursor mark and next(int) changes the row count, so
    // the caller's query keeps its own values.
    this.solrQuery = solrQuery.getCopy();
    collection = collectionRowkeyPair.getFirst();
    rowkeyField = collectionRowkeyPair.getSecond();
    this.filter = scan.getFilter();
    this.familyMap = scan.getFamilyMap();
  }
  
  public SolrQuery getQuery() {
    return solrQuery;
  }


  @Override
  public Result next() throws IOException {
    Result result = null;
    // a page whose rows are all empty or filtered out is followed by the next page
    while (null == (result = results.poll())) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("First result to get.");
      }
      if (!fetchPage(results)) {
        return null;
      }
    }
    return result;
  }

  @Override
  public Result[] next(int nbRows) throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Try to get " + nbRows + " of results.");
    }
    List<Result> internalResults = new ArrayList<>();
    // rows that next() has queued come first
    while (internalResults.size() < nbRows && !results.isEmpty()) {
      internalResults.add(results.poll());
    }
    // Saved so the page size set for this call is undone afterwards, even when fetchPage throws;
    // with rows at 100, next(10) asks Solr for 10 documents and then puts 100 back.
    Integer rows = solrQuery.getRows();
    try {
      solrQuery.setRows(nbRows);
      // a page whose rows are all empty or filtered out is followed by the next page
      while (internalResults.isEmpty()) {
        if (!fetchPage(internalResults)) {
          break;
        }
      }
    } finally {
      solrQuery.setRows(rows);
    }
    // At most nbRows rows come back, since a fetch only happens when nothing was queued and that
    // fetch asks for nbRows; fewer come back when rows are empty in HBase or the scan ends.
    if (internalResults.isEmpty()) {
      return new Result[0];
    } else {
      return internalResults.toArray(new Result[internalResults.size()]);
    }
  }
  
  /**
   * Queries the next Solr page and adds its rows that HBase returns non-empty.
   * @return false when Solr has no more documents
   */
  private boolean fetchPage(Collection<Result> into) throws IOException {
    try {
      QueryResponse response = solrClient.query(collection, solrQuery);
      SolrDocumentList docs = response.getResults();
      int size;
      if (null == docs || 0 == (size = docs.size())) {
        return false;
      }
      List<Get> gets = new ArrayList<>(size);
      for (SolrDocument doc : docs) {
        // A document without the field gives the rowkey text "null".
        byte[] rowkey = Bytes.toBytes(String.valueOf(doc.getFieldValue(rowkeyField)));
        Get get = new Get(rowkey);
        for (Entry<byte[], NavigableSet<byte[]>> entry : familyMap.entrySet()) {
          byte[] family = entry.getKey();
          if (null == entry.getValue()) {
            get.addFamily(family);
            continue;
          }
          for (byte[] qualifier : entry.getValue()) {
            get.addColumn(family, qualifier);
          }
        }
        // The scan filter runs on each Get, so a row it rejects comes back empty and is skipped
        // below.
        get.setFilter(filter);
        gets.add(get);
      }
      // One batched read for the whole page, in the same order as the documents.
      Result[] resultsFromHBase = table.get(gets);
      for (int i = 0; i < resultsFromHBase.length; i++) {
        if (!resultsFromHBase[i].isEmpty()) {
          into.add(resultsFromHBase[i]);
        }
      }
      // Advanced only after the page succeeded, so a failure leaves the cursor where it was.
      solrQuery.set(CursorMarkParams.CURSOR_MARK_PARAM, response.getNextCursorMark());
      return true;
    } catch (IOException | SolrServerException e) {
      // Solr errors are converted so callers only see IOException.
      IOException ie = Utils.fixExceptionToIOE(e);
      LOG.error("Failed to get result.", ie);
      throw ie;
    }
  }

  @Override
  public void close() {
    // Nothing to do now.
  }

  /**
   * This scanner keeps no scanner open on region servers, since each page is a batch of Gets, so
   * it always reports success.
   */
  @Override
  public boolean renewLease() {
    return true;
  }
  
}
