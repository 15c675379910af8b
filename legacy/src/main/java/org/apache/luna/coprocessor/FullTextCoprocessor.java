/*
 * Mirrors HBase row writes and deletes into Solr collections as atomic field updates. start builds
 * the shared CloudSolrClient. postOpen then reads the table descriptor to fill the parallel arrays
 * collections, rowkeys and mappings, either from an old-version descriptor value plus mappings
 * held in ZooKeeper, or from one descriptor entry per collection. preBatchMutate groups the cells
 * of non-delete mutations into documents per collection and sends one update request per
 * collection, while postDelete sends null "set" updates for deleted mapped columns. Any setup
 * failure sets hasErrors, after which both the mutation hook and the delete hook throw
 * DoNotRetryIOException.
 */
package org.apache.luna.coprocessor;

import com.google.common.collect.BiMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.Server;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.coprocessor.BaseRegionObserver;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.MiniBatchOperationInProgress;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.luna.LunaConstants;
import org.apache.luna.util.MappingUtils;
import org.apache.luna.util.SolrUtils;
import org.apache.luna.util.Utils;
import org.apache.solr.client.solrj.impl.BinaryRequestWriter;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Region observer that mirrors writes and deletions of mapped columns into
 * Solr collections configured in the table descriptor.
 */
public class FullTextCoprocessor extends BaseRegionObserver {

	private static final Logger LOG = LoggerFactory.getLogger(FullTextCoprocessor.class);

	/**
	 * Shared by preBatchMutate and deleteDocs; it stays null when start fails, and in that case
	 * hasErrors is set.
	 */
	private CloudSolrClient solrClient;

	/**
	 * Parallel to rowkeys and mappings: index i of each array describes the same collection, so
	 * all three must be filled in the same order.
	 */
	private String[] collections = new String[] {};

	/**
	 * Solr field that receives the HBase row key for collections[i]; it is only read when
	 * oldVersion is false.
	 */
	private String[] rowkeys = new String[] {};

	/**
	 * Maps a column name, built as family, delimiter and qualifier, to a Solr field name; columns
	 * absent from the map are never indexed.
	 */
	private BiMap<String, String>[] mappings = new BiMap[] {};

	/**
	 * Set by postOpen when the old-version descriptor value is non-empty; it selects
	 * OLD_VERSION_ROWKEY_FIELD instead of rowkeys.
	 */
	private boolean oldVersion = false;

	/**
	 * Nothing in this class clears the flag once it is set, so a failed start or open makes every
	 * later put or delete on this instance fail.
	 */
	private boolean hasErrors = false;

	public void start(CoprocessorEnvironment env) throws IOException {
		LOG.info("Start luna coprocessor. Init solr client and zookeeper client.");

		Configuration conf = env.getConfiguration();

		// Throwable is caught so that a Solr setup failure does not abort the coprocessor start;
		// the failure is deferred to the first mutation through hasErrors.
		try {
			this.solrClient = SolrUtils.getCloudSolrClient(conf);

			this.solrClient.setRequestWriter(new BinaryRequestWriter());
		} catch (Throwable e) {
			LOG.error("Failed to get Solr client.", Utils.fixExceptionToIOE(e));
			this.hasErrors = true;
		}
	}

