package org.apache.luna.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.luna.Hosts;
import org.apache.luna.client.LunaAdmin;
import org.apache.luna.coprocessor.FullTextCoprocessor;
import org.junit.Test;

public class ClientTest {

  @Test
  public void createsTableWithCollectionAndMapping() throws Exception {
    Hosts.Run run = Hosts.hbase(Client.class.getName(), "-t", "client_t", "-m", "examples",
        "-cl", "client_c", "-cf", "luna", "-s", "1", "-r", "1");
    assertEquals(run.out, 0, run.exit);
    try (LunaAdmin admin = Hosts.admin()) {
      TableDescriptor desc = admin.getTableDescriptor("client_t");
      assertEquals("id;{\"author\":\"f:author\",\"title\":\"f:title\",\"content\":\"f:content\"}",
          desc.getValue("COLLECTION:client_c"));
      assertTrue(desc.hasCoprocessor(FullTextCoprocessor.class.getName()));
      assertTrue(desc.hasColumnFamily(Hosts.F));
      assertTrue(admin.collectionExists("client_c"));
      assertEquals("client_t", admin.getTableName("client_c"));
    }
  }

  @Test
  public void withoutTablePrintsErrorAndExits1() throws Exception {
    Hosts.Run run = Hosts.hbase(Client.class.getName(), "-m", "examples/mapping.xml",
        "-cl", "client_none", "-cf", "luna", "-s", "1", "-r", "1");
    assertEquals(1, run.exit);
    assertEquals("error", run.out.trim());
  }
}
