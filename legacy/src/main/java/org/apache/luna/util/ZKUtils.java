/*
 * Builds ZooKeeper connect strings and checks whether a znode exists. getZKQuorum produces the
 * host:port list that SolrUtils uses for its cloud client, and getLunaZkConnectStr replaces the
 * chroot of a connect string with the Luna collections znode.
 */
package org.apache.luna.util;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.luna.LunaConstants;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.zookeeper.KeeperException;

public class ZKUtils {
  public static String getLunaZkConnectStr(String zkRun) {
    return stripChroot(zkRun) + LunaConstants.LUNA_COLLECTIONS_ZNODE;
  }

  /**
   * Cuts at the last '/', so "h1:2181,h2:2181/solr" becomes "h1:2181,h2:2181"; a null or blank
   * string, or one with no '/', is returned unchanged.
   */
  private static String stripChroot(String zkRun) {
    if (zkRun != null && zkRun.trim().length() != 0
        && zkRun.lastIndexOf('/') >= 0) {
      return zkRun.substring(0, zkRun.lastIndexOf('/'));
    }
    return zkRun;
  }

  /**
   * Build the zookeeper connect string with the client port appended to each
   * quorum host.
   * 
   * @param conf
   * @return The zookeeper connect string.
   * @throws IOException
   */
  public static String getZKQuorum(Configuration conf) throws IOException {
    if (null == conf) {
      throw new IOException("Configuration is null.");
    }
    // Adds the port to each host: quorum "a,b,c" with port 2181 gives "a:2181,b:2181,c:2181". The
    // replaceAll covers every host but the last, which the append covers.
    String zkQuorum = conf.get(HConstants.ZOOKEEPER_QUORUM);
    String zkPort = conf.get(HConstants.ZOOKEEPER_CLIENT_PORT);
    StringBuilder zk = new StringBuilder(
        zkQuorum.replaceAll(",", ":" + zkPort + ","));
    zk.append(":").append(zkPort);
    return zk.toString();
  }

  public static boolean nodeExists(ZooKeeperWatcher watcher, String zkNode) throws IOException {
    if (null == watcher) {
      throw new IOException("Zookeeper watcher is null.");
    }

    // Opens a short-lived client on the watcher's quorum for each call, and exists is asked to
    // retry on connection loss.
    try (SolrZkClient lunaZkClient = new SolrZkClient(watcher.getQuorum(), LunaConstants.ZK_TIMEOUT);) {
      return lunaZkClient.exists(zkNode, true);
    } catch (KeeperException | InterruptedException e) {
      throw Utils.fixExceptionToIOE(e);
    }
  }
}
