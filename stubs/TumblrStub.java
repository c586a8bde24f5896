/*
 * Stand-in for the Tumblr v1 read API, which can't be reached here. It serves the images (.jpg,
 * .png, .gif) and .mp4 videos of one folder, in name order, as the photo and video posts of
 * whatever blog host a request names, and serves the files themselves.
 *
 *   java stubs/TumblrStub.java PORT FOLDER
 *
 * It listens on 127.0.0.1:PORT; the app reaches it through the JVM's proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the user types an ordinary blog host.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TumblrStub {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Tumblr stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Port 0 picks a free port; server.getAddress().getPort() tells which. */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
                if (exchange.getRequestURI().getPath().equals("/api/read")) {
                    send(exchange, read(folder, host, exchange.getRequestURI().getRawQuery()));
                } else {
                    serveFile(exchange, folder);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static String type(File file) {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".gif")) return "photo";
        return name.endsWith(".mp4") ? "video" : null;
    }

    private static String read(File folder, String host, String query) {
        int start = 0;
        int num = 20;
        String type = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? kv[1] : "";
            if (kv[0].equals("start")) start = Integer.parseInt(value);
            if (kv[0].equals("num")) num = Integer.parseInt(value);
            if (kv[0].equals("type") && !value.isEmpty()) type = value;
        }

        File[] all = folder.listFiles();
        Arrays.sort(all);
        List<File> posts = new ArrayList<>();
        for (File file : all) {
            // Every host gets the same posts from this one folder, whereas the real API answers
            // with the named blog's own posts.
            if (type(file) != null && (type == null || type.equals(type(file)))) posts.add(file);
        }

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tumblr version=\"1.0\">")
                .append("<posts start=\"").append(start).append("\" total=\"").append(posts.size()).append("\">\n");
        String base = "http://" + host + "/";
        // num isn't capped here, while the v1 read API returns at most 50 posts per request.
        for (File file : posts.subList(Math.min(start, posts.size()), Math.min(start + num, posts.size()))) {
            String name = escape(file.getName());
            if (type(file).equals("photo")) {
                xml.append("<post type=\"photo\">")
                        .append("<photo-url max-width=\"500\">").append(base).append("500/").append(name).append("</photo-url>")
                        .append("<photo-url max-width=\"1280\">").append(base).append(name).append("</photo-url>");
            } else {
                // The player's HTML, escaped; the app takes the src token of the 500 wide one.
                String id = name.substring(0, name.length() - ".mp4".length());
                xml.append("<post type=\"video\">");
                for (int width : new int[]{250, 500}) {
                    xml.append("<video-player max-width=\"").append(width).append("\">")
                            .append(escape("<video width='" + width + "' controls><source src=\"" + base
                                    + "video_file/" + id + "/" + width + "\" type=\"video/mp4\"></video>"))
                            .append("</video-player>");
                }
            }
            xml.append("</post>\n");
        }
        return xml.append("</posts></tumblr>\n").toString();
    }

    /** The file named by the last path segment that is a file's name, or its name less ".mp4". */
    private static void serveFile(HttpExchange exchange, File folder) throws IOException {
        String[] segments = exchange.getRequestURI().getPath().split("/");
        for (int i = segments.length - 1; i >= 0; i--) {
            for (String name : new String[]{segments[i], segments[i] + ".mp4"}) {
                File file = new File(folder, name);
                if (!segments[i].isEmpty() && file.isFile() && type(file) != null) {
                    // -1 sends Content-Length: 0 for an empty file; 0 would send it chunked.
                    exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                    return;
                }
            }
        }
        exchange.sendResponseHeaders(404, -1);
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
