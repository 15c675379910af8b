package org.apache.luna.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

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

public class CollectionLifecycleTest {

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

  private static CollectionAdminRequest.Create create(String collection) {
    return CollectionAdminRequest.createCollection(collection, "luna", 1, 1);
  }

  @Test
  public void addsCollectionToEmptyTableOnly() throws Exception {
    admin.createTable(Hosts.table("life_add"), null);
    admin.addCollection("life_add", create("life_add_c"), Hosts.mapping());
    TableDescriptor desc = admin.getTableDescriptor("life_add");
    assertTrue(desc.getValue("COLLECTION:life_add_c").startsWith("id;"));
    assertTrue(desc.hasCoprocessor(FullTextCoprocessor.class.getName()));
    assertTrue(admin.collectionExists("life_add_c"));

    admin.createTable(Hosts.table("life_full"), null);
    try (Table table = admin.getConnection().getTable(TableName.valueOf("life_full"))) {
      table.put(Hosts.put("row1", "title", "Moon"));
    }
    try {
      admin.addCollection("life_full", create("life_full_c"), Hosts.mapping());
      fail("added a collection to a table with rows");
    } catch (IOException e) {
      assertEquals("Could not add collection cause table is not empty.", e.getMessage());
    }
    assertFalse(admin.collectionExists("life_full_c"));
  }

  @Test
  public void addingCollectionConvertsOldVersionMetadata() throws Exception {
    Hosts.createOldVersionTable(admin, "life_old");
    assertArrayEquals(new String[] {"life_old"}, admin.getCollections("life_old"));
    admin.addCollection("life_old", create("life_old_c"), Hosts.mapping());
    TableDescriptor desc = admin.getTableDescriptor("life_old");
    assertNull(desc.getValue("SOLR_COLLECTION"));
    assertEquals(desc.getValue("COLLECTION:life_old_c"), desc.getValue("COLLECTION:life_old"));
    assertEquals(2, admin.getCollections("life_old").length);
  }

  @Test
  public void asyncCollectionIsDisabledUntilEnabled() throws Exception {
    admin.createTable(Hosts.table("life_async"), null);
    admin.addCollectionAsync("life_async", create("life_async_c"), Hosts.mapping());
    TableDescriptor desc = admin.getTableDescriptor("life_async");
    assertNotNull(desc.getValue("DISABLED_COLLECTION:life_async_c"));
    assertNull(desc.getValue("COLLECTION:life_async_c"));
    Scan scan = new Scan().setFilter(new FullTextFilter(new SolrQuery("*:*"), "life_async_c"));
    try (Table table = admin.getTable("life_async")) {
      table.getScanner(scan);
      fail("searched a disabled collection");
    } catch (IOException e) {
      assertEquals("Table contains no specified collection.", e.getMessage());
    }

    admin.enableCollection("life_async", "life_async_c");
    desc = admin.getTableDescriptor("life_async");
    assertNull(desc.getValue("DISABLED_COLLECTION:life_async_c"));
    assertTrue(desc.getValue("COLLECTION:life_async_c").startsWith("id;"));
    admin.enableCollection("life_async", "life_async_c");
    try {
      admin.enableCollection("life_async", "life_none");
      fail("enabled a collection the table does not have");
    } catch (IOException e) {
      assertEquals("There's no collection desc on table.", e.getMessage());
    }
  }

  @Test
  public void updatedMappingIndexesNewColumns() throws Exception {
    admin.createTable(Hosts.table("life_upd"), null, "life_upd_c", "luna", 1, 1, Hosts.mapping());
    Mapping mapping = admin.getMapping("life_upd_c");
    mapping.getIndexFields().add(new ColumnField("content", "f:body"));
    mapping.getIndexFields().remove(2);
    admin.updateMapping("life_upd", "life_upd_c", mapping);

    assertEquals("id;{\"author\":\"f:author\",\"title\":\"f:title\",\"content\":\"f:body\"}",
        admin.getTableDescriptor("life_upd").getValue("COLLECTION:life_upd_c"));
    assertEquals("f:body", admin.getMapping("life_upd_c").getIndexFields().get(2).getColumn());
    assertTrue(new String(Hosts.znode(MAPPING_ZNODE + "life_upd_c/index_mapping"), "UTF-8")
        .contains("\"content\":\"f:body\""));
    try (Table table = admin.getTable("life_upd")) {
      table.put(Hosts.put("row1", "body", "a painter"));
    }
    assertEquals("a painter",
        admin.getSolrClient().getById("life_upd_c", "row1").getFirstValue("content"));
  }

  @Test
  public void deletesCollectionsOfTheirTable() throws Exception {
    admin.createTable(Hosts.table("life_del"), null, "life_del_a", "luna", 1, 1, Hosts.mapping());
    admin.addCollection(TableName.valueOf("life_del"), create("life_del_b"), Hosts.mapping());
    admin.addCollection(TableName.valueOf("life_del"), create("life_del_c"), Hosts.mapping());
    admin.createTable(Hosts.table("life_other"), null);
    try {
      admin.deleteCollection("life_other", "life_del_a");
      fail("deleted a collection of another table");
    } catch (IOException e) {
      assertEquals("There's no collection named life_del_a exist in table life_other.",
          e.getMessage());
    }

    admin.deleteCollection("life_del", "life_del_a");
    assertNull(admin.getTableDescriptor("life_del").getValue("COLLECTION:life_del_a"));
    assertFalse(admin.collectionExists("life_del_a"));
    assertNull(Hosts.znode(MAPPING_ZNODE + "life_del_a"));

    // a collection whose table lost its descriptor value goes only when forced
    try (Admin hbase = admin.getConnection().getAdmin()) {
      hbase.modifyTable(TableDescriptorBuilder.newBuilder(admin.getTableDescriptor("life_del"))
          .removeValue(Bytes.toBytes("COLLECTION:life_del_b")).build());
    }
    try {
      admin.deleteCollection("life_del", "life_del_b");
      fail("deleted a collection the table does not name");
    } catch (IOException e) {
      assertTrue(admin.collectionExists("life_del_b"));
    }
    admin.deleteCollection("life_del", "life_del_b", true);
    assertFalse(admin.collectionExists("life_del_b"));
    assertNull(Hosts.znode(MAPPING_ZNODE + "life_del_b"));

    admin.deleteAllCollections("life_del");
    assertEquals(0, admin.getCollections("life_del").length);
    assertFalse(admin.collectionExists("life_del_c"));
    assertTrue(admin.tableExists("life_del"));
  }

  @Test
  public void deletesTableWithItsCollectionsAndMappings() throws Exception {
    admin.createTable(Hosts.table("life_drop"), null, "life_drop_a", "luna", 1, 1,
        Hosts.mapping());
    admin.addCollectionAsync("life_drop", create("life_drop_b"), Hosts.mapping());
    admin.deleteTable("life_drop");
    assertFalse(admin.tableExists("life_drop"));
    for (String collection : new String[] {"life_drop_a", "life_drop_b"}) {
      assertFalse(admin.collectionExists(collection));
      assertNull(Hosts.znode(MAPPING_ZNODE + collection));
    }
    admin.deleteTable("life_drop");
  }
}
