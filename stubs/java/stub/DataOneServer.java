// Stand-in for the outside analytics endpoint (DataOne, cloud app report): accepts any POST on 127.0.0.1 and keeps what came.
package stub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DataOneServer {

    /** One post: its path, its query string and its body. */
    public static class Received {
        public final String path;
        public final String query;
        public final String body;

        Received(String path, String query, String body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    private final HttpServer server;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());

    private DataOneServer(HttpServer server) {
        this.server = server;
    }

    public static DataOneServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        DataOneServer dataOne = new DataOneServer(server);
        server.createContext("/", dataOne::handle);
        server.start();
        return dataOne;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address to post to, e.g. the url of the data_one_config parameter. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** What came so far, oldest first. */
    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            NlpServer.send(ex, 405, "{\"errcode\":405,\"description\":\"POST only\"}");
            return;
        }
        received.add(new Received(ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                NlpServer.readBody(ex.getRequestBody())));
        NlpServer.send(ex, 200, "{\"errcode\":0}");
    }
}
