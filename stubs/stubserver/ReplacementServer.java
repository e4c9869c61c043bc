/*
 * Stand-in for the app's backend servers: the reverse geocoder and elevation API, MyAPI (user,
 * session, e-mail, GW purchase registration), Google's OAuth and subscription APIs (GoogleApi), the search API (Solr-shaped answers) and the block
 * API (mbml-shaped answers). One small HTTP server on the loopback interface, for tests and local
 * runs, answering from the request and from a small data file (see Places).
 *
 * It listens on the port that the URLs in conf.properties name (system property stubserver.port,
 * default 18080). The same port also accepts TLS, because some callers build https:// URLs and
 * others http:// URLs from the same searchapi.url.host: the first byte of each connection tells
 * them apart (0x16 starts a TLS handshake). See LocalTls for the certificate and the trust set-up.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

/**
 * Start with {@link #start()} (idempotent) and stop with {@link #stop()}.
 */
public class ReplacementServer {

    /** Answer body of the ping path, used to recognise an instance started by another class loader. */
    private static final String PING_PATH = "/stubserver/ping";
    private static final String PING_ANSWER = "stubserver";

    private static final int DEFAULT_PORT = 18080;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final int MAX_LINE = 64 * 1024;
    private static final int MAX_BODY = 1024 * 1024;

    private static ReplacementServer running;

    private final int port;
    /** False when another class loader's instance already serves the port (see start). */
    private final boolean owner;
    private ServerSocket serverSocket;
    private ExecutorService workers;
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private SSLContext tls;

    private GeoApi geoApi;
    private MyApi myApi;
    private SearchApi searchApi;
    private GoogleApi googleApi;
    private final ContentApi contentApi = new ContentApi();

    private ReplacementServer(final int port, final boolean owner) {
        this.port = port;
        this.owner = owner;
    }

    /**
     * Starts the server once and returns the running instance; later calls return the same one.
     * Reads the data file (system property stubserver.data, default stubs/data/places.json,
     * relative to the working directory) and conf.properties from the class path.
     */
    public static synchronized ReplacementServer start() {
        if (running != null) {
            return running;
        }
        final int port = Integer.getInteger("stubserver.port", DEFAULT_PORT);
        final ReplacementServer server = new ReplacementServer(port, true);
        try {
            server.open();
        } catch (final BindException e) {
            // Robolectric may load this class in more than one class loader of the same JVM. When
            // the port is already served by such a twin (or by this server in another JVM), use it
            // instead of failing.
            if (isServedByTwin(port)) {
                LocalTls.trustExisting();
                running = new ReplacementServer(port, false);
                return running;
            }
            throw new IllegalStateException("stubserver: port " + port + " is in use", e);
        } catch (final IOException e) {
            throw new IllegalStateException("stubserver: cannot start on port " + port, e);
        }
        running = server;
        return running;
    }

    /**
     * Stops the running instance, if any, and forgets its state (users, sessions). An instance
     * that only uses a twin's port (see start) is just forgotten.
     */
    public static synchronized void stop() {
        if (running == null) {
            return;
        }
        running.close();
        running = null;
    }

