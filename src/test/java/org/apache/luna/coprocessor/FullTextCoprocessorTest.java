/*
 * Runs against live HBase and SolrCloud hosts and checks that FullTextCoprocessor mirrors table
 * writes into the table's Solr collection. Each test creates its own table through LunaAdmin,
 * writes with the HBase client, then reads back either the Solr document by row key or the row
 * itself. Together the tests cover partial updates and deletes, a write that Solr rejects,
 * corrupted mapping metadata in the table descriptor, and a table set up the old way. Several also
 * check that the single region server is still there after a failure.
 */
package org.apache.luna.coprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.luna.Hosts;
import org.apache.luna.client.LunaAdmin;
import org.apache.solr.common.SolrDocument;
import org.junit.Test;

public class FullTextCoprocessorTest {

  @Test
  public void putSetsMappedFieldsAndDeleteClearsThem() throws Exception {
    try (LunaAdmin admin = Hosts.admin()) {
      // The assertions below show what this mapping covers: title, author and content are indexed,
      // and other is not.
      admin.createTable(Hosts.table("cop_t"), null, "cop_c", "luna", 1, 1, Hosts.mapping());
      try (Table table = admin.getTable("cop_t")) {
        table.put(Hosts.put("row1", "title", "Moon", "author", "Maugham", "other", "x"));
        // The second put on row1 adds content, and the test expects title and author from the
        // first put to stay, so the Solr document is updated rather than replaced.
        table.put(Hosts.put("row1", "content", "a painter"));
        SolrDocument doc = admin.getSolrClient().getById("cop_c", "row1");
        assertEquals("Moon", doc.getFirstValue("title"));
        assertEquals("Maugham", doc.getFirstValue("author"));
        assertEquals("a painter", doc.getFirstValue("content"));
        // A column outside the mapping is expected not to reach Solr at all.
        assertNull(doc.getFirstValue("other"));

        // When a row's only column is unmapped, no Solr document is expected, so getById returns
        // null.
        table.put(Hosts.put("row2", "other", "not mapped"));
        assertNull(admin.getSolrClient().getById("cop_c", "row2"));

        // Deleting one column is expected to remove only that field; title must survive.
        table.delete(new Delete(Bytes.toBytes("row1")).addColumns(Hosts.F, Bytes.toBytes("author")));
        doc = admin.getSolrClient().getById("cop_c", "row1");
        assertNull(doc.getFirstValue("author"));
        assertEquals("Moon", doc.getFirstValue("title"));

        // After a whole-row delete, the document must still be non-null for the next lines, but it
        // should hold no mapped field.
        table.delete(new Delete(Bytes.toBytes("row1")));
        doc = admin.getSolrClient().getById("cop_c", "row1");
        assertNull(doc.getFirstValue("title"));
        assertNull(doc.getFirstValue("content"));
      }
    }
  }

  @Test
  public void writeThatSolrRefusesFailsAndRegionServerKeepsWorking() throws Exception {
    try (LunaAdmin admin = Hosts.admin()) {
      admin.createTable(Hosts.table("cop_refused"), null, "cop_refused", "luna", 1, 1,
          Hosts.mapping());
      try (Admin hbase = admin.getConnection().getAdmin();
           Table table = admin.getTable("cop_refused")) {
        try {
          // a string field holds no term longer than 32766 bytes
          table.put(Hosts.put("row1", "author", StringUtils.repeat("a", 40000)));
          // Reaching this line means the put returned normally even though Solr refused the
          // document.
          fail("a write that Solr refused went through");
        } catch (IOException e) {
          // Solr's rejection text is expected to reach the HBase client inside the IOException.
          assertTrue(e.toString(), e.toString().contains("immense term"));
        }
        // After the refusal, the one region server is still registered, and the next put on the
        // same table is indexed normally.
        assertEquals(1, hbase.getRegionServers().size());
        table.put(Hosts.put("row2", "author", "Maugham"));
        assertEquals("Maugham",
            admin.getSolrClient().getById("cop_refused", "row2").getFirstValue("author"));
      }
    }
  }

  @Test
  public void brokenMappingMetadataFailsWrites() throws Exception {
    try (LunaAdmin admin = Hosts.admin()) {
      admin.createTable(Hosts.table("cop_broken"), null, "cop_broken", "luna", 1, 1, Hosts.mapping());
      TableName name = TableName.valueOf("cop_broken");
      try (Admin hbase = admin.getConnection().getAdmin()) {
        // Overwrites the collection entry with a mapping value the coprocessor cannot use. The
        // expected error mentions opening the region, so the bad value is caught when the region
        // starts, not per put.
        hbase.modifyTable(TableDescriptorBuilder.newBuilder(hbase.getDescriptor(name))
            .setValue("COLLECTION:cop_broken", "id;{title:f}").build());
      }
      try (Table table = admin.getConnection().getTable(name)) {
        table.put(Hosts.put("row1", "title", "Moon"));
        fail("a write went through broken mapping metadata");
      } catch (IOException e) {
        assertTrue(e.toString(), e.toString().contains("Errors happened while start/open region."));
      }
    }
  }

  @Test
  public void oldVersionTableIsIndexedAndRegionServerKeepsWorking() throws Exception {
    try (LunaAdmin admin = Hosts.admin()) {
      Hosts.createOldVersionTable(admin, "cop_old");
      try (Admin hbase = admin.getConnection().getAdmin();
           Table table = admin.getTable("cop_old")) {
        table.put(Hosts.put("row1", "title", "Moon"));
        assertEquals("Moon", admin.getSolrClient().getById("cop_old", "row1").getFirstValue("title"));

        // The five-second pause gives any delayed region server failure time to show before the
        // server count is checked.
        Thread.sleep(5000);
        assertEquals(1, hbase.getRegionServers().size());
        table.put(Hosts.put("row2", "title", "Sixpence"));
        // Reads row2 back from HBase rather than Solr, so this checks that the table still accepts
        // and stores writes.
        assertEquals("Sixpence", Bytes.toString(table.get(new Get(Bytes.toBytes("row2")))
            .getValue(Hosts.F, Bytes.toBytes("title"))));
      }
    }
  }
}
