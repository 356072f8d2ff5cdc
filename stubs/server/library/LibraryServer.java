// Stand-in for the library server, which can't be had here. Start: java <this file> <folder> [port]
// A book is a folder named by its id: book.properties (name, author, type, version, affiliatedLink,
// chapters as id:name,... in order), cover.png, icon.png if any, and <chapter id>.<extension> files.
package library;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class LibraryServer {

    private static final String FILES_URL = "http://library.example/api/media/";
    private static final int PAGE_SIZE = 10;

    private final File library;
    /** Books bought through POST /api/purchases/<id>; no book is purchased before that. */
    private final Set<String> purchased = ConcurrentHashMap.newKeySet();

    private LibraryServer(File library) {
        this.library = library;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        start(new File(args[0]), port);
    }

    public static HttpServer start(File library, int port) throws IOException {
        LibraryServer handler = new LibraryServer(library);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/", handler::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String query = exchange.getRequestURI().getQuery();
        String part = path.length > 2 ? path[2] : "";
        String id = path.length > 3 && path[3].matches("\\d+") && new File(library, path[3] + "/book.properties").isFile() ? path[3] : null;
        File[] files = id != null && path.length == 5 && !path[4].startsWith(".")
                ? new File(library, id).listFiles((dir, name) -> name.equals(path[4]) || name.startsWith(path[4] + ".")) : null;
        if (exchange.getRequestMethod().equals("POST") && part.equals("purchases") && id != null) {
            purchased.add(id);
            send(exchange, 204, null);
        } else if (part.equals("books") && query != null) {
            send(exchange, 200, books(parameter(query, "type"), Integer.parseInt(parameter(query, "page"))));
        } else if (part.equals("media") && id != null && path.length == 4) {
            send(exchange, 200, chapters(id));
        } else if (part.equals("media") && files != null && files.length > 0) {
            send(exchange, 200, Files.readAllBytes(files[0].toPath()));
        } else {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", body != null && body.length > 0 && body[0] == '[' ? "application/json" : "application/octet-stream");
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private Properties properties(String id) throws IOException {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(new File(library, id + "/book.properties"), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    /** One page (from 1) of the books of the type, by id. */
    private byte[] books(String type, int page) throws IOException {
        List<Long> ids = new ArrayList<>();
        for (String name : library.list()) {
            if (name.matches("\\d+") && new File(library, name + "/book.properties").isFile() && properties(name).getProperty("type", "0").equals(type)) {
                ids.add(Long.parseLong(name));
            }
        }
        ids.sort(null);
        StringBuilder json = new StringBuilder("[");
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(ids.size(), page * PAGE_SIZE); i++) {
            String id = String.valueOf(ids.get(i));
            Properties book = properties(id);
            boolean icon = new File(library, id + "/icon.png").isFile();
            json.append(json.length() > 1 ? "," : "").append(String.format(
                    "{\"id\":%s,\"name\":%s,\"author\":%s,\"image\":%s,\"purchased\":%b,\"version\":%s,\"affiliatedLink\":%s,\"affiliatedIcon\":%s}",
                    id, quote(book.getProperty("name", "")), quote(book.getProperty("author", "")), quote(FILES_URL + id + "/cover.png"), purchased.contains(id),
                    book.getProperty("version", "1"), quote(book.getProperty("affiliatedLink", "")), quote(icon ? FILES_URL + id + "/icon.png" : "")));
        }
        return json.append(']').toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] chapters(String id) throws IOException {
        Properties book = properties(id);
        StringBuilder json = new StringBuilder("[");
        String list = book.getProperty("chapters", "");
        int order = 0;
        for (String chapter : list.isEmpty() ? new String[0] : list.split(",")) {
            String[] idAndName = chapter.split(":", 2);
            json.append(order > 0 ? "," : "").append(String.format("{\"id\":%s,\"name\":%s,\"fileVersion\":%s,\"order\":%d}",
                    idAndName[0].trim(), quote(idAndName[1]), book.getProperty("version", "1"), order++));
        }
        return json.append(']').toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
