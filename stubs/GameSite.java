/*
 * Stand-in for the game's website (a WordPress site with an updates folder), which can't be had
 * here. It serves the two things the launcher asks of it, from a folder on this machine:
 *
 *   GET /feed/           an RSS 2.0 feed made from the files in <site>/posts/, newest first
 *   GET /updates/<name>  the file <site>/updates/<name>; a missing <name>.zip is made on the fly
 *                        from the folder <site>/updates/<name without .zip>/ when that exists
 *
 * Start it with: java stubs/GameSite.java <site folder> <port>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameSite {

    private final Path site;
    private final String address;

    private GameSite(Path site, String address) {
        this.site = site;
        this.address = address;
    }

    public static void main(String[] args) throws IOException {
        Path site = Path.of(args[0]);
        int port = Integer.parseInt(args[1]);
        GameSite gameSite = new GameSite(site, "http://localhost:" + port);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/feed/", gameSite::feed);
        server.createContext("/updates/", gameSite::update);
        server.start();
        System.out.println("Game site stand-in serving " + site.toAbsolutePath() + " at " + gameSite.address);
    }

    /**
     * One item a post: the first line is the title, the rest the HTML body.
     */
    private void feed(HttpExchange exchange) throws IOException {
        List<Path> posts;
        try (Stream<Path> files = Files.list(site.resolve("posts"))) {
            posts = files.filter(Files::isRegularFile)
                    .sorted(Comparator.comparing(GameSite::modified).reversed().thenComparing(Path::getFileName))
                    .collect(Collectors.toList());
        }
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">\n")
                .append("<channel><title>Elidinis</title><link>").append(address).append("/</link>\n");
        // Every regular file in the posts folder becomes an item, with no paging; a WordPress feed
        // holds only the newest ten posts by default, a number the site's settings can change.
        for (Path post : posts) {
            String text = Files.readString(post, StandardCharsets.UTF_8);
            int end = text.indexOf('\n');
            String title = end < 0 ? text : text.substring(0, end);
            String body = end < 0 ? "" : text.substring(end + 1).trim();
            String name = post.getFileName().toString().replaceFirst("\\.[^.]*$", "");
            // Items carry only a title, link, date, description and content, whereas WordPress
            // feed items also have a guid, an author and categories.
            rss.append("<item><title>").append(xml(title.trim())).append("</title>")
                    .append("<link>").append(address).append("/").append(xml(name)).append("/</link>")
                    .append("<pubDate>").append(httpDate(modified(post))).append("</pubDate>")
                    .append("<description>").append(xml(body)).append("</description>")
                    .append("<content:encoded>").append(xml(body)).append("</content:encoded></item>\n");
        }
        rss.append("</channel></rss>\n");
        exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=UTF-8");
        send(exchange, 200, rss.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void update(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/updates/".length());
        Path file = site.resolve("updates").resolve(name);
        Path folder = site.resolve("updates").resolve(name.replaceFirst("\\.zip$", ""));
        boolean zipFolder = !Files.isRegularFile(file) && name.endsWith(".zip") && Files.isDirectory(folder);
        if (!Files.isRegularFile(file) && !zipFolder) {
            send(exchange, 404, ("No such file: " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }

        long modified = zipFolder ? newest(folder) : modified(file);
        exchange.getResponseHeaders().set("Last-Modified", httpDate(modified));
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        // HTTP dates have whole seconds, so the file's time is cut to seconds before comparing.
        if (since != null && modified / 1000 <= parseHttpDate(since) / 1000) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        send(exchange, 200, zipFolder ? zip(folder) : Files.readAllBytes(file));
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static long newest(Path folder) throws IOException {
        try (Stream<Path> files = Files.walk(folder)) {
            return files.mapToLong(GameSite::modified).max().orElse(0);
        }
    }

    private static long modified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    private static String httpDate(long millis) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC));
    }

    /**
     * A date that can't be read counts as the epoch, so the file is sent whole.
     */
    private static long parseHttpDate(String value) {
        try {
            return ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

}