	public void postOpen(ObserverContext<RegionCoprocessorEnvironment> e) {
		LOG.info("Post open region, start to cache collections and mappings.");

		RegionCoprocessorEnvironment env = e.getEnvironment();

		HRegionInfo regionInfo = env.getRegionInfo();

		if (null == regionInfo) {
			LOG.error("Region info is null from env, this should not happen.");
			this.hasErrors = true;
			return;
		}

		TableName tableName = regionInfo.getTable();

		HRegion region = env.getRegion();

		if(null == region) {
			LOG.error("Region is null from env, this should not happen.");
			this.hasErrors = true;
			return;
		}
		
		HTableDescriptor desc = region.getTableDesc();
		
		String oldVersionDesc = desc.getValue(LunaConstants.OLD_VERSION_HDESC);
		
		// A non-empty old-version value is a comma-separated list of collection names, and their
		// mappings come from ZooKeeper rather than from the descriptor.
		if(!StringUtils.isEmpty(oldVersionDesc)) {
			oldVersion = true;
			this.collections = oldVersionDesc.split(",");
		
			Server server = ((RegionCoprocessorEnvironment) e.getEnvironment()).getRegionServerServices();
	
			ZooKeeperWatcher zkWatcher = server.getZooKeeper();
			// try-with-resources closes the SolrZkClient once the mappings are loaded; mappings is
			// sized to collections so the list can be copied into it, and the list order must
			// match collections.
			try (SolrZkClient lunaZkClient = new SolrZkClient(zkWatcher.getQuorum(), LunaConstants.ZK_TIMEOUT);){
				this.mappings = new BiMap[this.collections.length];
				MappingUtils.getIndexedFieldsFromZK(zkWatcher, lunaZkClient, this.collections).toArray(this.mappings);
			} catch (Throwable ex) {
				LOG.error("Error happened while caching solr collection[{}] mapping.",
						this.collections, Utils.fixExceptionToIOE(ex));
				this.hasErrors = true;
				return;
			}
		
		}

		// This branch runs only when no old-version value was found, so the two layouts are never
		// mixed.
		if(!oldVersion) {
			List<String> collectionsTemp = new ArrayList<>();
			List<String> rowkeysTemp = new ArrayList<>();
			List<BiMap<String, String>> mappingsTemp = new ArrayList<>();
	
			Map<ImmutableBytesWritable, ImmutableBytesWritable> descValues = desc.getValues();
	
			for (Map.Entry<ImmutableBytesWritable, ImmutableBytesWritable> entry : descValues.entrySet()) {
				String descKey = Bytes.toString(entry.getKey().get());
	
				// Entries with the disabled prefix are collected as well. The collection name is
				// the second ":"-separated segment of the key, so "prefix:coll" yields "coll".
				if (descKey.startsWith(LunaConstants.COLLECTION_PREFIX)
						|| descKey.startsWith(LunaConstants.DISABLED_COLLECTION_PREFIX)) {
					collectionsTemp.add(descKey.split(":")[1]);
	
					String descValue = Bytes.toString(entry.getValue().get());
	
					// The value is validated before it is split, so rowkeyAndMapping is expected
					// to hold a row-key field at index 0 and mapping text at index 1.
					if (!Pattern.matches(
							LunaConstants.DESC_PATTERN,
							descValue)) {
						LOG.error(
								"Error happened while caching [{}] mapping[{}]. Mapping meta data in descriptor has been broken.",
								descKey, descValue);
						this.hasErrors = true;
						// Returning here leaves the arrays at their previous contents, which are
						// empty on first open, and the hooks then refuse all writes.
						return;
					}
	
					String[] rowkeyAndMapping = descValue.split(LunaConstants.ROWKEY_FIELDS_DELIMITER);
	
					rowkeysTemp.add(rowkeyAndMapping[0]);
	
					try {
						mappingsTemp.add(MappingUtils.getColumnIndexedFieldsMap(rowkeyAndMapping[1]));
					} catch (Exception mappingEx) {
						LOG.error("Error happened while caching mapping[{}].", descKey,
								Utils.fixExceptionToIOE(mappingEx));
						this.hasErrors = true;
						return;
					}
	
				}
			}
	
			// The three temp lists are appended within the same loop iteration, which keeps index
			// i aligned across collections, rowkeys and mappings.
			this.collections = new String[collectionsTemp.size()];
			collectionsTemp.toArray(this.collections);
	
			this.rowkeys = new String[this.collections.length];
			rowkeysTemp.toArray(this.rowkeys);
	
			this.mappings = new BiMap[this.collections.length];
			mappingsTemp.toArray(this.mappings);
		}

		// A table with no collections is treated as a setup error, so mutations fail instead of
		// being silently left unindexed.
		if ((null == collections) || (0 == collections.length)) {
			LOG.error("Table[{}] contains no any solr collections, table desc[{}].", tableName.toString(), desc.toString());
			this.hasErrors = true;
			return;
		} else {
			LOG.info("Table[{}] contains collections[{}].", tableName.getNameAsString(), collections);
		}
	}

