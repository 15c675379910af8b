/*
 * Chooses ZooKeeper ACLs for new znodes. The Luna root, its collections node and an empty path get
 * the open ACL. Every other path gets creator-all, world-read and full rights for one fixed SASL
 * identity.
 */
package org.apache.luna.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.luna.LunaConstants;
import org.apache.solr.common.cloud.ZkACLProvider;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;

public class LunaZkACLProvider implements ZkACLProvider {
    public static final Id   HBASE_IDS     = new Id("sasl", "hbase@HADOOP.COM");
    public static final ArrayList<ACL> HBASE_ALL_ACL = new ArrayList<ACL>(Collections.singletonList(new ACL(ZooDefs.Perms.ALL, HBASE_IDS)));

    private List<ACL>  acls        = new ArrayList<ACL>();

    public List<ACL> getACLsToAdd(String zNodePath) {
        if (StringUtils.isEmpty(zNodePath) || LunaConstants.LUNA_ZNODE_ROOT.equals(zNodePath)
                || LunaConstants.LUNA_COLLECTIONS_ZNODE.equals(zNodePath)) {
            return ZooDefs.Ids.OPEN_ACL_UNSAFE;
        } else {
            // The combined list is built on the first call for any other path, and the same list
            // object is returned on every later call.
            if (CollectionUtils.isEmpty(acls)) {
                acls.addAll(ZooDefs.Ids.CREATOR_ALL_ACL);
                acls.addAll(ZooDefs.Ids.READ_ACL_UNSAFE);
                acls.addAll(HBASE_ALL_ACL);
            }
            return acls;
        }
    }
}