    private void open() throws IOException {
        final Places places = Places.load(System.getProperty("stubserver.data", "stubs/data/places.json"));
        geoApi = new GeoApi(places);
        myApi = new MyApi(MyApi.loadConf());
        searchApi = new SearchApi(places);
        googleApi = new GoogleApi(MyApi.loadConf(), "stubs/data/subscriptions.json");

        final ServerSocket socket = new ServerSocket();
        try {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (final IOException e) {
            socket.close();
            throw e;
        }
        serverSocket = socket;

        tls = LocalTls.prepare();

        workers = Executors.newCachedThreadPool(runnable -> {
            final Thread t = new Thread(runnable, "stubserver-worker");
            t.setDaemon(true);
            return t;
        });
        final Thread acceptor = new Thread(this::acceptLoop, "stubserver-accept-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void close() {
        if (!owner) {
            return;
        }
        try {
            serverSocket.close();
        } catch (final IOException ignored) {
            // already closed
        }
        for (final Socket s : openSockets) {
            closeQuietly(s);
        }
        workers.shutdownNow();
    }

    private static boolean isServedByTwin(final int port) {
        try {
            final HttpURLConnection c = (HttpURLConnection) new URL(
                    "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + PING_PATH)
                    .openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                return c.getResponseCode() == 200
                        && PING_ANSWER.equals(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
            } finally {
                c.disconnect();
            }
        } catch (final IOException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Connections

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (final IOException e) {
                if (serverSocket.isClosed()) {
                    return;
                }
                continue;
            }
            openSockets.add(socket);
            try {
                workers.execute(() -> serve(socket));
            } catch (final RuntimeException e) {
                // rejected after stop()
                closeQuietly(socket);
            }
        }
    }

    private void serve(final Socket raw) {
        Socket socket = raw;
        try {
            raw.setSoTimeout(READ_TIMEOUT_MS);
            final InputStream rawIn = raw.getInputStream();
            final int first = rawIn.read();
            if (first < 0) {
                return;
            }
            final InputStream peeked = new ByteArrayInputStream(new byte[]{(byte) first});
            final InputStream in;
            final OutputStream out;
            if (first == 0x16) {
                // A TLS ClientHello: hand the connection, with the byte already read, to TLS.
                if (tls == null) {
                    return;
                }
                final SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(raw, peeked, true);
                ssl.setUseClientMode(false);
                socket = ssl;
                openSockets.add(ssl);
                in = ssl.getInputStream();
                out = ssl.getOutputStream();
            } else {
                in = new SequenceInputStream(peeked, rawIn);
                out = raw.getOutputStream();
            }

            final Request request = Request.read(in);
            if (request == null) {
                return;
            }
            Response response;
            try {
                response = dispatch(request);
            } catch (final IllegalArgumentException e) {
                response = Response.text(400, String.valueOf(e.getMessage()));
            } catch (final Exception e) {
                response = Response.text(500, e.toString());
            }
            response.write(out, "HEAD".equals(request.method));
        } catch (final IOException e) {
            // the client went away or sent garbage: nothing to answer
        } finally {
            openSockets.remove(raw);
            openSockets.remove(socket);
            closeQuietly(socket);
            closeQuietly(raw);
        }
    }

    private Response dispatch(final Request r) throws Exception {
        final String path = r.path;
        if (PING_PATH.equals(path)) {
            return Response.text(200, PING_ANSWER);
        }
        if (path.startsWith("/m/maps/") && path.endsWith("/ReverseGeocoder.json")) {
            return geoApi.reverseGeocode(r);
        }
        if (path.equals("/geoapi/elev/json")) {
            return geoApi.elevation(r);
        }
        if (myApi.handles(path)) {
            return myApi.handle(r);
        }
        if (googleApi.handles(path)) {
            return googleApi.handle(r);
        }
        if (path.startsWith("/search/")) {
            return searchApi.search(r);
        }
        if (RouteApi.handles(path)) {
            return RouteApi.handle(r);
        }
        if (path.startsWith("/map/uc/")) {
            return searchApi.block(r);
        }
        if (ContentApi.handles(path)) {
            return contentApi.handle(r);
        }
        return Response.text(404, "not found: " + path);
    }

    private static void closeQuietly(final Socket s) {
        try {
            s.close();
        } catch (final IOException ignored) {
            // nothing to do
        }
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP/1.1, just what the app's clients send: a request line, headers, and an optional body
    // (Content-Length or chunked). Each answer closes the connection.

    static final class Request {
        String method;
        /** Path without the query, percent-decoded. */
        String path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        /** First value of a query parameter, or null. */
        String param(final String name) {
            final List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /** Header value (name case-insensitive), or null. */
        String header(final String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /** Value of a cookie sent in the Cookie header, or null. */
        String cookie(final String name) {
            final String cookies = header("Cookie");
            if (cookies == null) {
                return null;
            }
            for (final String part : cookies.split(";")) {
                final int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
                    return part.substring(eq + 1).trim();
                }
            }
            return null;
        }

        static Request read(final InputStream in) throws IOException {
            final String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return null;
            }
            final String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                throw new IOException("bad request line");
            }
            final Request r = new Request();
            r.method = parts[0].toUpperCase(Locale.ROOT);
            String target = parts[1];
            // absolute-form (sent to proxies): keep the path and the query only
            if (target.startsWith("http://") || target.startsWith("https://")) {
                final int slash = target.indexOf('/', target.indexOf("//") + 2);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            final int q = target.indexOf('?');
            r.path = decode(q < 0 ? target : target.substring(0, q), false);
            if (q >= 0) {
                parseQuery(target.substring(q + 1), r.params);
            }

            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                final int colon = line.indexOf(':');
                if (colon > 0) {
                    final String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                    final String value = line.substring(colon + 1).trim();
                    // repeated headers (e.g. Cookie) are joined the way HTTP allows
                    r.headers.merge(name, value, (a, b) -> "cookie".equals(name) ? a + "; " + b : a + ", " + b);
                }
            }

            final String te = r.header("Transfer-Encoding");
            final String length = r.header("Content-Length");
            if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
                r.body = readChunked(in);
            } else if (length != null) {
                final int n = Integer.parseInt(length.trim());
                if (n < 0 || n > MAX_BODY) {
                    throw new IOException("bad Content-Length");
                }
                r.body = in.readNBytes(n);
            }
            return r;
        }

        private static byte[] readChunked(final InputStream in) throws IOException {
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                final String sizeLine = readLine(in);
                if (sizeLine == null) {
                    throw new IOException("truncated chunked body");
                }
                final int semi = sizeLine.indexOf(';');
                final int size = Integer.parseInt((semi < 0 ? sizeLine : sizeLine.substring(0, semi)).trim(), 16);
                if (size == 0) {
                    String trailer;
                    while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                        // trailers are ignored
                    }
                    return body.toByteArray();
                }
                if (body.size() + size > MAX_BODY) {
                    throw new IOException("body too large");
                }
                body.write(in.readNBytes(size));
                readLine(in);
            }
        }

        /** A line without its CR LF, decoded as UTF-8 (clients may send raw UTF-8 in the target). */
        private static String readLine(final InputStream in) throws IOException {
            final ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                if (b == '\n') {
                    break;
                }
                if (line.size() >= MAX_LINE) {
                    throw new IOException("line too long");
                }
                line.write(b);
            }
            if (b < 0 && line.size() == 0) {
                return null;
            }
            final byte[] bytes = line.toByteArray();
            final int n = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
            return new String(bytes, 0, n, StandardCharsets.UTF_8);
        }

