/*
 * Checks the ZooKeeper ACLs that LunaZkACLProvider hands out: the root and the two parent znodes
 * stay world-open, while any path below /luna/collections gets creator-all, world-read and full
 * rights for HBASE_IDS.
 */
package org.apache.luna.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.junit.Test;

public class LunaZkACLProviderTest {

  @Test
  public void parentsAreOpenAndMappingsBelongToCreatorAndHBase() {
    LunaZkACLProvider provider = new LunaZkACLProvider();
    for (String path : new String[] {"", "/luna", "/luna/collections"}) {
      assertEquals(ZooDefs.Ids.OPEN_ACL_UNSAFE, provider.getACLsToAdd(path));
    }
    List<ACL> acls = provider.getACLsToAdd("/luna/collections/c1/index_mapping");
    assertEquals(3, acls.size());
    assertTrue(acls.containsAll(ZooDefs.Ids.CREATOR_ALL_ACL));
    assertTrue(acls.containsAll(ZooDefs.Ids.READ_ACL_UNSAFE));
    // Three entries in all: one from CREATOR_ALL_ACL, one from READ_ACL_UNSAFE, and the HBase
    // entry, which is expected at index 2.
    assertEquals(new ACL(ZooDefs.Perms.ALL, LunaZkACLProvider.HBASE_IDS), acls.get(2));
    assertEquals(acls, provider.getACLsToAdd("/luna/collections/c2"));
  }
}
