/*
 * Wraps HBase Admin and Connection calls to create, delete, modify, describe, open, list and check
 * tables, and to test a table for rows. Each method except listTables first rejects a null
 * connection or table argument with an IOException. Admin and scanner resources are opened in
 * try-with-resources so they close even on failure, while the Connection is only borrowed. On
 * failure, createTable, deleteTable, modifyTable and getTable log the table name with
 * Utils.fixExceptionToIOE(e) and rethrow the original exception unchanged.
 */
package org.apache.luna.util;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.filter.KeyOnlyFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBaseUtils {

    private static final Logger LOG = LoggerFactory.getLogger(HBaseUtils.class);

    /**
     * Creates the table pre-split at splitKeys; the descriptor's table name is used only in the
     * error log.
     */
    public static void createTable(
            Connection connection, TableDescriptor desc, byte[][] splitKeys) throws IOException {
        if (null == connection) {
            throw new IOException("Conenction is null.");
        }

        if (null == desc) {
            throw new IOException("Table descriptor is null.");
        }
        try (Admin admin = connection.getAdmin()) {
            admin.createTable(desc, splitKeys);
        } catch (IOException e) {
            LOG.error("Failed to create HBase table[{}]", desc.getTableName().getNameAsString(),
                    Utils.fixExceptionToIOE(e));
            throw e;
        }
    }

    /**
     * Deletes the table if present; a missing table is only logged and the call returns normally.
     */
    public static void deleteTable(
            Connection connection, TableName tableName) throws IOException {
        if (null == connection) {
            throw new IOException("Connection is null.");
        }

        if (null == tableName) {
            throw new IOException("Table name is null.");
        }

        LOG.info("Start to delete table[{}].", tableName.getNameAsString());

        try (Admin admin = connection.getAdmin()) {
            if (!admin.tableExists(tableName)) {
                LOG.info("Table[{}] is not exists.", tableName.getNameAsString());
                return;
            }

            // HBase will not delete an enabled table, so an enabled one is disabled first; an
            // already disabled table skips this step.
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
     * Replaces the table's definition with desc through Admin.modifyTable.
     */
    public static void modifyTable(
            Connection connection, TableName tableName, TableDescriptor desc) throws IOException {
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
            admin.modifyTable(tableName, desc);
        } catch (IOException e) {
            LOG.error("Failed to modify HBase table[{}].", tableName.getNameAsString(),
                    Utils.fixExceptionToIOE(e));
            throw e;
        }
    }

    /**
     * Fetches the current descriptor from the cluster; errors propagate without logging.
     */
    public static TableDescriptor getTableDescriptor(
            Connection connection, TableName tableName) throws IOException {
        if (null == connection) {
            throw new IOException("Conenction is null.");
        }

        if (null == tableName) {
            throw new IOException("Table name is null.");
        }

        try (Admin admin = connection.getAdmin()) {
            return admin.getDescriptor(tableName);
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Opens a Table handle straight from the connection without an Admin; the caller owns the
     * returned Table and must close it.
     */
    public static Table getTable(
            Connection connection, TableName tableName) throws IOException {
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

    public static boolean tableExists(Connection connection, TableName tableName) throws IOException {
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
     * Returns descriptors of every table whose name matches regex, compiled as a java.util.regex
     * Pattern; a null or empty regex is rejected.
     */
    public static TableDescriptor[] listTables(Connection connection, final String regex) throws IOException {
        if (StringUtils.isEmpty(regex)) {
            throw new IOException("Table regex is null.");
        }

        try (Admin admin = connection.getAdmin()) {
            List<TableDescriptor> list = admin.listTableDescriptors(Pattern.compile(regex));
            // Copies the matches into an array of the same length; no match gives a zero-length
            // array.
            return list.toArray(new TableDescriptor[list.size()]);
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Reports whether the table has no rows by reading at most its first row.
     */
    public static boolean isEmpty(Connection connection, TableName tableName) throws IOException {
        if (null == connection) {
            throw new IOException("Connection is null.");
        }

        if (null == tableName) {
            throw new IOException("Table name is null.");
        }

        // Caching 1 fetches one row per round trip and KeyOnlyFilter strips cell values so only
        // keys come back; both scanner and table close on exit.
        try (Table table = connection.getTable(tableName);
             ResultScanner scanner = table.getScanner(new Scan()
                    .setCaching(1)
                    .setSmall(true)
                    .setFilter(new KeyOnlyFilter()))) {
            // A null from next() means the scan found no row, so the table is empty.
            return null == scanner.next();
        } catch (IOException e) {
            throw e;
        }
    }
}
