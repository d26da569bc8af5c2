// Stand-in for Instagram's post server, which can't be reached here. It answers a post's JSON
// (any path ending in /p/<shortcode>/, asked with ?__a=1) in Instagram's field names, built from a
// folder of posts, and serves the media that the JSON links. Listens on loopback only.
// DIR/<shortcode>/ holds a post's media files and a file "owner" with its owner's name, or a file
// "moved" with the shortcode of the post it moved to.
// Run: java stubs/instagram/InstagramServer.java PORT DIR
package instagram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class InstagramServer {

    private static final Pattern POST = Pattern.compile("(.*/p/)([^/]+)/");
    private static final Pattern MEDIA = Pattern.compile("/media/([^/]+)/(?:(\\d+)/)?([^/]+)");
    /** The widths of an image's display resources, from small to large. */
    private static final int[] WIDTHS = {320, 640, 1080};

    private final HttpServer mServer;
    private final File mPosts;

    public InstagramServer(int port, File posts) throws IOException {
        mPosts = posts;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        InstagramServer server = new InstagramServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Posts of " + args[1] + " at http://127.0.0.1:" + server.getPort() + "/instagram.com/p/<shortcode>/");
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Matcher post = POST.matcher(path);
        Matcher media = MEDIA.matcher(path);
        File dir = post.matches() ? new File(mPosts, post.group(2)) : null;
        File file = media.matches() ? new File(new File(mPosts, media.group(1)), media.group(3)) : null;
        if (dir != null && dir.isDirectory()) {
            File moved = new File(dir, "moved");
            if (moved.isFile()) {
                exchange.getResponseHeaders().set("Location",
                        host + post.group(1) + read(moved) + "/" + (query == null ? "" : "?" + query));
                exchange.sendResponseHeaders(301, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                // The JSON points media at this server's own /media/ paths, whereas Instagram's
                // links point at its separate content hosts.
                send(exchange, postJson(dir, host + "/media/" + dir.getName() + "/").getBytes(StandardCharsets.UTF_8));
            }
        } else if (file != null && file.isFile()) {
            exchange.getResponseHeaders().set("Content-Type", String.valueOf(URLConnection.guessContentTypeFromName(file.getName())));
            send(exchange, media.group(2) == null ? Files.readAllBytes(file.toPath()) : scaled(file, Integer.parseInt(media.group(2))));
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    /** graphql.shortcode_media of a post; a post of several files lists each as a sidecar child. */
    private static String postJson(File dir, String base) throws IOException {
        List<File> files = new ArrayList<>();
        File[] all = dir.listFiles();
        Arrays.sort(all);
        for (File file : all) {
            if (!file.getName().equals("owner")) files.add(file);
        }
        // Writes only the owner's username and the media fields; Instagram's shortcode_media also
        // carries fields such as id, shortcode and __typename.
        StringBuilder json = new StringBuilder("{\"graphql\":{\"shortcode_media\":{\"owner\":{\"username\":").append(quote(read(new File(dir, "owner")))).append("},")
                .append(node(files.get(0), base));
        if (files.size() > 1) {
            json.append(",\"edge_sidecar_to_children\":{\"edges\":[");
            for (int i = 0; i < files.size(); i++) {
                json.append(i > 0 ? "," : "").append("{\"node\":{").append(node(files.get(i), base)).append("}}");
            }
            json.append("]}");
        }
        return json.append("}}}").toString();
    }

    /** The fields of one media file: a video's URL, or an image's display resources. */
    private static String node(File file, String base) {
        if (isVideo(file)) {
            return "\"is_video\":true,\"video_url\":" + quote(base + file.getName());
        }
        StringBuilder json = new StringBuilder("\"is_video\":false,\"display_resources\":[");
        for (int i = 0; i < WIDTHS.length; i++) {
            json.append(i > 0 ? "," : "").append("{\"src\":").append(quote(base + WIDTHS[i] + "/" + file.getName()))
                    .append(",\"config_width\":").append(WIDTHS[i]).append("}");
        }
        return json.append("]").toString();
    }

    private static boolean isVideo(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null && type.startsWith("video");
    }

    /** The image at most this wide, keeping its proportions. */
    private static byte[] scaled(File file, int width) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null || image.getWidth() <= width) return Files.readAllBytes(file.toPath());
        int height = Math.max(1, image.getHeight() * width / image.getWidth());
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        small.createGraphics().drawImage(image, 0, 0, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, file.getName().toLowerCase().endsWith(".png") ? "png" : "jpg", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
