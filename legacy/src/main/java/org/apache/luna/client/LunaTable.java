/*
 * Wraps an HBase table so that scans carrying a full-text filter are answered by Solr first and
 * HBase second. The constructor reads the table descriptor into collection names and, for the
 * newer layout, the rowkey field of each. resetCollection looks a requested collection up there
 * and reloads the descriptor on a miss. getScanner takes the full-text filter off the scan,
 * resetQuery turns its query into a cursor-paged Solr query limited to the scan's row range, and
 * LunaResultScanner runs it. Scans without such a filter go straight to HTable.
 */
package org.apache.luna.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.luna.LunaConstants;
import org.apache.luna.filter.FullTextFilter;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.params.CursorMarkParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Used to communicate with a single HBase table.
 * This is a complex logic which hide full text searching component.
 *
 */
public class LunaTable extends HTable {

	private static final Logger LOG = LoggerFactory.getLogger(LunaTable.class);

	private CloudSolrClient          solrClient;
	/**
	 * In the newer descriptor layout, names here and fields in rowkeys are added in pairs, so one
	 * index names a collection and its rowkey field; the older layout fills only this list.
	 */
	private List<String>             collections    = new ArrayList<String>();
	private List<String>          rowkeys        = new ArrayList<String>();

	/**
	 * Creates an object to access a HBase table.
	 *
	 * @param connection which already setup had better.
	 * @param tableName for this luna table.
	 * @param solrClient which should be setup with hbase connection together.
	 * @param watcher which communicate with zookeeper.
	 * @throws IOException if a remote or network exception occurs
	 */
	protected LunaTable(Connection connection, TableName tableName, CloudSolrClient solrClient,
						ZooKeeperWatcher watcher, SolrZkClient zkClient) throws IOException {
		super(tableName, connection);
		LOG.info("Try to get luna table[{}].", tableName.getNameAsString());
		this.solrClient = solrClient;
		HTableDescriptor desc = super.getTableDescriptor();
		String oldVersionDesc = desc.getValue(LunaConstants.OLD_VERSION_HDESC);
		// Older layout: a single descriptor value lists collection names separated by commas and
		// records no rowkey fields.
		if (!StringUtils.isEmpty(oldVersionDesc)) {
			collections.addAll(Arrays.asList(oldVersionDesc.split(LunaConstants.QUORUM_DELIMITER)));
		} else {
			Map<ImmutableBytesWritable, ImmutableBytesWritable> descValues = desc.getValues();
			Set<Map.Entry<ImmutableBytesWritable, ImmutableBytesWritable>> descValueSet = descValues.entrySet();
			if (null != descValueSet) {
				for (Map.Entry<ImmutableBytesWritable, ImmutableBytesWritable> entry : descValueSet) {
					String descKey = Bytes.toString(entry.getKey().get());
					// Example: key "COLLECTION:books" with value rk;{"title":"cf:title"} adds
					// collection books and rowkey field rk, the text before the first semicolon.
					if (descKey.startsWith(LunaConstants.COLLECTION_PREFIX)) {
						String descValue = Bytes.toString(entry.getValue().get());
						// A value that fails DESC_PATTERN stops construction instead of
						// registering a collection with an unknown rowkey field.
						if (!Pattern.matches(LunaConstants.DESC_PATTERN, descValue)) {
							throw new IOException("Mapping meta data in descriptor has been broken, [" + descValue + "]");
						} else {
							collections.add(descKey.substring(LunaConstants.COLLECTION_PREFIX.length()));
							String[] rowkeyAndMapping = descValue.split(LunaConstants.ROWKEY_FIELDS_DELIMITER);
							rowkeys.add(rowkeyAndMapping[0]);
						}
					}
				}
			} else {
				throw new IOException("Descriptor of table is null.");
			}
		}
		// The table still serves plain scans; a full-text scan then depends on resetCollection
		// finding the collection in a reloaded descriptor.
		if (CollectionUtils.isEmpty(collections)) {
			LOG.warn("Table[{}] contains no collections.", tableName.getNameAsString());
		}
	}

	/**
	 * Scans carrying a FullTextFilter are answered through solr, all others go to HBase directly.
	 */
	@Override
	public ResultScanner getScanner(Scan scan) throws IOException {
		if (null == scan) {
			throw new IOException("Could not get scanner cause Scan is null.");
		}

		Filter scanFilter = scan.getFilter();
		if (scanFilter instanceof FullTextFilter) {
			// Solr evaluates the full-text part, so it is removed before the scan's filter is
			// passed on to the per-row gets.
			scan.setFilter(null);
			FullTextFilter fullTextFilter = (FullTextFilter) scanFilter;

			Pair<String, String> collectionRowkeyPair = resetCollection(fullTextFilter);
			SolrQuery query = resetQuery(fullTextFilter.getQuery(), scan, collectionRowkeyPair.getSecond());
			return new LunaResultScanner(this, scan, solrClient, query, collectionRowkeyPair);
		} else if (scanFilter instanceof FilterList) {
			FilterList           list     = (FilterList) scanFilter;
			FilterList.Operator  operator = list.getOperator();
			List<Filter>         filters  = list.getFilters();

			boolean hasFullText           = false;
			Pair<String, String> collectionRowkeyPair   = null;
			SolrQuery                query                  = null;

			// Only the first FullTextFilter in the list is used; the break right after the removal
			// stops the for-each loop from stepping over the changed list.
			for (Filter filter : filters) {
				if (filter instanceof FullTextFilter) {
					hasFullText = true;

					collectionRowkeyPair = resetCollection((FullTextFilter) filter);
					query = resetQuery(((FullTextFilter) filter).getQuery(), scan, collectionRowkeyPair.getSecond());
					filters.remove(filter);
					break;
				}
			}
			if (hasFullText) {
				// The remaining filters are rewrapped with the original operator and applied on
				// the HBase side.
				scan.setFilter(new FilterList(operator, filters));
				return new LunaResultScanner(this, scan, solrClient, query, collectionRowkeyPair);
			} else {
				return super.getScanner(scan);
			}
		} else {
			return super.getScanner(scan);
		}
	}

