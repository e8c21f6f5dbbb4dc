/*
 * Stand-in for the game's server, which is not here: serves the domain list
 * (stubs/server/domainlist.json, or the body it is given) on 127.0.0.1, at the port and path of
 * the URL the app's settings name.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DomainListServer {

    public static HttpServer start(String url) throws IOException {
        return start(url, Files.readAllBytes(Paths.get("stubs/server/domainlist.json")));
    }

    public static HttpServer start(String url, final byte[] body) throws IOException {
        URI uri = URI.create(url);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext(uri.getPath(), new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
