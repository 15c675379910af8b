/*
 * Runs the shell Client as an hbase command and checks what it leaves behind. With full options,
 * it creates a table carrying FullTextCoprocessor, the f family and a COLLECTION: entry, plus a
 * Solr collection linked back to the table. With a mapping that Solr refuses, it fails and creates
 * neither. Without -t, it prints one error line and exits 1.
 */
package org.apache.luna.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.luna.Hosts;
import org.apache.luna.client.LunaAdmin;
import org.apache.luna.coprocessor.FullTextCoprocessor;
import org.junit.Test;

public class ClientTest {

  @Test
  public void createsTableWithCollectionAndMapping() throws Exception {
    // -m is given the examples directory, and the expected descriptor value shows that the mapping
    // inside it is found and used.
    Hosts.Run run = Hosts.hbase(Client.class.getName(), "-t", "client_t", "-m", "examples",
        "-cl", "client_c", "-cf", "luna", "-s", "1", "-r", "1");
    assertEquals(run.out, 0, run.exit);
    try (LunaAdmin admin = Hosts.admin()) {
      TableDescriptor desc = admin.getTableDescriptor("client_t");
      // The value is the row key field, a semicolon, then a JSON map from field name to
      // family:qualifier column.
      assertEquals("id;{\"author\":\"f:author\",\"title\":\"f:title\",\"content\":\"f:content\"}",
          desc.getValue("COLLECTION:client_c"));
      assertTrue(desc.hasCoprocessor(FullTextCoprocessor.class.getName()));
      assertTrue(desc.hasColumnFamily(Hosts.F));
      assertTrue(admin.collectionExists("client_c"));
      assertEquals("client_t", admin.getTableName("client_c"));
    }
  }

  @Test
  public void refusedMappingEndsWithErrorAndLeavesNothing() throws Exception {
    // The file is written under target so that the launched command, run from the same working
    // directory, can read it. Its one field, named missing, is expected to be refused by Solr.
    File mapping = File.createTempFile("bad", ".xml", new File("target"));
    Files.write(mapping.toPath(),
        "<mapping><index><field name=\"missing\" column=\"f:m\"/></index></mapping>"
            .getBytes(StandardCharsets.UTF_8));
    Hosts.Run run = Hosts.hbase(Client.class.getName(), "-t", "press2", "-m", mapping.getPath(),
        "-cl", "press2_idx", "-cf", "luna", "-s", "1", "-r", "1");
    assertNotEquals(0, run.exit);
    // ERROR 301 marks the refusal, and the checks below expect neither the table nor the
    // collection to remain.
    assertTrue(run.out, run.out.contains("ERROR 301"));
    try (LunaAdmin admin = Hosts.admin()) {
      assertFalse(admin.tableExists("press2"));
      assertFalse(admin.collectionExists("press2_idx"));
    }
  }

  @Test
  public void withoutTablePrintsErrorAndExits1() throws Exception {
    Hosts.Run run = Hosts.hbase(Client.class.getName(), "-m", "examples/mapping.xml",
        "-cl", "client_none", "-cf", "luna", "-s", "1", "-r", "1");
    assertEquals(1, run.exit);
    // Apart from surrounding whitespace, the whole output is this one line.
    assertEquals("error: table is a mandatory parameter", run.out.trim());
  }
}
