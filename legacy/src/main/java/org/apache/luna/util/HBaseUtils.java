package org.apache.luna.util;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.KeyOnlyFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static HBase admin helpers. Each call opens and closes its own Admin; the caller owns and closes
 * the Connection.
 */
public class HBaseUtils {

  private static final Logger LOG = LoggerFactory.getLogger(HBaseUtils.class);

  /**
   * Create new HBase table.
   * 
   * @param connection
   * @param desc
   * @param splitKeys
   * @throws IOException
   */
  public static void createTable(Connection connection, HTableDescriptor desc,
      byte[][] splitKeys) throws IOException {
    // Null arguments are reported as IOException, not NullPointerException.
    if (null == connection) {
      throw new IOException("Conenction is null.");
    }
    if (null == desc) {
      throw new IOException("Table descriptor is null.");
    }
    try (Admin admin = connection.getAdmin()) {
      admin.createTable(desc, splitKeys);
    } catch (IOException e) {
      // Failures are logged and the original exception is rethrown.
      LOG.error("Failed to create HBase table[{}]",
          desc.getTableName().getNameAsString(), Utils.fixExceptionToIOE(e));
      throw e;
    }
  }

  /**
   * Delete HBase table.
   * 
   * @param connection
   * @param tableName
   * @throws IOException
   */
  public static void deleteTable(Connection connection, TableName tableName)
      throws IOException {
    if (null == connection) {
      throw new IOException("Connection is null.");
    }
    if (null == tableName) {
      throw new IOException("Table name is null.");
    }
    LOG.info("Start to delete table[{}].", tableName.getNameAsString());

    try (Admin admin = connection.getAdmin()) {
      // Deleting a table that does not exist is a no-op.
      if (!admin.tableExists(tableName)) {
        LOG.info("Table[{}] is not exists.", tableName.getNameAsString());
        return;
      }
      // HBase only deletes disabled tables, and disabling an already disabled table fails, so
      // disable only when enabled.
      if (admin.isTableEnabled(tableName)) {
        admin.disableTable(tableName);
      }
      admin.deleteTable(tableName);
    } catch (IOException e) {
      LOG.error("Failed to delete HBase table[{}]", tableName.getNameAsString(),
          Utils.fixExceptionToIOE(e));
      throw e;
    }
  }

  /**
   * Modify HBase table descriptor.
   * 
   * @param connection
   * @param tableName
   * @param desc
   * @throws IOException
   */
  public static void modifyTable(Connection connection, TableName tableName,
      HTableDescriptor desc) throws IOException {
    if (null == connection) {
      throw new IOException("Conenction is null.");
    }
    if (null == tableName) {
      throw new IOException("Table name is null.");
    }
    if (null == desc) {
      throw new IOException("Table descriptor is null.");
    }
    try (Admin admin = connection.getAdmin()) {
      // Applies desc as the table's full new descriptor.
      admin.modifyTable(tableName, desc);
    } catch (IOException e) {
      LOG.error("Failed to modify HBase table[{}].",
          tableName.getNameAsString(), Utils.fixExceptionToIOE(e));
      throw e;
    }
  }

  /**
   * Get HBase table descriptor.
   * 
   * @param connection
   * @param tableName
   * @return The {@link HTableDescriptor} of specified table.
   * @throws IOException
   */
  public static HTableDescriptor getTableDescriptor(Connection connection,
      TableName tableName) throws IOException {
    if (null == connection) {
      throw new IOException("Conenction is null.");
    }
    if (null == tableName) {
      throw new IOException("Table name is null.");
    }
    try (Admin admin = connection.getAdmin()) {
      // The Admin is closed when this returns; the descriptor stays usable.
      return admin.getTableDescriptor(tableName);
    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * Get specified HBase table object.
   * 
   * @param connection
   * @param tableName
   * @return The {@link Table} object with specified table.
   * @throws IOException
   */
  public static Table getTable(Connection connection, TableName tableName)
      throws IOException {
    // The returned Table is not closed here; the caller must close it.
    if (null == connection) {
      throw new IOException("Conenction is null.");
    }
    if (null == tableName) {
      throw new IOException("Table name is null.");
    }
    try {
      return connection.getTable(tableName);
    } catch (IOException e) {
      LOG.error("Failed to get HBase table [{}]", tableName.getNameAsString(),
          Utils.fixExceptionToIOE(e));
      throw e;
    }
  }

  /**
   * Check if the specified table exists.
   * 
   * @param connection
   * @param tableName
   * @return true if the table exists.
   */
  public static boolean tableExists(Connection connection, TableName tableName)
      throws IOException {
    if (null == connection) {
      throw new IOException("Conenction is null.");
    }
    if (null == tableName) {
      throw new IOException("Table name is null.");
    }
    try (Admin admin = connection.getAdmin()) {
      return admin.tableExists(tableName);
    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * 
   * @param connection
   * @param regex
   * @return The table descriptors which table name matches the regex.
   * @throws IOException
   */
  public static HTableDescriptor[] listTables(Connection connection,
      String regex) throws IOException {
    // A null or empty regex is rejected.
    if (StringUtils.isEmpty(regex)) {
      throw new IOException("Table regex is null.");
    }
    try (Admin admin = connection.getAdmin()) {
      return admin.listTables(regex);
    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * Check if this HBase table is empty.
   * 
   * @param connection
   * @param tableName
   * @return true if this table is empty.
   * @throws IOException
   */
  public static boolean isEmpty(Connection connection, TableName tableName)
      throws IOException {
    if (null == connection) {
      throw new IOException("Connection is null.");
    }
    if (null == tableName) {
      throw new IOException("Table name is null.");
    }
    // Caching of 1 and KeyOnlyFilter fetch at most the first row's keys, without values; no first
    // row means the table is empty.
    try (Table table = connection.getTable(tableName);
        ResultScanner scanner = table.getScanner(new Scan().setCaching(1).setSmall(true)
            .setFilter(new KeyOnlyFilter()));) {
      return (null == scanner.next());
    } catch (IOException e) {
      throw e;
    }
  }
}
