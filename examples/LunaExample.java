/*
 * Drives LunaAdmin in one of three modes chosen by the first argument, with the second argument
 * naming both the table and its collection. With no mode, it drops and recreates the table with a
 * Solr collection whose mapping indexes title and author, writes two rows through book, waits,
 * then runs scan. In async mode, it writes the same rows to a table created without a collection,
 * only then adds the collection disabled, and prints the descriptor. In scan mode, it only reads.
 * scan wraps the query title:moon in a FullTextFilter and prints each returned row as key, title
 * and author.
 */
import java.util.Arrays;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.luna.client.ColumnField;
import org.apache.luna.client.LunaAdmin;
import org.apache.luna.client.Mapping;
import org.apache.luna.filter.FullTextFilter;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;

/**
 * No arguments: creates table "books" with collection "books", puts two rows and finds them
 * through Solr. "async T": creates table T with two rows, then adds collection T disabled, for
 * BuildCollection to index. "scan T": finds the rows of T through its collection T.
 */
public class LunaExample {

  /**
   * Family f is shared by the descriptor, book and scan, and the mapping's f:title and f:author
   * columns name it too.
   */
  static final byte[] F = Bytes.toBytes("f");

  public static void main(String[] args) throws Exception {
    String table = args.length > 1 ? args[1] : "books";
    try (LunaAdmin admin = new LunaAdmin(HBaseConfiguration.create())) {
      // Returns before the delete below, so scan mode reads an existing table as it is.
      if (args.length > 0 && "scan".equals(args[0])) {
        scan(admin, table);
        return;
      }
      // Dropping the table first lets the example be rerun, since creating over an existing table
      // is refused.
      if (admin.tableExists(table)) {
        admin.deleteTable(table);
      }
      Mapping mapping = new Mapping(Arrays.asList(
          new ColumnField("title", "f:title"), new ColumnField("author", "f:author")));
      TableDescriptor desc = TableDescriptorBuilder.newBuilder(TableName.valueOf(table))
          .setColumnFamily(ColumnFamilyDescriptorBuilder.of(F)).build();
      boolean async = args.length > 0 && "async".equals(args[0]);
      if (async) {
        admin.createTable(desc, null);
      } else {
        // The collection is named like the table and uses config luna, one shard and one replica.
        admin.createTable(desc, null, table, "luna", 1, 1, mapping);
      }
      try (Table rows = admin.getConnection().getTable(desc.getTableName())) {
        rows.put(book("row1", "Moon and Sixpence", "Maugham"));
        rows.put(book("row2", "The Moon is a Harsh Mistress", "Heinlein"));
      }
      if (async) {
        admin.addCollectionAsync(table,
            CollectionAdminRequest.createCollection(table, "luna", 1, 1), mapping);
        System.out.println(admin.getTableDescriptor(table));
        return;
      }
      // Without the pause, the scan could run before the two puts are searchable and print
      // nothing.
      Thread.sleep(2000); // Solr makes new documents searchable within a second
      scan(admin, table);
    }
  }

  static Put book(String row, String title, String author) {
    return new Put(Bytes.toBytes(row)).addColumn(F, Bytes.toBytes("title"), Bytes.toBytes(title))
        .addColumn(F, Bytes.toBytes("author"), Bytes.toBytes(author));
  }

  static void scan(LunaAdmin admin, String table) throws Exception {
    Scan scan = new Scan().setFilter(new FullTextFilter(new SolrQuery("title:moon"), table));
    try (Table rows = admin.getTable(table); ResultScanner scanner = rows.getScanner(scan)) {
      for (Result row : scanner) {
        System.out.println(Bytes.toString(row.getRow()) + ": "
            + Bytes.toString(row.getValue(F, Bytes.toBytes("title"))) + " by "
            + Bytes.toString(row.getValue(F, Bytes.toBytes("author"))));
      }
    }
  }
}