        private static void parseQuery(final String query, final Map<String, List<String>> params) {
            for (final String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                final int eq = pair.indexOf('=');
                final String name = decode(eq < 0 ? pair : pair.substring(0, eq), true);
                final String value = eq < 0 ? "" : decode(pair.substring(eq + 1), true);
                params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }

        /**
         * Percent-decodes as UTF-8; '+' means a space only in the query. A malformed escape is an
         * IllegalArgumentException (answered 400).
         */
        private static String decode(final String s, final boolean plusIsSpace) {
            try {
                return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), "UTF-8");
            } catch (final UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static final class Response {
        private static final DateTimeFormatter HTTP_DATE =
                DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

        final int status;
        final String contentType;
        final byte[] body;

        Response(final int status, final String contentType, final byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(final int status, final JSONObject json) {
            return new Response(status, "application/json; charset=UTF-8",
                    json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Response text(final int status, final String text) {
            return new Response(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        void write(final OutputStream out, final boolean headOnly) throws IOException {
            final StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
            head.append("Date: ").append(HTTP_DATE.format(ZonedDateTime.now(ZoneOffset.UTC))).append("\r\n");
            head.append("Server: stubserver\r\n");
            head.append("Content-Type: ").append(contentType).append("\r\n");
            head.append("Content-Length: ").append(body.length).append("\r\n");
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
            if (!headOnly) {
                out.write(body);
            }
            out.flush();
        }

        private static String reason(final int status) {
            switch (status) {
                case 200: return "OK";
                case 400: return "Bad Request";
                case 403: return "Forbidden";
                case 404: return "Not Found";
                case 405: return "Method Not Allowed";
                default: return status < 500 ? "Error" : "Internal Server Error";
            }
        }
    }
}
