/*
 * Wraps HBase's HTable in a subclass that sits inside the HBase client package, so a table handle
 * can be built from just a table name and an open Connection. The public constructor derives the
 * builder, the retrying-caller factory and the controller factory from that connection, and hands
 * them to HTable with no executor pool.
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.ipc.RpcControllerFactory;

public class LunaTable extends HTable {

  @SuppressWarnings("unused")
private static Object lock = new Object();
  
  private LunaTable(ConnectionImplementation connection, TableBuilderBase builder,
      RpcRetryingCallerFactory rpcCallerFactory, RpcControllerFactory rpcControllerFactory,
      ExecutorService pool) {
    super(connection, builder, rpcCallerFactory, rpcControllerFactory, pool);
  }

  public LunaTable(TableName tableName, Connection connection) throws IOException {
    // The casts are unchecked, so a Connection that is not both a ConnectionImplementation and a
    // ClusterConnection fails here with ClassCastException.
    this(
            (ConnectionImplementation) connection,
            new TableBuilderBase(tableName, ((ClusterConnection) connection)
                    .getConnectionConfiguration()) {
              // This builder only carries the table name and the connection configuration into
              // HTable; calling build on it throws.
              @Override
              public Table build() {
                throw new RuntimeException("Not supported.");
              }
            }, connection instanceof ClusterConnection
                    ? ((ClusterConnection) connection).getNewRpcRetryingCallerFactory(connection
                            .getConfiguration()) : null, RpcControllerFactory.instantiate(connection
                            .getConfiguration()), null);
  }

}
