package tagserver;

import com.calbetor.lib.base.NetWorkHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for the tag server behind url_tag (the maker's server is not to be had): a tiny
 * loopback HTTP server on a free port. A POST to /tag carries {"params": ...} as
 * NetWorkHelper.makeHttpPostRequest sends it; the server decodes params with log1 and answers the
 * decoded fields, encoded with log. A body it cannot decode gets 400, any other path 404.
 */
public class TagServer {
    private final HttpServer server;

    public TagServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tag", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                int code = 200;
                String reply;
                try {
                    JSONObject fields = new JSONObject(NetWorkHelper.log1(new JSONObject(body).getString("params")));
                    reply = NetWorkHelper.log(fields.toString());
                } catch (Exception e) {
                    code = 400;
                    reply = "cannot decode params";
                }
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(code, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
    }

    /**
     * The URL of path on this server, e.g. url("/tag").
     */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }
}
