package org.apache.luna.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.luna.Hosts;
import org.apache.luna.coprocessor.FullTextCoprocessor;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LunaAdminTest {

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

  private static void assertFails(String message, Callable<?> call) throws Exception {
    try {
      call.call();
      fail("no error: " + message);
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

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
    assertFalse(desc.hasCoprocessor(FullTextCoprocessor.class.getName()));
    assertEquals(0, admin.getCollections("adm_plain").length);
  }

  @Test
  public void createsTableWithCollectionFromMappingFile() throws Exception {
    admin.createTable(Hosts.table("adm_file"), null,
        CollectionAdminRequest.createCollection("adm_file_c", "luna", 1, 1), "examples/mapping.xml");
    TableDescriptor desc = admin.getTableDescriptor(TableName.valueOf("adm_file"));
    assertEquals("id;{\"author\":\"f:author\",\"title\":\"f:title\",\"content\":\"f:content\"}",
        desc.getValue("COLLECTION:adm_file_c"));
    assertTrue(desc.hasCoprocessor(FullTextCoprocessor.class.getName()));
    assertTrue(admin.collectionExists("adm_file_c"));

    Mapping mapping = admin.getMapping("adm_file_c");
    assertEquals("adm_file", mapping.getTable());
    assertEquals("id", mapping.getRowkey());
    assertEquals("note", mapping.getNonIndexFields().get(0).getName());
    assertEquals("{\"author\":\"f:author\",\"title\":\"f:title\",\"content\":\"f:content\"}",
        Bytes.toString(Hosts.znode(MAPPING_ZNODE + "adm_file_c/index_mapping")));
    assertEquals("adm_file", admin.getTableName("adm_file_c"));
    assertArrayEquals(new String[] {"adm_file_c"}, admin.getCollections("adm_file"));
    assertEquals(1, admin.listTables("adm_fil.*").length);
  }

  @Test
  public void refusesMappingThatDoesNotMatchTheSchema() throws Exception {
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
    assertFalse(admin.tableExists("adm_bad"));
    assertFalse(admin.collectionExists("adm_bad_c"));
    assertNull(Hosts.znode(MAPPING_ZNODE + "adm_bad_c"));
  }

  @Test
  public void refusesExistingTableOrCollection() throws Exception {
    admin.createTable(Hosts.table("adm_dup"), null, "adm_dup_c", "luna", 1, 1, Hosts.mapping());
    assertFails("ERROR 101", () -> {
      admin.createTable(Hosts.table("adm_dup"), null, "adm_dup_c2", "luna", 1, 1, Hosts.mapping());
      return null;
    });
    assertFails("ERROR 102", () -> {
      admin.createTable(Hosts.table("adm_dup2"), null, "adm_dup_c", "luna", 1, 1, Hosts.mapping());
      return null;
    });
    assertFalse(admin.tableExists("adm_dup2"));
    assertEquals("adm_dup", admin.getTableName("adm_dup_c"));
  }

  @Test
  public void cleansUpWhatItMadeWhenCollectionOrTableFails() throws Exception {
    // Solr refuses the collection: the mapping goes again
    assertFails("numShards must be > 0", () -> {
      admin.createTable(Hosts.table("adm_fail"), null, "adm_fail_c", "luna", 0, 1,
          Hosts.mapping());
      return null;
    });
    assertNull(Hosts.znode(MAPPING_ZNODE + "adm_fail_c"));
    // HBase refuses a table without families: the collection and the mapping go again
    assertFails("column family", () -> {
      admin.createTable(TableDescriptorBuilder.newBuilder(TableName.valueOf("adm_fail")).build(),
          null, "adm_fail_c", "luna", 1, 1, Hosts.mapping());
      return null;
    });
    assertFalse(admin.collectionExists("adm_fail_c"));
    assertNull(Hosts.znode(MAPPING_ZNODE + "adm_fail_c"));
    assertFalse(admin.tableExists("adm_fail"));
  }
}
