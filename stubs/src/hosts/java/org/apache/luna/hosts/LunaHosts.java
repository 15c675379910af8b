/*
 * Stand-in for the cluster that Luna is installed on, not Luna's code: it runs the real ZooKeeper,
 * HBase (one master, one region server, on the local filesystem) and one SolrCloud node, all on
 * 127.0.0.1, in this one process. Luna's classes and SolrJ are on its classpath, as an installed
 * Luna jar is on a region server's, so tables load FullTextCoprocessor from their descriptors.
 * Solr lives under the ZooKeeper chroot /solr, with the example configset "luna" uploaded.
 *
 * Usage: stubs/hosts [zookeeper client port, 2181 when not given]
 */
package org.apache.luna.hosts;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HConstants;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZkConfigManager;

public class LunaHosts {

  public static void main(String[] args) throws Exception {
    int zkPort = args.length > 0 ? Integer.parseInt(args[0]) : HConstants.DEFAULT_ZOOKEEPER_CLIENT_PORT;
    File dir = Files.createTempDirectory("luna-hosts").toFile();
    System.setProperty("test.build.data.basedirectory", dir.getPath());
    System.setProperty("solr.log.dir", dir.getPath());

    HBaseTestingUtility hbase = new HBaseTestingUtility();
    Configuration conf = hbase.getConfiguration();
    conf.setInt(HConstants.MASTER_INFO_PORT, -1);
    conf.setInt(HConstants.REGIONSERVER_INFO_PORT, -1);
    if (hbase.startMiniZKCluster(1, zkPort).getClientPort() != zkPort) {
      throw new IllegalStateException("Could not start ZooKeeper cause port " + zkPort + " is in use.");
    }
    hbase.startMiniHBaseCluster();

    String zkAddress = "127.0.0.1:" + zkPort;
    try (SolrZkClient zk = new SolrZkClient(zkAddress, 30000)) {
      zk.makePath("/solr", false, true);
    }
    try (SolrZkClient zk = new SolrZkClient(zkAddress + "/solr", 30000)) {
      new ZkConfigManager(zk).uploadConfigDir(resource("configsets/luna"), "luna");
    }
    Path solrHome = new File(dir, "solr").toPath();
    Files.createDirectories(solrHome);
    try (InputStream in = LunaHosts.class.getResourceAsStream("/solr.xml")) {
      Files.copy(in, solrHome.resolve("solr.xml"));
    }
    System.setProperty("zkHost", zkAddress + "/solr");
    JettySolrRunner solr = new JettySolrRunner(solrHome.toString(),
        JettyConfig.builder().setPort(0).setContext("/solr").build());
    solr.start();

    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        solr.stop();
        hbase.shutdownMiniCluster();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }));
    System.out.println("Luna hosts ready: ZooKeeper " + zkAddress + ", Solr " + solr.getBaseUrl());
    Thread.currentThread().join();
  }

  private static Path resource(String name) throws Exception {
    return Paths.get(LunaHosts.class.getResource("/" + name).toURI());
  }
}