	/**
	 * Modifies the given query in place and returns it. Example: query title:x with rowkey field
	 * rk, start row a and stop row m becomes (title:x) AND rk:["a" TO "m" }, which includes the
	 * start and excludes the stop, as an HBase scan does.
	 */
	protected SolrQuery resetQuery(SolrQuery query, Scan scan, String rowkeyField) throws IOException {
		if (null == query.getQuery()) {
			LOG.error("Could not reset solr query cause Query is null.");
			throw new IOException("Could not reset solr query cause Query is null.");
		} else {
			if (null == query.getRows()) {
				query.setRows(LunaConstants.DEFAULT_ROWS);
			}
			// Cursor paging begins at the start mark unless the caller already set a cursor
			// position.
			if (null == query.get(CursorMarkParams.CURSOR_MARK_PARAM)) {
				query.set(CursorMarkParams.CURSOR_MARK_PARAM, CursorMarkParams.CURSOR_MARK_START);
			}
			// Solr does not accept a start offset together with cursorMark, so any offset is
			// cleared.
			if (null != query.getStart()) {
				query.setStart(null);
			}
			// Without a sort from the caller, the rowkey field gives an ascending order for
			// paging.
			if (null == query.getSortField()) {
				query.setSort(rowkeyField, SolrQuery.ORDER.asc);
			}
			query.set("versions", true);
			// Only the rowkey is needed to fetch rows from HBase, so the returned fields are cut
			// down to it and _version_.
			query.setFields(rowkeyField, LunaConstants._VERSION_);
		}

		byte[] startRow = scan.getStartRow();
		byte[] stopRow  = scan.getStopRow();

		// An empty start or stop row leaves that end of the range open; with both empty the query
		// is not changed.
		if (0 != Bytes.compareTo(HConstants.EMPTY_START_ROW, startRow)) {
			if (0 != Bytes.compareTo(HConstants.EMPTY_END_ROW, stopRow)) {
				if(0 < Bytes.compareTo(startRow, stopRow)) {
					LOG.error("Scan start key greater than end key.");
					throw new IOException("Scan start key greater than end key.");
				} else {
					// Row keys are turned into strings and escaped with
					// ClientUtils.escapeQueryChars before being placed in the range.
					query.setQuery("(" + query.getQuery() + ") AND " + rowkeyField + ":[\"" + ClientUtils.escapeQueryChars(Bytes.toString(startRow)) + "\" TO \"" + ClientUtils.escapeQueryChars(Bytes.toString(stopRow)) + "\" }");
				}
			} else {
				query.setQuery("(" + query.getQuery() + ") AND " + rowkeyField + ":[\"" + ClientUtils.escapeQueryChars(Bytes.toString(startRow)) + "\" TO *]");
			}
		} else {
			if (0 != Bytes.compareTo(HConstants.EMPTY_END_ROW, stopRow)) {
				query.setQuery("(" + query.getQuery() + ") AND  " + rowkeyField + ":[* TO \"" + ClientUtils.escapeQueryChars(Bytes.toString(stopRow)) + "\"}");
			}
		}
		return query;
	}

	public Pair<String, String> resetCollection(FullTextFilter filter) throws IOException {
		String rowkey = null;
		if (null == filter) {
			throw new IOException("Filter is null.");
		}
		String collection = filter.getCollection();
		if (StringUtils.isEmpty(collection)) {
			throw new IOException("You must specify one collection to search.");
		}
		// On a miss the descriptor is read again, so a collection added after this object was
		// built can still be found.
		if (!collections.contains(collection)) {
			HTableDescriptor desc = super.getTableDescriptor();
			String oldVersionDesc = desc.getValue(LunaConstants.OLD_VERSION_HDESC);
			if (!StringUtils.isEmpty(oldVersionDesc)) {
				List<String> collectionArray = Arrays.asList(oldVersionDesc.split(LunaConstants.QUORUM_DELIMITER));
				if (collectionArray.contains(collection)) {
					collections.add(collection);
				}
			} else {
				String collectionDesc = desc.getValue(LunaConstants.COLLECTION_PREFIX + collection);
				if (!StringUtils.isEmpty(collectionDesc)) {
					collections.add(collection);
					String[] valueArray = collectionDesc.split(LunaConstants.ROWKEY_FIELDS_DELIMITER);
					rowkeys.add(valueArray[0]);
				}
			}
			if (!collections.contains(collection)) {
				throw new IOException("Table contains no specified collection.");
			}
		}

		// With the older layout no rowkey fields are recorded, so the default field "id" is used.
		if (rowkeys.isEmpty()) {
			rowkey = LunaConstants.OLD_VERSION_ROWKEY_FIELD;
		} else {
			// Example: collections [a, b] and rowkeys [ra, rb] with filter collection b give the
			// pair (b, rb).
			rowkey = rowkeys.get(collections.indexOf(collection));
		}
		return new Pair<String, String>(collection, rowkey);
	}
}
