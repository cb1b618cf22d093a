/*
 * Stand-in for the album server: serves a folder of pictures, each sub-folder an album named by its
 * id. /api/index?...&a=<id> answers {"items":[{"lien":"<URL of /pics/<id>/<file>>"},...]} in name order.
 */
package app.misavio.banat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class AlbumServer {
    private final File root;
    private final HttpServer server;

    public AlbumServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/index", this::index);
        server.createContext("/pics/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath().substring("/pics/".length()));
            send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
        });
        server.start();
    }

    public String indexUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/api/index";
    }

    public void stop() {
        server.stop(0);
    }

    private void index(HttpExchange exchange) throws IOException {
        String id = "";
        for (String param : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            if (param.startsWith("a=")) {
                id = param.substring(2);
            }
        }
        String[] names = new File(root, id).list();
        names = names == null ? new String[0] : names;
        Arrays.sort(names);
        StringBuilder json = new StringBuilder("{\"items\":[");
        for (String name : names) {
            String url = indexUrl().replace("/api/index", "/pics/") + id + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
            json.append(json.length() > 10 ? "," : "").append("{\"lien\":\"").append(url).append("\"}");
        }
        send(exchange, 200, json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
