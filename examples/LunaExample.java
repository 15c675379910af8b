import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.luna.client.ColumnField;
import org.apache.luna.client.LunaAdmin;
import org.apache.luna.client.Mapping;
import org.apache.luna.filter.FullTextFilter;
import org.apache.solr.client.solrj.SolrQuery;

/** Creates table "books" with collection "books", puts two rows and finds them through Solr. */
public class LunaExample {

  public static void main(String[] args) throws Exception {
    Configuration conf = HBaseConfiguration.create();
    byte[] f = Bytes.toBytes("f");
    try (LunaAdmin admin = new LunaAdmin(conf)) {
      if (admin.tableExists("books")) {
        admin.deleteTable("books");
      }
      Mapping mapping = new Mapping(Arrays.asList(
          new ColumnField("title", "f:title"), new ColumnField("author", "f:author")));
      admin.createTable(TableDescriptorBuilder.newBuilder(TableName.valueOf("books"))
          .setColumnFamily(ColumnFamilyDescriptorBuilder.of(f)).build(), null,
          "books", "luna", 1, 1, mapping);

      try (Table table = admin.getTable("books")) {
        table.put(new Put(Bytes.toBytes("row1")).addColumn(f, Bytes.toBytes("title"),
            Bytes.toBytes("Moon and Sixpence")).addColumn(f, Bytes.toBytes("author"),
            Bytes.toBytes("Maugham")));
        table.put(new Put(Bytes.toBytes("row2")).addColumn(f, Bytes.toBytes("title"),
            Bytes.toBytes("The Moon is a Harsh Mistress")).addColumn(f, Bytes.toBytes("author"),
            Bytes.toBytes("Heinlein")));
        Thread.sleep(2000); // Solr makes new documents searchable within a second

        Scan scan = new Scan().setFilter(new FullTextFilter(new SolrQuery("title:moon"), "books"));
        try (ResultScanner scanner = table.getScanner(scan)) {
          for (Result row : scanner) {
            System.out.println(Bytes.toString(row.getRow()) + ": "
                + Bytes.toString(row.getValue(f, Bytes.toBytes("title"))) + " by "
                + Bytes.toString(row.getValue(f, Bytes.toBytes("author"))));
          }
        }
      }
    }
  }
}
