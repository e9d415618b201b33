// Stand-in for the content server, which is outside this code and is not rebuilt here: it serves
// the files of a folder over HTTP on this machine (loopback only), so the app's guide downloads
// (GET <server>guides/guide_<id>.db, see alerts/AlertManager.fetch and the "server" string
// resource) have something to fetch. The build puts the served guides in target/content-server.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Serves the files under a root folder by path: GET /guides/guide_102.db sends
 * root/guides/guide_102.db as application/octet-stream with its Content-Length. Missing files,
 * folders and paths that leave the root get 404; other methods than GET get 405.
 */
public final class ContentServer {

    public static final String DEFAULT_ROOT = "target/content-server";
    public static final int DEFAULT_PORT = 8765;

    private final Path root;
    private final HttpServer server;
    private final ExecutorService executor;

    private ContentServer(Path root, HttpServer server, ExecutorService executor) {
        this.root = root;
        this.server = server;
        this.executor = executor;
    }

    /**
     * Starts serving root on the loopback address; port 0 takes any free port (see getPort).
     */
    public static ContentServer start(File root, int port) throws IOException {
        Path rootPath = root.toPath().toRealPath();
        if (!Files.isDirectory(rootPath)) {
            throw new IOException("Not a folder: " + root);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "content-server");
            thread.setDaemon(true);
            return thread;
        });
        ContentServer contentServer = new ContentServer(rootPath, server, executor);
        server.createContext("/", contentServer::handle);
        server.setExecutor(executor);
        server.start();
        return contentServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "GET");
                sendText(exchange, 405, "Method not allowed");
                return;
            }
            Path file = resolve(exchange.getRequestURI().getPath());
            if (file == null) {
                sendText(exchange, 404, "Not found");
                return;
            }
            long size = Files.size(file);
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // -1: no body (the server then sends Content-Length: 0); otherwise a fixed length.
            exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
            if (size > 0) {
                try (InputStream input = Files.newInputStream(file); OutputStream output = exchange.getResponseBody()) {
                    input.transferTo(output);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The regular file under the root that the request path names, or null.
     */
    private Path resolve(String requestPath) {
        if (requestPath == null || requestPath.indexOf('\0') >= 0) {
            return null;
        }
        String relative = requestPath.replaceFirst("^/+", "");
        if (relative.isEmpty()) {
            return null;
        }
        try {
            Path file = root.resolve(relative).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                return null;
            }
            // Symbolic links must not lead out of the root either.
            Path real = file.toRealPath();
            return real.startsWith(root) ? real : null;
        } catch (InvalidPathException | IOException e) {
            return null;
        }
    }

    private static void sendText(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /**
     * Args: the root folder (default target/content-server), the port (default 8765). Serves until
     * the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : DEFAULT_ROOT);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        ContentServer server = start(root, port);
        System.out.println("Content server: serving " + root.getAbsolutePath() + " on http://localhost:" + server.getPort() + "/");
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            stopped.countDown();
        }));
        stopped.await();
    }
}
