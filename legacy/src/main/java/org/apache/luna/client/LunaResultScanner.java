/*
 * Turns a Solr full-text query into HBase rows. Each page of matching documents yields rowkeys,
 * which are fetched from the table in one batched get and queued. Both next methods share the
 * results queue and the copied SolrQuery. Its cursorMark is advanced after every page, so pages
 * follow on from one another across calls in any mix of the two methods. Rows that come back
 * empty, for instance because the scan filter rejected them, are dropped rather than returned.
 */
package org.apache.luna.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LunaResultScanner is a client-side implementation of the ResultScanner interface.
 */
public class LunaResultScanner extends AbstractClientScanner {

	private static final Logger LOG = LoggerFactory.getLogger(LunaResultScanner.class);

	private Table                               table             = null;
	private CloudSolrClient                         solrClient       = null;
	private SolrQuery                           solrQuery        = null;
	private String                              collection       = null;
	private String                              rowkeyField      = null;
	private Filter                              filter           = null;
	/**
	 * Rows fetched from HBase but not yet handed out; next() fills it and next(int) drains it
	 * first.
	 */
	private Queue<Result>                       results          = null;
	/**
	 * Families and qualifiers taken from the scan; a family mapped to null is fetched whole.
	 */
	private Map<byte[], NavigableSet<byte[]>>   familyMap        = null;

	/**
	 * Execute configured SolrQuery to scan rows and return data rows.
	 * 
	 * @param table which rows are read from.
	 * @param scan used by this scanner.
	 * @param client of solr.
	 * @param query of solr.
	 * @param collectionRowkeyPair collection to search and its rowkey field.
	 * @throws IOException
	 */
	protected LunaResultScanner(Table table, Scan scan, CloudSolrClient client, SolrQuery query, Pair<String, String> collectionRowkeyPair) throws IOException {
		this.results   = new LinkedBlockingQueue<Result>();
		this.table     = table;
		this.solrClient   = client;
		// Working on a copy keeps the cursorMark and rows changes made while paging off the
		// caller's query object.
		this.solrQuery = query.getCopy();
		this.collection= collectionRowkeyPair.getFirst();
		this.rowkeyField = collectionRowkeyPair.getSecond();
		// The scan's filter is set on every Get, so HBase-side filtering still applies to the rows
		// Solr found.
		this.filter    = scan.getFilter();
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
			try {
				QueryResponse response = solrClient.query(collection, solrQuery);
				SolrDocumentList docs  = response.getResults(); 
				int size = 0; 
				// No documents means the cursor is exhausted, so null ends the scan even when
				// earlier pages were all filtered out.
				if (null == docs || 0 == (size = docs.size())) {
					return null;
				} else {
					List<Get> gets = new ArrayList<Get>(size);
					for (SolrDocument doc : docs) {
						// The rowkey is the string form of the document's rowkey field, encoded
						// with Bytes.toBytes; a document lacking that field gives the bytes of
						// "null".
						byte[] rowkey = Bytes.toBytes(String.valueOf(doc.getFieldValue(rowkeyField)));
						Get get = new Get(rowkey);
						for (Map.Entry<byte[], NavigableSet<byte[]>> entry : familyMap.entrySet()) {
							byte[] family = entry.getKey();
							if (null == entry.getValue()) {
								get.addFamily(family);
								continue;
							}
                            for (byte[] qualifier : entry.getValue()) {
                                get.addColumn(family, qualifier);
                            }
						}
						get.setFilter(filter);
						gets.add(get);
					}
					// One batched table.get covers the whole page; its results line up with gets,
					// and empty ones are skipped.
					Result[] _results = table.get(gets);
					for (int i = 0; i < _results.length; i++) {
						if (!_results[i].isEmpty()) {
							results.add(_results[i]);
						}
					}
					// Setting the next cursor mark is what moves the loop to the following page;
					// without it the same page would be fetched again.
					solrQuery.set("cursorMark", response.getNextCursorMark());
				}
			} catch (IOException | SolrServerException e) {
				// Either kind of failure is logged and rethrown as the IOException that Utils
				// builds from it.
				IOException ie = Utils.fixExceptionToIOE(e);
				LOG.error("Failed to get result.", ie);
				throw ie;
			}
		}
		return result;
	}

	@Override
	public Result[] next(int count) throws IOException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Try to get " + count + " of results.");
		}
		// Example: with count 10 and three rows already queued, those three are returned and Solr
		// is not queried. With an empty queue and a page of ten documents of which four rows are
		// empty, six are returned.
		List<Result> results = new ArrayList<Result>();
		// rows that next() has queued come first
		while (results.size() < count && !this.results.isEmpty()) {
			results.add(this.results.poll());
		}
		// The caller's page size is saved so the finally block can put it back after paging with
		// count rows.
		Integer rows = solrQuery.getRows();
		try {
			// a page whose rows are all empty or filtered out is followed by the next page
			while (results.isEmpty()) {
				solrQuery.setRows(count);
				QueryResponse response = solrClient.query(collection, solrQuery);
				SolrDocumentList docs  = response.getResults(); 
				int size = 0; 
				if (null == docs || 0 == (size = docs.size())) {
					// Running out of documents leaves results empty, which is returned as an empty
					// array.
					break;
				} else {
					List<Get> gets = new ArrayList<Get>(size);
					for (SolrDocument doc : docs) {
						byte[] rowkey = Bytes.toBytes(String.valueOf(doc.getFieldValue(rowkeyField)));
						Get get = new Get(rowkey);
						for (Map.Entry<byte[], NavigableSet<byte[]>> entry : familyMap.entrySet()) {
							byte[] family = entry.getKey();
							if (null == entry.getValue()) {
								get.addFamily(family);
								continue;
							}
							for (byte[] qualifier : entry.getValue()){ 
								get.addColumn(family, qualifier);
							}
						}
						get.setFilter(filter);
						gets.add(get);
					}
					Result[] _results = table.get(gets);
					for (int i = 0; i < _results.length; i++) {
						if (!_results[i].isEmpty()) {
							results.add(_results[i]);
						}
					}
					solrQuery.set("cursorMark", response.getNextCursorMark());
				}
			}
		} catch (IOException | SolrServerException e) {
			IOException ie = Utils.fixExceptionToIOE(e);
			LOG.error("Failed to get result.", ie);
			throw ie;
		} finally {
			solrQuery.setRows(rows);
		}
		if (results.isEmpty()) {
			return new Result[0];
		}
		return results.toArray(new Result[results.size()]);
	}

	@Override
	public void close() {
		// Nothing to be closed
	}

	@Override
	public boolean renewLease() {
		// Always reports success; the scanner holds no server-side lease of its own.
		return true;
	}
}
