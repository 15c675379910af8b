/*
 * Exercises LunaAdmin's table and collection lifecycle against the shared hosts: creating tables
 * plain or with a collection, refusing bad mappings and duplicates, and cleaning up after
 * failures. It also covers adding, enabling, updating and deleting collections, and deleting
 * tables. Checks look at three places where state is kept. The first is the HBase descriptor
 * values keyed COLLECTION: or DISABLED_COLLECTION: plus the collection name, holding the row key
 * field, a semicolon and the index mapping as JSON. The second is the mapping znodes, and the
 * third is whether the Solr collection exists. No two tests share a table or collection name.
 */
package org.apache.luna.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.luna.Hosts;
import org.apache.luna.coprocessor.FullTextCoprocessor;
import org.apache.luna.filter.FullTextFilter;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LunaAdminTest {

  /**
   * This is the parent of the per-collection mapping znodes; a collection's index mapping sits at
   * this path plus its name plus /index_mapping.
   */
  private static final String MAPPING_ZNODE = "/luna/collections/";
  private static LunaAdmin admin;

  @BeforeClass
  public static void open() throws IOException {
    admin = Hosts.admin();
  }

  @AfterClass
  public static void close() throws IOException {
    admin.close();
  }

  /**
   * Passes only when the call throws an IOException whose message contains the text. Any other
   * exception propagates, and so does the AssertionError that fail raises when the call returns
   * normally.
   */
  private static void assertFails(String message, Callable<?> call) throws Exception {
    try {
      call.call();
      fail("no error: " + message);
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  private static CollectionAdminRequest.Create create(String collection) {
    // Config luna, one shard and one replica.
    return CollectionAdminRequest.createCollection(collection, "luna", 1, 1);
  }

  /**
   * One indexed field on f:a and one non-indexed field on f:b, with the Solr field names chosen by
   * the caller so a test can pick names the schema does or does not accept.
   */
  private static Mapping mapping(String indexField, String nonIndexField) {
    return new Mapping(Arrays.asList(new ColumnField(indexField, "f:a")),
        Arrays.asList(new ColumnField(nonIndexField, "f:b")));
  }

  @Test
  public void createsPlainTable() throws Exception {
    admin.createTable(Hosts.table("adm_plain"),
        new byte[][] {Bytes.toBytes("g"), Bytes.toBytes("p")});
    assertTrue(admin.tableExists("adm_plain"));
    assertEquals(3, admin.getConnection().getRegionLocator(TableName.valueOf("adm_plain"))
        .getAllRegionLocations().size());
    TableDescriptor desc = admin.getTableDescriptor(Bytes.toBytes("adm_plain"));
    // Without a collection, no coprocessor is attached and no collection is listed.
    assertFalse(desc.hasCoprocessor(FullTextCoprocessor.class.getName()));
    assertEquals(0, admin.getCollections("adm_plain").length);
  }

  @Test
  public void createsTableWithCollectionFromMappingFile() throws Exception {
    admin.createTable(Hosts.table("adm_file"), null,
        CollectionAdminRequest.createCollection("adm_file_c", "luna", 1, 1), "examples/mapping.xml");
    TableDescriptor desc = admin.getTableDescriptor(TableName.valueOf("adm_file"));
    // The descriptor value is the row key field id, a semicolon, then the indexed fields as JSON.
    // The non-indexed note field is left out here and shows up only in the Mapping read back.
    assertEquals("id;{\"author\":\"f:author\",\"title\":\"f:title\",\"content\":\"f:content\"}",
        desc.getValue("COLLECTION:adm_file_c"));
    assertTrue(desc.hasCoprocessor(FullTextCoprocessor.class.getName()));
    assertTrue(admin.collectionExists("adm_file_c"));

    Mapping mapping = admin.getMapping("adm_file_c");
    assertEquals("adm_file", mapping.getTable());
    assertEquals("id", mapping.getRowkey());
    assertEquals("note", mapping.getNonIndexFields().get(0).getName());
    // The znode holds only the JSON part, without the id prefix.
    assertEquals("{\"author\":\"f:author\",\"title\":\"f:title\",\"content\":\"f:content\"}",
        Bytes.toString(Hosts.znode(MAPPING_ZNODE + "adm_file_c/index_mapping")));
    assertEquals("adm_file", admin.getTableName("adm_file_c"));
    assertArrayEquals(new String[] {"adm_file_c"}, admin.getCollections("adm_file"));
    // listTables takes a regular expression. adm_fail from another test also fits it, but that
    // test asserts the table is gone, so one match is expected.
    assertEquals(1, admin.listTables("adm_fil.*").length);
  }

  @Test
  public void refusesMappingThatDoesNotMatchTheSchema() throws Exception {
    // Each of the three calls departs from a valid mapping and expects its own code: the first
    // uses note as both the indexed and the non-indexed field, the second makes author
    // non-indexed, and the third names another table in the mapping.
    assertFails("ERROR 301", () -> {
      admin.createTable(Hosts.table("adm_bad"), null, "adm_bad_c", "luna", 1, 1,
          mapping("note", "note"));
      return null;
    });
    assertFails("ERROR 302", () -> {
      admin.createTable(Hosts.table("adm_bad"), null, "adm_bad_c", "luna", 1, 1,
          mapping("title", "author"));
      return null;
    });
    Mapping otherTable = mapping("title", "note");
    otherTable.setTable("adm_other");
    assertFails("ERROR 303", () -> {
      admin.createTable(Hosts.table("adm_bad"), null, "adm_bad_c", "luna", 1, 1, otherTable);
      return null;
    });
    // After all three refusals, nothing is left behind: no table, no collection and no mapping
    // znode.
    assertFalse(admin.tableExists("adm_bad"));
    assertFalse(admin.collectionExists("adm_bad_c"));
    assertNull(Hosts.znode(MAPPING_ZNODE + "adm_bad_c"));
  }

  @Test
  public void refusesExistingTableOrCollection() throws Exception {
    admin.createTable(Hosts.table("adm_dup"), null, "adm_dup_c", "luna", 1, 1, Hosts.mapping());
    // ERROR 101 is for a table that already exists. ERROR 102 is for a collection already bound
    // elsewhere, even when the table name is new.
    assertFails("ERROR 101", () -> {
      admin.createTable(Hosts.table("adm_dup"), null, "adm_dup_c2", "luna", 1, 1, Hosts.mapping());
      return null;
    });
    assertFails("ERROR 102", () -> {
      admin.createTable(Hosts.table("adm_dup2"), null, "adm_dup_c", "luna", 1, 1, Hosts.mapping());
      return null;
    });
    // The refused call neither creates adm_dup2 nor rebinds adm_dup_c away from adm_dup.
    assertFalse(admin.tableExists("adm_dup2"));
    assertEquals("adm_dup", admin.getTableName("adm_dup_c"));
  }

  @Test
  public void cleansUpWhatItMadeWhenCollectionOrTableFails() throws Exception {
    // Solr refuses the collection: the mapping goes again
    assertFails("numShards must be > 0", () -> {
      // A 0 in the shard position makes Solr reject the create, and the message checked is Solr's
      // own.
      admin.createTable(Hosts.table("adm_fail"), null, "adm_fail_c", "luna", 0, 1,
          Hosts.mapping());
      return null;
    });
    assertNull(Hosts.znode(MAPPING_ZNODE + "adm_fail_c"));
    // HBase refuses a table without families: the collection and the mapping go again
    assertFails("column family", () -> {
      // With valid collection arguments, the Solr collection exists by the time HBase rejects the
      // familyless descriptor, so the asserts below check that it was taken down.
      admin.createTable(TableDescriptorBuilder.newBuilder(TableName.valueOf("adm_fail")).build(),
          null, "adm_fail_c", "luna", 1, 1, Hosts.mapping());
      return null;
    });
    assertFalse(admin.collectionExists("adm_fail_c"));
    assertNull(Hosts.znode(MAPPING_ZNODE + "adm_fail_c"));
    assertFalse(admin.tableExists("adm_fail"));
  }

  @Test
  public void addsCollectionToEmptyTableOnly() throws Exception {
    admin.createTable(Hosts.table("life_add"), null);
    // On an existing empty table, addCollection writes the COLLECTION value and attaches the
    // coprocessor, just as createTable with a collection does.
    admin.addCollection("life_add", create("life_add_c"), Hosts.mapping());
    TableDescriptor desc = admin.getTableDescriptor("life_add");
    assertTrue(desc.getValue("COLLECTION:life_add_c").startsWith("id;"));
    assertTrue(desc.hasCoprocessor(FullTextCoprocessor.class.getName()));
    assertTrue(admin.collectionExists("life_add_c"));

    admin.createTable(Hosts.table("life_full"), null);
    try (Table table = admin.getConnection().getTable(TableName.valueOf("life_full"))) {
      table.put(Hosts.put("row1", "title", "Moon"));
    }
    // A single row is enough for the refusal, and no Solr collection is left behind.
    assertFails("Could not add collection cause table is not empty.", () -> {
      admin.addCollection("life_full", create("life_full_c"), Hosts.mapping());
      return null;
    });
    assertFalse(admin.collectionExists("life_full_c"));
  }

  @Test
  public void addingCollectionConvertsOldVersionMetadata() throws Exception {
    Hosts.createOldVersionTable(admin, "life_old");
    // The old layout names the collection in SOLR_COLLECTION, here equal to the table name, and
    // getCollections still reports it.
    assertArrayEquals(new String[] {"life_old"}, admin.getCollections("life_old"));
    admin.addCollection("life_old", create("life_old_c"), Hosts.mapping());
    TableDescriptor desc = admin.getTableDescriptor("life_old");
    assertNull(desc.getValue("SOLR_COLLECTION"));
    // Adding a collection moves the old entry into a COLLECTION:life_old value even though the old
    // table kept that mapping only in its znode. It equals the new entry because both came from
    // the same mapping file.
    assertEquals(desc.getValue("COLLECTION:life_old_c"), desc.getValue("COLLECTION:life_old"));
    assertEquals(2, admin.getCollections("life_old").length);
  }

  @Test
  public void asyncCollectionIsDisabledUntilEnabled() throws Exception {
    admin.createTable(Hosts.table("life_async"), null);
    admin.addCollectionAsync("life_async", create("life_async_c"), Hosts.mapping());
    TableDescriptor desc = admin.getTableDescriptor("life_async");
    // An async add writes only the DISABLED_COLLECTION value, so scans naming the collection fail
    // as if it were absent.
    assertNotNull(desc.getValue("DISABLED_COLLECTION:life_async_c"));
    assertNull(desc.getValue("COLLECTION:life_async_c"));
    Scan scan = new Scan().setFilter(new FullTextFilter(new SolrQuery("*:*"), "life_async_c"));
    try (Table table = admin.getTable("life_async")) {
      assertFails("Table contains no specified collection.", () -> table.getScanner(scan));
    }

    admin.enableCollection("life_async", "life_async_c");
    desc = admin.getTableDescriptor("life_async");
    assertNull(desc.getValue("DISABLED_COLLECTION:life_async_c"));
    assertTrue(desc.getValue("COLLECTION:life_async_c").startsWith("id;"));
    // Enabling an already enabled collection is expected not to throw, while naming an unknown
    // collection does.
    admin.enableCollection("life_async", "life_async_c");
    assertFails("There's no collection desc on table.", () -> {
      admin.enableCollection("life_async", "life_none");
      return null;
    });
  }

  @Test
  public void updatedMappingIndexesNewColumns() throws Exception {
    admin.createTable(Hosts.table("life_upd"), null, "life_upd_c", "luna", 1, 1, Hosts.mapping());
    Mapping mapping = admin.getMapping("life_upd_c");
    mapping.getIndexFields().add(new ColumnField("content", "f:body"));
    // The mapping lists author, title and content in that order, so after content on f:body is
    // appended, removing index 2 drops the old f:content entry and the new one moves into index 2.
    mapping.getIndexFields().remove(2);
    // The update rewrites both the descriptor value and the znode, as the next asserts check.
    admin.updateMapping("life_upd", "life_upd_c", mapping);

    assertEquals("id;{\"author\":\"f:author\",\"title\":\"f:title\",\"content\":\"f:body\"}",
        admin.getTableDescriptor("life_upd").getValue("COLLECTION:life_upd_c"));
    assertEquals("f:body", admin.getMapping("life_upd_c").getIndexFields().get(2).getColumn());
    assertTrue(new String(Hosts.znode(MAPPING_ZNODE + "life_upd_c/index_mapping"), "UTF-8")
        .contains("\"content\":\"f:body\""));
    try (Table table = admin.getTable("life_upd")) {
      table.put(Hosts.put("row1", "body", "a painter"));
    }
    // getById fetches the Solr document by row key, so the put to f:body must already be indexed
    // as content.
    assertEquals("a painter",
        admin.getSolrClient().getById("life_upd_c", "row1").getFirstValue("content"));
  }

  @Test
  public void deletesCollectionsOfTheirTable() throws Exception {
    admin.createTable(Hosts.table("life_del"), null, "life_del_a", "luna", 1, 1, Hosts.mapping());
    admin.addCollection(TableName.valueOf("life_del"), create("life_del_b"), Hosts.mapping());
    admin.addCollection(TableName.valueOf("life_del"), create("life_del_c"), Hosts.mapping());
    admin.createTable(Hosts.table("life_other"), null);
    // Deletion checks that the collection belongs to the named table before removing anything.
    assertFails("There's no collection named life_del_a exist in table life_other.", () -> {
      admin.deleteCollection("life_other", "life_del_a");
      return null;
    });

    // A normal delete clears the descriptor value, the Solr collection and the mapping znode.
    admin.deleteCollection("life_del", "life_del_a");
    assertNull(admin.getTableDescriptor("life_del").getValue("COLLECTION:life_del_a"));
    assertFalse(admin.collectionExists("life_del_a"));
    assertNull(Hosts.znode(MAPPING_ZNODE + "life_del_a"));

    // a collection whose table lost its descriptor value goes only when forced
    try (Admin hbase = admin.getConnection().getAdmin()) {
      hbase.modifyTable(TableDescriptorBuilder.newBuilder(admin.getTableDescriptor("life_del"))
          .removeValue(Bytes.toBytes("COLLECTION:life_del_b")).build());
    }
    assertFails("There's no collection named life_del_b exist in table life_del.", () -> {
      admin.deleteCollection("life_del", "life_del_b");
      return null;
    });
    assertTrue(admin.collectionExists("life_del_b"));
    // The true flag removes the collection and its znode even though the descriptor no longer
    // names it.
    admin.deleteCollection("life_del", "life_del_b", true);
    assertFalse(admin.collectionExists("life_del_b"));
    assertNull(Hosts.znode(MAPPING_ZNODE + "life_del_b"));

    // collections added disabled go too
    admin.addCollectionAsync("life_del", create("life_del_d"), Hosts.mapping());
    admin.addCollectionAsync("life_del", create("life_del_e"), Hosts.mapping());
    // Deleting a disabled collection removes its DISABLED_COLLECTION value as well.
    admin.deleteCollection("life_del", "life_del_d");
    assertNull(admin.getTableDescriptor("life_del").getValue("DISABLED_COLLECTION:life_del_d"));
    assertFalse(admin.collectionExists("life_del_d"));

    // This removes both the enabled life_del_c and the disabled life_del_e but keeps the table
    // itself.
    admin.deleteAllCollections("life_del");
    assertEquals(0, admin.getCollections("life_del").length);
    assertFalse(admin.collectionExists("life_del_c"));
    assertFalse(admin.collectionExists("life_del_e"));
    assertTrue(admin.tableExists("life_del"));
    // a table without collections takes writes as a plain table
    TableDescriptor desc = admin.getTableDescriptor("life_del");
    assertNull(desc.getValue("DISABLED_COLLECTION:life_del_e"));
    assertFalse(desc.hasCoprocessor(FullTextCoprocessor.class.getName()));
    try (Table table = admin.getTable("life_del")) {
      table.put(Hosts.put("row1", "title", "Moon"));
    }
  }

  @Test
  public void deletesTableWithItsCollectionsAndMappings() throws Exception {
    admin.createTable(Hosts.table("life_drop"), null, "life_drop_a", "luna", 1, 1,
        Hosts.mapping());
    admin.addCollectionAsync("life_drop", create("life_drop_b"), Hosts.mapping());
    // Deleting the table also removes its enabled and disabled collections and both mapping
    // znodes.
    admin.deleteTable("life_drop");
    assertFalse(admin.tableExists("life_drop"));
    for (String collection : new String[] {"life_drop_a", "life_drop_b"}) {
      assertFalse(admin.collectionExists(collection));
      assertNull(Hosts.znode(MAPPING_ZNODE + collection));
    }
    // A second delete of a table that is already gone is expected not to throw.
    admin.deleteTable("life_drop");
  }
}
