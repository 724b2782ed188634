// Stand-in for the podcast host: serves the feeds, episode audio and Shoutcast v1 /7.html of stubs/host/files on this machine.
package com.mivorio.dev413647.app1067694;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP server for the files of one folder. Its address is the podcast_host entity of
 * src/main/res/values/tracks.xml, the one setting the track arrays use. In the .xml feeds it
 * serves, {{host}} is replaced by that address. Start it with
 * {@code mvn -o test-compile && java -cp target/test-classes com.mivorio.dev413647.app1067694.PodcastHost};
 * tests call start() and stop().
 */
public class PodcastHost {

    static final File SETTING_FILE = new File("src/main/res/values/tracks.xml");
    static final File FILES = new File("stubs/host/files");

    private final HttpServer server;
    private final File folder;
    private final String address;

    private PodcastHost(HttpServer server, File folder, String address) {
        this.server = server;
        this.folder = folder;
        this.address = address;
    }

    public static void main(String[] args) throws IOException {
        PodcastHost host = start(args.length > 0 ? new File(args[0]) : FILES);
        System.out.println("Podcast host stand-in serving " + host.folder + " at " + host.address);
    }

    /**
     * The podcast_host setting, e.g. "http://localhost:8765".
     */
    public static String address() throws IOException {
        String xml = new String(Files.readAllBytes(SETTING_FILE.toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<!ENTITY\\s+podcast_host\\s+\"([^\"]+)\"").matcher(xml);
        if (!m.find()) {
            throw new IOException("No podcast_host entity in " + SETTING_FILE);
        }
        return m.group(1);
    }

    public static PodcastHost start() throws IOException {
        return start(FILES);
    }

    /**
     * Serves the folder at the configured address. While another run holds the port, it waits
     * up to 30 s for it.
     */
    public static PodcastHost start(File folder) throws IOException {
        String address = address();
        URL url = new URL(address);
        InetSocketAddress socket = new InetSocketAddress(url.getHost(), url.getPort());
        HttpServer server = null;
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpServer.create(socket, 0);
            }
            catch (BindException e) {
                if (attempt >= 60) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
        PodcastHost host = new PodcastHost(server, folder, address);
        server.createContext("/", host.new FileHandler());
        server.start();
        return host;
    }

    public void stop() {
        server.stop(0);
    }

    private class FileHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath();
                File file = new File(folder, path);
                if (path.contains("..") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                if (path.endsWith(".xml")) {
                    body = new String(body, StandardCharsets.UTF_8).replace("{{host}}", address).getBytes(StandardCharsets.UTF_8);
                }
                exchange.getResponseHeaders().set("Content-Type", contentType(path));
                if ("HEAD".equals(exchange.getRequestMethod())) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                    exchange.sendResponseHeaders(200, -1);
                    return;
                }
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
            finally {
                exchange.close();
            }
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".xml")) {
            return "application/rss+xml; charset=utf-8";
        }
        if (path.endsWith(".html")) {
            return "text/html";
        }
        if (path.endsWith(".wav")) {
            return "audio/wav";
        }
        if (path.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return "application/octet-stream";
    }
}
