package org.apache.luna;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.luna.client.LunaAdmin;
import org.apache.luna.client.Mapping;
import org.apache.luna.util.MappingUtils;
import org.apache.solr.common.cloud.SolrZkClient;

/**
 * Starts the hosts (stubs/hosts) once for all tests, in a process of their own as region servers
 * run apart from clients, on a free ZooKeeper port; and runs the programs through stubs/hbase.
 */
public final class Hosts {

  public static final byte[] F = Bytes.toBytes("f");

  private static int zkPort;

  private Hosts() {
  }

  /**
   * Synchronized, so the hosts start once even when tests call in parallel. A port of 0 means not
   * started yet. Each call returns a new configuration aimed at that port.
   */
  public static synchronized Configuration conf() throws IOException {
    if (0 == zkPort) {
      start();
    }
    Configuration conf = HBaseConfiguration.create();
    conf.setInt(HConstants.ZOOKEEPER_CLIENT_PORT, zkPort);
    conf.setInt(HConstants.HBASE_CLIENT_OPERATION_TIMEOUT, 60000);
    return conf;
  }

  public static LunaAdmin admin() throws IOException {
    return new LunaAdmin(conf());
  }

  /** The example mapping: title, author, content indexed and note not, all in family f. */
  public static Mapping mapping() throws IOException {
    return MappingUtils.mappingFileToBean("examples/mapping.xml");
  }

  public static TableDescriptor table(String name) {
    return TableDescriptorBuilder.newBuilder(TableName.valueOf(name))
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(F)).build();
  }

  /** A put of the given column/value pairs of family f. */
  public static Put put(String row, String... columnsAndValues) {
    Put put = new Put(Bytes.toBytes(row));
    for (int i = 0; i < columnsAndValues.length; i += 2) {
      put.addColumn(F, Bytes.toBytes(columnsAndValues[i]), Bytes.toBytes(columnsAndValues[i + 1]));
    }
    return put;
  }

  /**
   * Creates a table as the older version left it: its collections named in SOLR_COLLECTION,
   * their mappings in the znodes only.
   */
  public static void createOldVersionTable(LunaAdmin admin, String name) throws IOException {
    // The table is made the current way, then its descriptor is rewritten. The collection and its
    // znode mapping stay.
    admin.createTable(table(name), null, name, "luna", 1, 1, mapping());
    try (Admin hbase = admin.getConnection().getAdmin()) {
      hbase.modifyTable(TableDescriptorBuilder.newBuilder(hbase.getDescriptor(TableName.valueOf(name)))
          .removeValue(Bytes.toBytes("COLLECTION:" + name)).setValue("SOLR_COLLECTION", name).build());
    }
  }

  /** The data of a znode, null when there is no such znode. */
  public static byte[] znode(String path) throws Exception {
    // Uses the port set by an earlier conf(), with a 30000 ms timeout.
    try (SolrZkClient zk = new SolrZkClient("127.0.0.1:" + zkPort, 30000)) {
      return zk.exists(path, true) ? zk.getData(path, null, null, true) : null;
    }
  }

  private static void start() throws IOException {
    int port;
    // Binding to port 0 lets the system pick a free port. The socket is closed so stubs/hosts can
    // bind the port itself.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    File log = new File("target/hosts.log");
    Process hosts = new ProcessBuilder("stubs/hosts", String.valueOf(port))
        .redirectErrorStream(true).redirectOutput(log).start();
    // Stops the hosts when the test JVM ends, and waits so they are gone before it exits.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      hosts.destroy();
      try {
        hosts.waitFor();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }));
    try {
      // Waiting also ends when the process dies, so a crash fails at once rather than after 180 s.
      // The check below tells a crash from readiness.
      await(() -> !hosts.isAlive() || new String(Files.readAllBytes(log.toPath()),
          StandardCharsets.UTF_8).contains("Luna hosts ready"), 180);
    } catch (Exception e) {
      throw new IOException("Could not start the hosts in 180 s, see target/hosts.log", e);
    }
    if (!hosts.isAlive()) {
      throw new IOException("Could not start the hosts cause they stopped, see target/hosts.log");
    }
    // Set only once the hosts are ready, so a failed start leaves 0 and the next conf() tries
    // again.
    zkPort = port;
  }

  /** What a program run through stubs/hbase left: its exit code and its output. */
  public static final class Run {
    public final int exit;
    public final String out;

    Run(int exit, String out) {
      this.exit = exit;
      this.out = out;
    }
  }

  /** Runs CLASS through stubs/hbase with the hosts' ZooKeeper port as a generic option. */
  public static Run hbase(String className, String... args) throws Exception {
    // Starts the hosts if this is the first use.
    conf();
    List<String> command = new ArrayList<>(Arrays.asList("stubs/hbase", className,
        "-D" + HConstants.ZOOKEEPER_CLIENT_PORT + "=" + zkPort));
    command.addAll(Arrays.asList(args));
    // Each run gets its own log under target, with output and errors merged.
    File log = File.createTempFile("hbase", ".log", new File("target"));
    Process process = new ProcessBuilder(command).redirectErrorStream(true)
        .redirectOutput(log).start();
    // A run still going after 120 s is killed and the test fails.
    if (!process.waitFor(120, TimeUnit.SECONDS)) {
      process.destroyForcibly();
      throw new AssertionError(className + " did not end within 120 s");
    }
    return new Run(process.exitValue(), new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
  }

  /** Waits up to 20 s for the condition, as Solr makes new documents searchable within 1 s. */
  public static void await(Callable<Boolean> condition) throws Exception {
    await(condition, 20);
  }

  private static void await(Callable<Boolean> condition, int seconds) throws Exception {
    // The multiplication is done in long. The condition is polled every 200 ms; one already true
    // returns at once, and exceptions it throws pass through.
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not met within " + seconds + " s");
      }
      Thread.sleep(200);
    }
  }
}
