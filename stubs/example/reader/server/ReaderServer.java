package example.reader.server;

/*
 * Stand-in for the app's own book server at http://reader.example, which can't be had. Written from the app's
 * calls alone (HttpUtil's GETs with JSON replies, DownloadService's book files, SelviRex's image fetches,
 * Fileupload's multipart POST): it answers the paths, parameters and reply keys that the code sends and reads,
 * computed from its in-memory state (Catalog) and serving the files that state names (BookFiles).
 *
 * It listens on port 80 of the address reader.example resolves to, so the JVM needs -Djdk.net.hosts.file=<file>
 * mapping reader.example (and localhost) to a loopback address. Port 80 is a small front: it percent-encodes every
 * byte of the request target (so decoding it once gives back exactly what the app sent, and a raw space or UTF-8
 * byte does not reach com.sun.net.httpserver, which cuts the target at the space or refuses it), asks for one
 * request per connection and pipes the rest both ways to the HttpServer, which listens on a free port of the same
 * address. The app URL-encodes each query value (HttpUtil, Fileupload), so a value is decoded a second time.
 */

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReaderServer implements HttpHandler {
    private static final String RUNNING = "example.reader.server.address";
    private static final ObjectMapper JSON = new ObjectMapper();
    private final Catalog catalog;

    private ReaderServer(Catalog catalog) {
        this.catalog = catalog;
    }

    public static void main(String[] args) throws Exception {
        startOnce();
        System.out.println("reader.example stand-in listening on " + System.getProperty(RUNNING) + ":80");
        new CountDownLatch(1).await();
    }

    /**
     * Starts the server unless this JVM already runs it. Robolectric may load this class once in each sandbox
     * class loader, so the mark is a system property, which all of them share, and not a static field.
     */
    public static void startOnce() throws Exception {
        synchronized (System.getProperties()) {
            if (System.getProperty(RUNNING) == null) {
                System.setProperty(RUNNING, start());
            }
        }
    }

    private static String start() throws Exception {
        InetAddress host = InetAddress.getByName("reader.example");
        final ServerSocket front = new ServerSocket(80, 50, host);
        final HttpServer back = HttpServer.create(new InetSocketAddress(host, 0), 50);
        final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "reader-server");
                t.setDaemon(true);
                return t;
            }
        });
        back.createContext("/", new ReaderServer(new Catalog()));
        back.setExecutor(pool);
        // started from a daemon thread, so that HttpServer's dispatcher thread is a daemon too
        pool.submit(back::start).get();
        pool.execute(() -> {
            try {
                while (true) {
                    final Socket client = front.accept();
                    pool.execute(() -> relay(client, back.getAddress(), pool));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        return host.getHostAddress();
    }

    private static void relay(Socket accepted, InetSocketAddress back, ExecutorService pool) {
        try (Socket client = accepted; Socket server = new Socket(back.getAddress(), back.getPort())) {
            final InputStream in = client.getInputStream();
            final OutputStream out = server.getOutputStream();
            String line = line(in);
            int a = line.indexOf(' '), b = line.lastIndexOf(' ');
            if (a < 0 || b <= a) {
                return;
            }
            StringBuilder head = new StringBuilder(line.substring(0, a + 1));
            for (char ch : line.substring(a + 1, b).toCharArray()) {
                if (ch < 128 && (Character.isLetterOrDigit(ch) || "/?&=-._~,".indexOf(ch) >= 0)) {
                    head.append(ch);
                } else {
                    head.append('%').append(Character.forDigit(ch >> 4, 16)).append(Character.forDigit(ch & 15, 16));
                }
            }
            head.append(line.substring(b)).append("\r\n");
            while ((line = line(in)).length() > 0) {
                if (!line.regionMatches(true, 0, "Connection:", 0, 11)) {
                    head.append(line).append("\r\n");
                }
            }
            out.write(head.append("Connection: close\r\n\r\n").toString().getBytes(BookFiles.LATIN1));
            pool.execute(() -> copy(in, out));
            copy(server.getInputStream(), client.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** A header line read byte by byte (the bytes after it stay in the stream), one char per byte. */
    private static String line(InputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) {
            if (c != '\r') {
                s.append((char) c);
            }
        }
        return s.toString();
    }

    private static void copy(InputStream in, OutputStream out) {
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // the other side has closed
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json;charset=UTF-8";
        byte[] body;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            String[] part = path.equals("/mobile/book/upload.do") && ex.getRequestMethod().equals("POST") ? part(ex, "book") : null;
            synchronized (catalog) {
                if (path.equals("/mobile/book/upload.do")) {
                    status = part == null ? 400 : catalog.upload(q, part[0], part[1].getBytes(BookFiles.LATIN1));
                    body = new byte[0];
                } else if (path.equals("/mobile/download/download.do")) {
                    Catalog.Book b = catalog.download(q);
                    body = b == null ? null : b.file;
                    type = b == null ? type : b.ext.equals("pdf") ? "application/pdf"
                            : b.ext.equals("epub") ? "application/epub+zip" : "text/plain;charset=UTF-8";
                } else if (path.endsWith(".do")) {
                    Map<String, Object> reply = catalog.reply(path, q);
                    body = reply == null ? null : JSON.writeValueAsBytes(reply);
                } else {
                    body = catalog.files.get(path);
                    type = "image/png";
                }
            }
            status = body == null ? 404 : status;
        } catch (RuntimeException e) {
            status = 400;
            body = null;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"), "UTF-8"));
        }
        return q;
    }

    /** The part `name` of a multipart/form-data body as {its filename, its bytes one char per byte}, or null. */
    private static String[] part(HttpExchange ex, String name) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        copy(ex.getRequestBody(), all);
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = type.substring(at + 9).split(";")[0].replace("\"", "").trim();
        for (String part : new String(all.toByteArray(), BookFiles.LATIN1).split(Pattern.quote("--" + boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end > 0 && part.substring(0, end).contains("name=\"" + name + "\"")) {
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, end));
                return new String[] {file.find() ? file.group(1) : null, part.substring(end + 4, part.length() - 2)};
            }
        }
        return null;
    }
}
