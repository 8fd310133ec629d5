// Stand-in for the monitor server at the far end of CMX (an outside server). It accepts CMX
// connections on 127.0.0.1 and serves them with the project's own ConnectionImpl, CoreProcessor
// and MonitorProcessorAS, which hand the monitoring data to an EventHandler.
package com.ibm.pdq.cmx.server;

import com.ibm.pdq.cmx.internal.core.ConnectionImpl;
import com.ibm.pdq.cmx.internal.monitor.MonitorProcessorAS;
import com.ibm.pdq.runtime.internal.DataProperties;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MonitorServer {

    private final ServerSocketChannel server_;
    private final MonitorProcessorAS processor_ = new MonitorProcessorAS();
    private final List<ConnectionImpl> connections_ = new CopyOnWriteArrayList<ConnectionImpl>();

    /** Listens on 127.0.0.1:port (0 picks a free port). */
    public MonitorServer(int port, EventHandler eventHandler) throws IOException {
        processor_.register(eventHandler);
        server_ = ServerSocketChannel.open();
        server_.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        server_.bind(new InetSocketAddress("127.0.0.1", port));
        Thread acceptor = new Thread(this::accept, "monitorserver:" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        try {
            while (server_.isOpen()) {
                SocketChannel channel = server_.accept();
                connections_.add(new ConnectionImpl(channel, processor_));
            }
        }
        catch (IOException e) {
            // closed
        }
    }

    public int getPort() {
        return server_.socket().getLocalPort();
    }

    /** Stops listening and drops every connection. */
    public void close() throws IOException {
        server_.close();
        for (ConnectionImpl connection : connections_) {
            connection.close();
        }
        connections_.clear();
    }

    /** Serves on the port given, or pdq.cmx.monitorPort, and prints each message received. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DataProperties.getPropertyInteger(null, "pdq.cmx.monitorPort");
        MonitorServer server = new MonitorServer(port, (clientProcessId, clientHost, version, data) ->
                System.out.println(clientHost + " " + clientProcessId + " v" + version + " " + Arrays.deepToString(data)));
        System.out.println("monitor server listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
