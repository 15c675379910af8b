/*
 * Builds ZooKeeper connection strings from the HBase keys hbase.zookeeper.quorum and
 * hbase.zookeeper.property.clientPort, derives the Luna collections connect string from a
 * ZooKeeper run string, and checks node existence with a short-lived SolrZkClient.
 */
package org.apache.luna.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.luna.LunaConstants;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.zookeeper.KeeperException;

public class ZKUtils {

    /**
     * Drops any chroot suffix and appends LUNA_COLLECTIONS_ZNODE; for example
     * "h1:2181,h2:2181/solr" becomes "h1:2181,h2:2181" followed by that constant.
     */
    public static String getLunaZkConnectStr(String zkRun) {
        return stripChroot(zkRun) + LunaConstants.LUNA_COLLECTIONS_ZNODE;
    }

    /**
     * Cuts everything from the last '/' onward; null or blank input is returned unchanged.
     */
    private static String stripChroot(String zkRun) {
        if (zkRun == null || zkRun.trim().length() == 0) {
            return zkRun;
        }
        if (zkRun.lastIndexOf('/') >= 0) {
            return zkRun.substring(0, zkRun.lastIndexOf('/'));
        }
        return zkRun;
    }

    /**
     * Appends the client port to every host: quorum "a,b" with port 2181 becomes "a:2181,b"
     * through the comma replacement, then the trailing append gives "a:2181,b:2181".
     */
    public static String getZKQuorum(Configuration conf) throws IOException {
        if (null == conf) {
            throw new IOException("Configuration is null.");
        }

        String zkQuorum = conf.get("hbase.zookeeper.quorum");
        String zkPort = conf.get("hbase.zookeeper.property.clientPort");
        StringBuilder zk = new StringBuilder(zkQuorum.replaceAll(",", ":" + zkPort + ","));
        zk.append(":").append(zkPort);
        return zk.toString();
    }

    /**
     * Same pairing returned as a list, for example ["a:2181", "b:2181"]; if either key is empty,
     * the IOException names the quorum key when it is empty and the port key otherwise.
     */
    public static List<String> getZKQuorumList(Configuration conf) throws IOException {
        if (null == conf) {
            throw new IOException("Configuration is null.");
        }

        List<String> zkHosts = new ArrayList<>();

        String zkQuorum = conf.get("hbase.zookeeper.quorum");
        String zkPort = conf.get("hbase.zookeeper.property.clientPort");
        if (StringUtils.isNotEmpty(zkQuorum)
                && StringUtils.isNotEmpty(zkPort)) {
            for (String s : zkQuorum.split(",")) {
                zkHosts.add(s + ":" + zkPort);
            }
        } else {
            throw new IOException((StringUtils.isEmpty(zkQuorum) ?
                    "hbase.zookeeper.quorum" : "hbase.zookeeper.property.clientPort")
                    + " is empty.");
        }

        return zkHosts;
    }

    public static boolean nodeExists(ZKWatcher watcher, String zkNode) throws IOException {
        if (null == watcher) {
            throw new IOException("Zookeeper watcher is null.");
        }

        // A new client is opened on each call and closed afterwards; the true flag makes exists
        // retry on connection loss.
        try (SolrZkClient lunaZkClient = new SolrZkClient(watcher.getQuorum(), LunaConstants.ZK_TIMEOUT)) {
            return lunaZkClient.exists(zkNode, true);
        } catch (KeeperException | InterruptedException e) {
            throw Utils.fixExceptionToIOE(e);
        }
    }
}