	public void preBatchMutate(ObserverContext<RegionCoprocessorEnvironment> c, MiniBatchOperationInProgress<Mutation> miniBatchOp) throws IOException {

		// Throwing before any work rejects the whole mini-batch, so no row is written without its
		// index update.
		if (this.hasErrors) {
			throw new DoNotRetryIOException("Errors happened while start/open region.");
		}
		
		// Keyed by collection name, so each collection receives a single UpdateRequest per batch
		// no matter how many rows it covers.
		Map<String, List<SolrInputDocument>> documentCache = new HashMap<>();
		
		int batchSize = miniBatchOp.size();
		
		for(int i=0; i < batchSize; i++) {
			Mutation mutation = miniBatchOp.getOperation(i);
			
			// Deletes are skipped here because postDelete handles them after they are applied.
			if(mutation instanceof Delete) {
				continue;
			}
			
			String rowkey = Bytes.toString(mutation.getRow());
			
			// Each family's cells form a separate buildDocument call, so a put touching two mapped
			// families yields two partial documents for the same row key in a collection.
			for(List<Cell> entry : mutation.getFamilyCellMap().values()) {
				int size = entry.size();
				
				String[] fields = new String[size];
				String [] values = new String[size];
				
				for(int j=0; j<size; j++) {
					Cell cell = entry.get(j);
					
					// The column name is built the same way as the mapping keys, so mapping.get in
					// buildDocument can match it; values are decoded as strings.
					fields[j] = Bytes.toString(Bytes.add(CellUtil.cloneFamily(cell), LunaConstants.FAMILY_DELIMITER_BYTES, CellUtil.cloneQualifier(cell)));
					values[j] = Bytes.toString(CellUtil.cloneValue(cell));
				}
				
				buildDocument(documentCache, rowkey, fields, values);
			}
		}
		
		// The start time is taken once, so each debug timing is cumulative across the collections
		// sent so far.
		long start = System.currentTimeMillis();
		
		for (Map.Entry<String, List<SolrInputDocument>> entry : documentCache.entrySet()) {
			UpdateRequest updateRequest = new UpdateRequest();
			
			updateRequest.add(entry.getValue());
	
			NamedList errors = null;
			String reason = null;
	
			try {
				NamedList respone = solrClient.request(updateRequest, entry.getKey());
				
				if(LOG.isDebugEnabled()) {
					LOG.debug("Solr respone size " + entry.getValue().size() + ". It takes " + (System.currentTimeMillis() - start) + "ms.");
				}
				
				// A Solr error is reported through the response's "error" entry; "msg" is
				// preferred and "trace" is used when no message is present.
				errors = (NamedList) respone.get("error");
	
				if (null != errors) {
					reason = (String) errors.get("msg");
	
					if (null == reason) {
						reason = (String) errors.get("trace");
					}
				}
			} catch (Throwable e) {
				// Every failure becomes DoNotRetryIOException, so the client does not resend the
				// batch.
				DoNotRetryIOException ie = new DoNotRetryIOException(e);

				LOG.error("Failed to add document to collection[{}].", entry.getKey(), ie);
				throw ie;
			}
	
			if (null != errors) {
				LOG.error("Failed to add document to collection[{}].", entry.getKey());
				throw new DoNotRetryIOException(reason);
			}
		}
	}

	@Override
	public void postDelete(ObserverContext<RegionCoprocessorEnvironment> e, Delete delete, WALEdit edit,
			Durability durability) throws IOException {
		if (this.hasErrors) {
			throw new DoNotRetryIOException("Errors happened while start/open region.");
		}

		String rowkey = Bytes.toString(delete.getRow());

		// As in preBatchMutate, each family is processed on its own, and every collection is
		// checked against that family's columns.
		for (List<Cell> entry : delete.getFamilyCellMap().values()) {
			int size = entry.size();

			String[] columns = new String[size];

			for (int i = 0; i < size; i++) {
				Cell cell = entry.get(i);

				columns[i] = Bytes.toString(Bytes.add(CellUtil.cloneFamily(cell),
						LunaConstants.FAMILY_DELIMITER_BYTES, CellUtil.cloneQualifier(cell)));
			}

			for (int i = 0; i < this.collections.length; i++) {
				if(oldVersion) {
					deleteDocs(collections[i], mappings[i], LunaConstants.OLD_VERSION_ROWKEY_FIELD, rowkey, columns);
				} else {
					deleteDocs(collections[i], mappings[i], rowkeys[i], rowkey, columns);
				}
			}
		}
	}

