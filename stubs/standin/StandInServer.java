// Stand-in for the ad servers (config delivery, events, the Belvevo ad endpoint and what it links to): a local HTTP server.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * Serves the files of a data folder on 127.0.0.1 at a free port; in text files "{server}" stands for the server's own
 * base URL. Every request is recorded so a run can read back what was sent; a path with no file answers 200 and an
 * empty body, unless {@link #status} set another status for it.
 */
public final class StandInServer {
    public static final class Request {
        public final String method;
        public final String uri;
        public final String body;

        Request(String method, String uri, String body) {
            this.method = method;
            this.uri = uri;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + uri + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final HttpServer server;
    private final File dataDir;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final Set<String> cuts = ConcurrentHashMap.newKeySet();

    private StandInServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the data folder beside this file (stubs/standin/data), or on the given one. */
    public static StandInServer start(File dataDir) throws IOException {
        return new StandInServer(dataDir);
    }

    public static StandInServer start() throws IOException {
        return start(new File(System.getProperty("standin.data", "stubs/standin/data")));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers the given HTTP status, with no body, to every request whose path starts with the prefix. */
    public void status(String pathPrefix, int status) {
        statuses.put(pathPrefix, status);
    }

    /** Breaks off the body of every answer whose path starts with the prefix halfway, as a dropped connection does. */
    public void cut(String pathPrefix, boolean cut) {
        if (cut) cuts.add(pathPrefix); else cuts.remove(pathPrefix);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The recorded requests whose URI contains the text. */
    public synchronized List<Request> requests(String uriPart) {
        List<Request> found = new ArrayList<>();
        for (Request r : requests) {
            if (r.uri.contains(uriPart)) found.add(r);
        }
        return found;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
        }
        synchronized (this) {
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    new String(body, StandardCharsets.UTF_8)));
        }
        int status = 200;
        byte[] answer = new byte[0];
        for (Map.Entry<String, Integer> e : statuses.entrySet()) {
            if (path.startsWith(e.getKey())) status = e.getValue();
        }
        File file = new File(dataDir, path);
        if (status == 200 && file.isFile() && file.getCanonicalPath().startsWith(dataDir.getCanonicalPath())) {
            answer = Files.readAllBytes(file.toPath());
            String type = contentType(file.getName());
            if (!type.startsWith("video") && !type.startsWith("image")) {
                answer = new String(answer, StandardCharsets.UTF_8).replace("{server}", url()).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        for (String prefix : cuts) {
            if (path.startsWith(prefix)) {
                exchange.sendResponseHeaders(status, 0);
                exchange.getResponseBody().write(answer, 0, answer.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("cut");
            }
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".xml")) return "application/xml";
        if (name.endsWith(".html")) return "text/html";
        return "text/plain";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
