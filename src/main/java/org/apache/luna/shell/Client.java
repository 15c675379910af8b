/*
 * Command-line tool that reads a table name, mapping directory, Solr collection, confset, shard
 * count and replica count, then creates the HBase table with family "f" together with the
 * collection through LunaAdmin. main hands the arguments to ToolRunner, which calls run, and run
 * calls parseOptions. That method throws IllegalStateException for bad syntax, a missing option or
 * extra arguments, and run turns this into exit status 1. With help requested, run returns 0 and
 * creates nothing.
 */
package org.apache.luna.shell;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.RegionSplitter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.luna.LunaConstants;
import org.apache.luna.client.LunaAdmin;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command line tool to create HBase table with Solr collection.
 *
 */
public class Client extends Configured implements Tool {

  protected static final Logger LOG = LoggerFactory.getLogger(Client.class);
  // input option
  static final Option TABLE_NAME = new Option("t", "table", true,
      "HBase table name (mandatory)");
  static final Option MAPPING_DIR = new Option("m", "mapping", true,
      "Fields-Columns mapping file directory (mandatory)");
  static final Option COLLECTION_NAME = new Option("cl", "collection", true,
      "Solr collection name (mandatory)");
  static final Option CONFSET_NAME = new Option("cf", "confset", true,
      "Solr confset name (mandatory)");
  static final Option SHARD_NUMBER = new Option("s", "shard", true,
          "Shard number (mandatory)");
  static final Option REPLICA_NUMBER = new Option("r", "replica", true,
          "Replica number (mandatory)");
  static final Option HELP_OPT = new Option("h", "help", false,
      "Show this help and quit");

  /**
   * Returns Command line usage options
   */
  protected Options getOptions() {
    // Builds a new Options instance on each call, holding all seven options.
    Options options = new Options();
    options.addOption(TABLE_NAME);
    options.addOption(MAPPING_DIR);
    options.addOption(COLLECTION_NAME);
    options.addOption(CONFSET_NAME);
    options.addOption(SHARD_NUMBER);
    options.addOption(REPLICA_NUMBER);
    options.addOption(HELP_OPT);
    return options;
  }

  /**
   * Parse command line options
   * @param args command line arguments
   * @return the object which contains parsed command line arguments
   */
  protected CommandLine parseOptions(String[] args) {
    Options options = getOptions();

    CommandLineParser parser = new PosixParser();
    CommandLine cmdLine = null;
    try {
      cmdLine = parser.parse(options, args);
    } catch (ParseException e) {

      // Prints a bare marker and wraps the ParseException; run catches the wrapper and prints its
      // message as well.
      System.out.println("error");
      throw new IllegalStateException(e);
    }
    // Help is checked before the mandatory options, so -h alone prints usage instead of failing on
    // missing values.
    if (cmdLine.hasOption(HELP_OPT.getOpt())) {
      new HelpFormatter().printHelp(Client.class.getName(), options);
      // The caller checks the help option again to exit with 0.
      return cmdLine;
    }

    // Checks run in this order and stop at the first gap, so with only -cl missing the message
    // reads "collection is a mandatory parameter".
    for (Option option : new Option[] {TABLE_NAME, MAPPING_DIR, COLLECTION_NAME, CONFSET_NAME,
        SHARD_NUMBER, REPLICA_NUMBER}) {
      if (!cmdLine.hasOption(option.getOpt())) {
        throw new IllegalStateException(option.getLongOpt()
            + " is a mandatory " + "parameter");
      }
    }

    // Leftover positional arguments are rejected rather than ignored.
    if (!cmdLine.getArgList().isEmpty()) {
      throw new IllegalStateException("Got unexpected extra parameters: "
          + cmdLine.getArgList());
    }
    return cmdLine;
  }

  @Override
  public int run(String[] args) throws Exception {
    // Layers the HBase resource settings onto the configuration that ToolRunner supplied.
    Configuration conf = HBaseConfiguration.create(getConf());

    CommandLine cmdLine = null;
    try {
      cmdLine = parseOptions(args);
    } catch (IllegalStateException e) {
      System.out.println("error: " + e.getMessage());
      return 1;
    }
    if (cmdLine.hasOption(HELP_OPT.getOpt())) {
      return 0;
    }

    String table = cmdLine.getOptionValue(TABLE_NAME.getOpt());
    String mapping = cmdLine.getOptionValue(MAPPING_DIR.getOpt());
    String collection = cmdLine.getOptionValue(COLLECTION_NAME.getOpt());
    String confset = cmdLine.getOptionValue(CONFSET_NAME.getOpt());
    // A non-numeric shard or replica value throws NumberFormatException here, and it propagates
    // out of run because only IllegalStateException is caught above.
    int shard = Integer.valueOf(cmdLine.getOptionValue(SHARD_NUMBER.getOpt()));
    int replica = Integer.valueOf(cmdLine.getOptionValue(REPLICA_NUMBER.getOpt()));

    // The request is only built here; it reaches Solr through createTable together with the table.
    CollectionAdminRequest.Create create =
        CollectionAdminRequest.createCollection(collection, confset, shard, replica);

    // try-with-resources closes the admin even if table creation throws.
    try (LunaAdmin admin = new LunaAdmin(conf, LunaConstants.SOLR_ZNODE_PARENT)) {
    HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(table));
    desc.addFamily(new HColumnDescriptor(Bytes.toBytes("f")));

    // hex splitter for the region split keys
    admin.createTable(
            desc,
            RegionSplitter.newSplitAlgoInstance(conf,
                    RegionSplitter.HexStringSplit.class.getName()).split(1),
            create, mapping);
    }

    // Reached only when createTable returns without throwing; its exceptions propagate to
    // ToolRunner.
    return 0;
  }

  public static void main(String[] args) throws Exception {
    // ToolRunner applies generic Hadoop options such as -D to the configuration and passes the
    // remaining arguments to run.
    int exitStatus = ToolRunner.run(new Client(), args);
    System.exit(exitStatus);
  }
}