	/**
	 * For every collection, each mapped column becomes an atomic {"set": value} update. For
	 * example, with columns c1 and c2 where only c1 maps to "title", the document gets title={set:
	 * value of c1} plus the row-key field, and c2 is dropped.
	 */
	private void buildDocument(Map<String, List<SolrInputDocument>> documentCache, String rowkey, String[] fields,
			String[] values) {
		
		for (int i = 0; i < this.collections.length; i++) {
			Map<String, String> mapping = this.mappings[i];

			SolrInputDocument doc = new SolrInputDocument();

			for (int k = 0; k < fields.length; k++) {
				String field = mapping.get(fields[k]);

				if (!StringUtils.isEmpty(field)) {
					Map<String, Object> fieldModifier = new HashMap<>(1);
					fieldModifier.put("set", values[k]);

					doc.addField(field, fieldModifier);
				}
			}

			// A document with no mapped columns is not queued, so unrelated columns never cause a
			// Solr request.
			if (!doc.isEmpty()) {
				if(oldVersion) {
					doc.addField(LunaConstants.OLD_VERSION_ROWKEY_FIELD, rowkey);
				} else {
					doc.addField(this.rowkeys[i], rowkey);
				}

				List<SolrInputDocument> docs = documentCache.get(this.collections[i]);

				// Gets or creates the collection's list and stores it back, so several rows in one
				// batch share one list.
				if (null == docs) {
					docs = new ArrayList<>();
				}

				docs.add(doc);

				documentCache.put(this.collections[i], docs);
			}
		}
	}

	/**
	 * Sends one request per call, clearing every mapped field touched by the deleted columns, by
	 * setting each matched field to null.
	 */
	private void deleteDocs(String collection, Map<String, String> mapping, String rowkeyField, String rowkey,
			String[] columns) throws IOException {
		SolrInputDocument doc = new SolrInputDocument();

		for (int i = 0; i < columns.length; i++) {
			// Each deleted column is compared with every mapping key. For example, column "f:"
			// matches the keys "f:a" and "f:b" but not "g:c", so both of their Solr fields are
			// cleared.
			for (Map.Entry<String, String> column : mapping.entrySet()) {
				// a row or family delete names the family alone, with an empty qualifier
				if (column.getKey().equals(columns[i])
						|| (columns[i].endsWith(":") && column.getKey().startsWith(columns[i]))) {
					Map<String, Object> fieldModifier = new HashMap<>(1);
					fieldModifier.put("set", null);

					doc.addField(column.getValue(), fieldModifier);
				}
			}
		}

		if (!doc.isEmpty()) {
			// The row-key field is added only when some field was matched, so that the update
			// targets the row's existing document.
			doc.addField(rowkeyField, rowkey);

			UpdateRequest updateRequest = new UpdateRequest();
			updateRequest.add(doc, true);

			NamedList errors = null;
			String reason = null;

			try {
				NamedList<Object> respone = solrClient.request(updateRequest, collection);

				// The response's error is handled the same way as in preBatchMutate: "msg" first,
				// then "trace", with any error raised as DoNotRetryIOException.
				errors = (NamedList) respone.get("error");

				if (null != errors) {
					reason = (String) errors.get("msg");

					if (null == reason) {
						reason = (String) errors.get("trace");
					}
				}
			} catch (Throwable e) {
				DoNotRetryIOException ie = new DoNotRetryIOException(e);
				
				LOG.error("Failed to delete document of collection[{}].", collection, ie);
				throw ie;
			}

			if (null != errors) {
				LOG.error("Failed to add document to collection[{}].", collection);
				throw new DoNotRetryIOException(reason);
			}
		}
	}
}
