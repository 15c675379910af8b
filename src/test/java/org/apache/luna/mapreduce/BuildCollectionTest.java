/*
 * Runs BuildCollection as a separate hbase command against live hosts. A collection added with
 * addCollectionAsync starts under a DISABLED_COLLECTION: descriptor key. A successful build
 * indexes the rows already in the table and moves the key to COLLECTION:, and after that a second
 * run is refused. A row that Solr rejects fails the build with exit code 1 and leaves the
 * collection disabled, and a wrong argument count prints usage.
 */
package org.apache.luna.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.luna.Hosts;
import org.apache.luna.client.LunaAdmin;
import org.apache.luna.filter.FullTextFilter;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.junit.Test;

public class BuildCollectionTest {

  @Test
  public void indexesExistingRowsThenEnablesCollection() throws Exception {
    try (LunaAdmin admin = Hosts.admin()) {
      // Rows are written before the collection is added, so only the build can index them.
      admin.createTable(Hosts.table("build_t"), null);
      try (Table table = admin.getConnection().getTable(Hosts.table("build_t").getTableName())) {
        for (int i = 0; i < 3; i++) {
          table.put(Hosts.put("r" + i, "title", "old book " + i, "other", "x"));
        }
        // r9 has no mapped column, so the query below is expected to find only r0 to r2.
        table.put(Hosts.put("r9", "other", "not mapped"));
      }
      admin.addCollectionAsync("build_t",
          CollectionAdminRequest.createCollection("build_c", "luna", 1, 1), Hosts.mapping());
      // An asynchronously added collection stays under the disabled key until it is built.
      assertTrue(admin.getTableDescriptor("build_t").getValue("DISABLED_COLLECTION:build_c") != null);
    }

    Hosts.Run run = Hosts.hbase(BuildCollection.class.getName(), "build_t", "build_c");
    // run.out is passed as the failure message, so a failed build shows its own output.
    assertEquals(run.out, 0, run.exit);

    try (LunaAdmin admin = Hosts.admin(); Table table = admin.getTable("build_t")) {
      TableDescriptor desc = admin.getTableDescriptor("build_t");
      assertNull(desc.getValue("DISABLED_COLLECTION:build_c"));
      // The enabled entry holds the row key field, a semicolon, then the mapping.
      assertTrue(desc.getValue("COLLECTION:build_c").startsWith("id;"));
      List<String> rows = new ArrayList<>();
      // Polls until the query finds all three rows, since the built documents need not be
      // searchable at once. rows is cleared on each try so that a partial earlier result is not
      // kept.
      Hosts.await(() -> {
        rows.clear();
        try (ResultScanner scanner = table.getScanner(new Scan()
            .setFilter(new FullTextFilter(new SolrQuery("title:book"), "build_c")))) {
          for (Result result : scanner) {
            rows.add(Bytes.toString(result.getRow()));
          }
        }
        return rows.size() == 3;
      });
      // The scanner returns rows in row key order, hence r0, r1, r2.
      assertEquals("[r0, r1, r2]", rows.toString());
    }

    // A second build on the now enabled collection must exit 1 with the message below.
    run = Hosts.hbase(BuildCollection.class.getName(), "build_t", "build_c");
    assertEquals(1, run.exit);
    assertTrue(run.out, run.out.contains("This tool can only build the data of disabled collection."));
  }

  @Test
  public void rowThatSolrRefusesFailsTheBuild() throws Exception {
    try (LunaAdmin admin = Hosts.admin()) {
      admin.createTable(Hosts.table("build_refused"), null);
      try (Table table = admin.getConnection()
          .getTable(Hosts.table("build_refused").getTableName())) {
        // a string field holds no term longer than 32766 bytes
        table.put(Hosts.put("r0", "author", StringUtils.repeat("a", 40000)));
      }
      // The collection is added only after the oversized row is already in the table, so the
      // refusal can only surface during the build.
      admin.addCollectionAsync("build_refused",
          CollectionAdminRequest.createCollection("build_refused", "luna", 1, 1), Hosts.mapping());
    }

    Hosts.Run run = Hosts.hbase(BuildCollection.class.getName(), "build_refused", "build_refused");
    assertEquals(run.out, 1, run.exit);
    // The failed build must leave the collection under its disabled key.
    try (LunaAdmin admin = Hosts.admin()) {
      assertTrue(admin.getTableDescriptor("build_refused")
          .getValue("DISABLED_COLLECTION:build_refused") != null);
    }
  }

  @Test
  public void wrongArgumentCountPrintsUsage() throws Exception {
    // One argument instead of the required two.
    Hosts.Run run = Hosts.hbase(BuildCollection.class.getName(), "only_table");
    assertEquals(1, run.exit);
    assertTrue(run.out, run.out.contains("Must specified table name and collection name."));
    assertTrue(run.out, run.out.contains(
        "hbase org.apache.luna.mapreduce.BuildCollection <table name> <collection name>"));
  }
}
