/*
 * Checks, against the shared hosts, that an HBase scan carrying a FullTextFilter returns the rows
 * a Solr query matches in the collection bound to the table. One table and collection are filled
 * once for the class, and each test compares row keys joined by commas or read with scanner.next.
 * Rows r0 to r6 have titles containing moon and alternate authors a and b, while r7 has the title
 * sun. So title:moon matches seven rows, and author filters split them into even and odd keys.
 */
package org.apache.luna.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.FirstKeyOnlyFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.luna.Hosts;
import org.apache.luna.filter.FullTextFilter;
import org.apache.solr.client.solrj.SolrQuery;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FullTextScanTest {

  private static final byte[] TITLE = Bytes.toBytes("title");
  private static LunaAdmin admin;
  private static Table table;

  @BeforeClass
  public static void createRows() throws Exception {
    admin = Hosts.admin();
    // The collection name scan_c differs from the table name, showing that the filter names a
    // collection rather than a table.
    admin.createTable(Hosts.table("scan_t"), null, "scan_c", "luna", 1, 1, Hosts.mapping());
    table = admin.getTable("scan_t");
    for (int i = 0; i < 7; i++) {
      // Even i gets author a and odd i gets b, so r0, r2, r4 and r6 are a and r1, r3 and r5 are b.
      // r7 below is also a, which the plain filter-list scan at the end of the second test depends
      // on.
      table.put(Hosts.put("r" + i, "title", "moon " + i, "author", i % 2 == 0 ? "a" : "b"));
    }
    table.put(Hosts.put("r7", "title", "sun", "author", "a"));
    // Waits until *:* finds all eight rows, so no test sees a partly built index.
    Hosts.await(() -> 8 == admin.getSolrClient().query("scan_c", new SolrQuery("*:*"))
        .getResults().getNumFound());
  }

  @AfterClass
  public static void close() throws IOException {
    table.close();
    admin.close();
  }

  private static FullTextFilter moon() {
    return new FullTextFilter(new SolrQuery("title:moon"), "scan_c");
  }

  /**
   * The scanner is closed before returning, and a scan with no rows gives the empty string.
   */
  private static String rows(Scan scan) throws IOException {
    List<String> rows = new ArrayList<>();
    try (ResultScanner scanner = table.getScanner(scan)) {
      for (Result result : scanner) {
        rows.add(Bytes.toString(result.getRow()));
      }
    }
    return String.join(",", rows);
  }

  @Test
  public void fullTextFilterReturnsMatchingRowsWithScanColumns() throws IOException {
    try (ResultScanner scanner = table.getScanner(new Scan().addColumn(Hosts.F, TITLE)
        .setFilter(moon()))) {
      Result first = scanner.next();
      assertEquals("r0", Bytes.toString(first.getRow()));
      assertEquals("moon 0", Bytes.toString(first.getValue(Hosts.F, TITLE)));
      // Naming only title yields one cell per row, even though each row also has an author cell.
      assertEquals(1, first.size());
    }
    // Without named columns, the filter yields the seven moon rows in key order, and r7 is left
    // out.
    assertEquals("r0,r1,r2,r3,r4,r5,r6", rows(new Scan().setFilter(moon())));
    // a whole family, no qualifiers named
    try (ResultScanner scanner = table.getScanner(new Scan().addFamily(Hosts.F).setFilter(moon()))) {
      // Naming the whole family brings back both the title and author cells.
      assertEquals(2, scanner.next().size());
    }
  }

  @Test
  public void filterListAppliesItsOtherFiltersToTheSolrRows() throws IOException {
    Filter authorA = new SingleColumnValueFilter(Hosts.F, Bytes.toBytes("author"),
        CompareOperator.EQUAL, Bytes.toBytes("a"));
    assertEquals("r0,r2,r4,r6", rows(new Scan().setFilter(
        new FilterList(FilterList.Operator.MUST_PASS_ALL, authorA, moon()))));
    // pages whose rows are all filtered out are followed by the next ones
    Filter authorB = new SingleColumnValueFilter(Hosts.F, Bytes.toBytes("author"),
        CompareOperator.EQUAL, Bytes.toBytes("b"));
    FullTextFilter onePerPage = new FullTextFilter(new SolrQuery("title:moon").setRows(1), "scan_c");
    // With one row per Solr page, the first page holds only r0, which authorB drops, yet the
    // scanner moves on to the later pages.
    assertEquals("r1,r3,r5", rows(new Scan().setFilter(new FilterList(authorB, onePerPage))));
    try (ResultScanner scanner = table.getScanner(new Scan().setFilter(new FilterList(authorB,
        new FullTextFilter(new SolrQuery("title:moon"), "scan_c"))))) {
      // next(1) must reach r1 past the dropped r0 rather than return an empty array.
      assertEquals("r1", Bytes.toString(scanner.next(1)[0].getRow()));
    }
    // without a full-text filter, a filter list is a plain HBase scan
    assertEquals("r0,r2,r4,r6,r7", rows(new Scan().setFilter(
        new FilterList(FilterList.Operator.MUST_PASS_ALL, authorA, new FirstKeyOnlyFilter()))));
  }

  @Test
  public void startAndStopRowsNarrowTheQuery() throws IOException {
    assertEquals("r2,r3,r4", rows(new Scan().withStartRow(Bytes.toBytes("r2"))
        .withStopRow(Bytes.toBytes("r5")).setFilter(moon())));
    assertEquals("r5,r6", rows(new Scan().withStartRow(Bytes.toBytes("r5")).setFilter(moon())));
    assertEquals("r0,r1", rows(new Scan().withStopRow(Bytes.toBytes("r2")).setFilter(moon())));
    // the range narrows the whole query, and keys are taken as they are
    assertEquals("r2,r3,r4", rows(new Scan().withStartRow(Bytes.toBytes("r2"))
        .withStopRow(Bytes.toBytes("r5"))
        .setFilter(new FullTextFilter(new SolrQuery("title:moon OR title:sun"), "scan_c"))));
    // The start key "r2 a" sorts after r2 and before r3 byte by byte, so r2 is excluded.
    assertEquals("r3,r4", rows(new Scan().withStartRow(Bytes.toBytes("r2 a"))
        .withStopRow(Bytes.toBytes("r5")).setFilter(moon())));
  }

  @Test
  public void scannerPagesThroughSolrByCursor() throws IOException {
    SolrQuery query = new SolrQuery("title:moon").setRows(3);
    // Three rows per page splits the seven matches into pages of 3, 3 and 1, and all of them still
    // come back in order.
    assertEquals("r0,r1,r2,r3,r4,r5,r6", rows(new Scan()
        .setFilter(new FullTextFilter(query, "scan_c"))));

    try (ResultScanner scanner = table.getScanner(new Scan().setFilter(moon()))) {
      // Reading three at a time gives 3 rows, then r3 to r5, then r6 alone, then an empty array
      // once the matches run out.
      assertEquals(3, scanner.next(3).length);
      Result[] next = scanner.next(3);
      assertEquals("r3", Bytes.toString(next[0].getRow()));
      assertEquals("r5", Bytes.toString(next[2].getRow()));
      assertEquals(1, scanner.next(3).length);
      assertEquals(0, scanner.next(3).length);
    }
  }

  @Test
  public void scanWithoutFullTextFilterIsPlain() throws IOException {
    assertEquals("r0,r1,r2,r3,r4,r5,r6,r7", rows(new Scan()));
  }

  @Test
  public void refusesWrongFullTextScans() throws IOException {
    // Each scan is paired by index with the message its getScanner must throw: no collection, a
    // collection not bound to this table, a query without q, and a start row after the stop row.
    Scan[] scans = {
        new Scan().setFilter(new FullTextFilter(new SolrQuery("title:moon"), null)),
        new Scan().setFilter(new FullTextFilter(new SolrQuery("title:moon"), "client_c")),
        new Scan().setFilter(new FullTextFilter(new SolrQuery(), "scan_c")),
        new Scan().withStartRow(Bytes.toBytes("r5")).withStopRow(Bytes.toBytes("r2"))
            .setFilter(moon())};
    String[] messages = {"You must specify one collection to search.",
        "Table contains no specified collection.",
        "Could not reset solr query cause Query is null.",
        "Scan start key greater than end key."};
    for (int i = 0; i < scans.length; i++) {
      try {
        // The IOException is expected from getScanner itself, before any row is read.
        table.getScanner(scans[i]);
        fail("accepted " + messages[i]);
      } catch (IOException e) {
        assertEquals(messages[i], e.getMessage());
      }
    }
  }
}
