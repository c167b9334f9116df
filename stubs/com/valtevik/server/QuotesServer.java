// Replacement for the app's quotes server (shared/api.md): answers every call from quotes-data.json and its own in-memory likes, comments and notification settings.
package com.valtevik.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class QuotesServer {

    public static final String DATA_FILE = "stubs/com/valtevik/server/quotes-data.json";
    private static final Locale TR = new Locale("tr", "TR");
    private static final Pattern AUTHOR_IMAGE = Pattern.compile("images/authors/([^/]+)\\.jpg");
    private static final Pattern BACK_IMAGE = Pattern.compile("images/backgrounds/([1-9]|10)\\.png");

    private final HttpServer server;
    private final List<JSONObject> authors = new ArrayList<>();   // sorted by name, as the app's Collator does
    private final List<JSONObject> poems = new ArrayList<>();     // in the data file's order
    private final Map<String, JSONObject> authorByID = new HashMap<>();
    private final Map<String, JSONObject> poemByID = new HashMap<>();
    // "type/id" -> (device -> time of its like), in the order the likes were given
    private final Map<String, LinkedHashMap<String, Long>> likes = new HashMap<>();
    private final List<JSONObject> comments = new ArrayList<>();  // oldest first
    private final Map<String, String[]> notifications = new HashMap<>(); // device -> {state, time}
    private final Map<String, byte[]> images = new HashMap<>();
    private final Random random = new Random();
    private int lastCommentID = 0;

    private QuotesServer(int port, String dataPath) throws IOException {
        JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8));
            JSONArray a = data.getJSONArray("authors");
            for (int i = 0; i < a.length(); i++) {
                authors.add(a.getJSONObject(i));
                authorByID.put(a.getJSONObject(i).getString("ID"), a.getJSONObject(i));
            }
            JSONArray p = data.getJSONArray("poems");
            for (int i = 0; i < p.length(); i++) {
                poems.add(p.getJSONObject(i));
                poemByID.put(p.getJSONObject(i).getString("ID"), p.getJSONObject(i));
            }
        } catch (org.json.JSONException e) {
            throw new IOException("bad data file " + dataPath, e);
        }
        final Collator collator = Collator.getInstance(TR);
        Collections.sort(authors, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return collator.compare(a.optString("Name"), b.optString("Name"));
            }
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static QuotesServer start(int port) throws IOException {
        return new QuotesServer(port, DATA_FILE);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        QuotesServer quotesServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Quotes server at " + quotesServer.getUrl());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        int status = 200;
        String type = "text/plain; charset=utf-8";
        byte[] body;
        try {
            Matcher authorImage = AUTHOR_IMAGE.matcher(path), backImage = BACK_IMAGE.matcher(path);
            if (authorImage.matches() && authorByID.containsKey(authorImage.group(1))) {
                type = "image/jpeg";
                body = image(path, "jpg", 200, 200, authorImage.group(1).hashCode() * 0.13f);
            } else if (backImage.matches()) {
                type = "image/png";
                body = image(path, "png", 400, 400, Integer.parseInt(backImage.group(1)) / 10f);
            } else {
                Map<String, String> params = new HashMap<>();
                readParams(exchange.getRequestURI().getRawQuery(), params);
                InputStream in = exchange.getRequestBody();
                readParams(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
                String answer = answer(path, params);
                if (answer == null) {
                    status = 404;
                    answer = "not found";
                } else if (answer.startsWith("{")) {
                    type = "application/json; charset=utf-8";
                }
                body = answer.getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void readParams(String raw, Map<String, String> params) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // a plain-coloured placeholder picture, made once
    private byte[] image(String path, String format, int width, int height, float hue) throws IOException {
        byte[] bytes = images.get(path);
        if (bytes == null) {
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB(hue, 0.45f, 0.8f);
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            bytes = out.toByteArray();
            images.put(path, bytes);
        }
        return bytes;
    }

    // the answer to a call, null when the call or its item is unknown
    private String answer(String call, Map<String, String> p) throws Exception {
        String dev = p.getOrDefault("devID", "");
        switch (call) {
            case "getDailyQuotes": {
                List<JSONObject> order = new ArrayList<>(poems);
                Collections.shuffle(order, new Random(LocalDate.now().toEpochDay()));
                JSONArray a = new JSONArray();
                for (JSONObject poem : page(order, p)) {
                    JSONObject author = authorOf(poem);
                    a.put(new JSONObject().put("Name", poem.getString("Name")).put("PoemID", poem.getString("ID"))
                            .put("Text", poem.getString("Text")).put("LikeCount", likeCount("2", poem))
                            .put("authorID", author.getString("ID")).put("authorName", author.getString("Name"))
                            .put("isLiked", isLiked(dev, "2", poem)));
                }
                return new JSONObject().put("daily_quotes", a).toString();
            }
            case "getRandomQuote": {
                List<JSONObject> order = new ArrayList<>(poems);
                Collections.shuffle(order, random);
                JSONArray a = new JSONArray();
                for (JSONObject poem : order.subList(0, Math.min(intParam(p, "count", 1), order.size()))) {
                    a.put(new JSONObject().put("ID", poem.getString("ID")).put("Name", poem.getString("Name"))
                            .put("Text", poem.getString("Text")).put("LikeCount", likeCount("2", poem))
                            .put("isLiked", isLiked(dev, "2", poem)).put("AuthorName", authorOf(poem).getString("Name")));
                }
                return new JSONObject().put("random_quote", a).toString();
            }
            case "setLikeFav": {
                String type = p.getOrDefault("type", "");
                JSONObject item = (type.equals("1") ? authorByID : poemByID).get(p.getOrDefault("id", ""));
                if (item == null || !(type.equals("1") || type.equals("2"))) return null;
                LinkedHashMap<String, Long> itemLikes = likesOf(type, item);
                if (p.getOrDefault("likeType", "").equals("1")) {
                    itemLikes.putIfAbsent(dev, System.currentTimeMillis());
                } else {
                    itemLikes.remove(dev);
                }
                return String.valueOf(itemLikes.size());
            }
            case "getPoemData": {
                JSONObject poem = poemByID.get(p.getOrDefault("poemID", ""));
                if (poem == null) return null;
                JSONObject author = authorOf(poem);
                return new JSONObject().put("poem_data", new JSONObject().put("PoemID", poem.getString("ID"))
                        .put("Name", poem.getString("Name")).put("Text", poem.getString("Text"))
                        .put("LikeCount", likeCount("2", poem)).put("IsLiked", isLiked(dev, "2", poem))
                        .put("AuthorID", author.getString("ID")).put("AuthorName", author.getString("Name"))
                        .put("AuthorYear", author.getString("Year"))).toString();
            }
            case "getCommentCount": {
                return String.valueOf(commentsOn(p.getOrDefault("poemID", "")).size());
            }
            case "getComments": {
                JSONArray a = new JSONArray();
                for (JSONObject comment : page(commentsOn(p.getOrDefault("poemID", "")), p)) a.put(comment);
                return new JSONObject().put("comments", a).toString();
            }
            case "setComment": {
                if (!poemByID.containsKey(p.getOrDefault("poemID", ""))) return null;
                String firebaseID = p.getOrDefault("firebaseID", "");
                JSONObject comment = new JSONObject().put("ID", String.valueOf(++lastCommentID))
                        .put("DateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                        .put("PoemID", p.get("poemID")).put("DeviceID", dev)
                        .put("Comment", p.getOrDefault("comment", "")).put("Author", p.getOrDefault("author", ""))
                        .put("Username", p.getOrDefault("username", ""))
                        .put("Image", firebaseID.isEmpty() ? JSONObject.NULL : p.getOrDefault("image", ""))
                        .put("FirebaseID", firebaseID.isEmpty() ? JSONObject.NULL : firebaseID);
                comments.add(comment);
                return comment.getString("ID");
            }
            case "deleteComment": {
                for (JSONObject comment : comments) {
                    if (comment.getString("ID").equals(p.getOrDefault("id", ""))) {
                        comments.remove(comment);
                        return "ok";
                    }
                }
                return null;
            }
            case "getUserComments": {
                String firebaseID = p.getOrDefault("firebaseID", "");
                JSONArray a = new JSONArray();
                for (int i = comments.size() - 1; i >= 0; i--) {
                    JSONObject comment = comments.get(i);
                    if (!firebaseID.isEmpty() && firebaseID.equals(comment.optString("FirebaseID"))) {
                        JSONObject poem = poemByID.get(comment.getString("PoemID"));
                        a.put(new JSONObject().put("PoemID", poem.getString("ID")).put("Name", poem.getString("Name"))
                                .put("Comment", comment.getString("Comment")).put("AuthorID", poem.getString("authorID")));
                    }
                }
                return new JSONObject().put("comments", a).toString();
            }
            case "getAuthors": {
                JSONArray a = new JSONArray();
                for (JSONObject author : authors) {
                    a.put(new JSONObject().put("ID", author.getString("ID")).put("Name", author.getString("Name")));
                }
                return new JSONObject().put("authors", a).toString();
            }
            case "getPoemsByAuthor": {
                JSONObject author = authorByID.get(p.getOrDefault("authorID", ""));
                if (author == null) return null;
                JSONArray a = new JSONArray();
                for (JSONObject poem : poems) {
                    if (poem.getString("authorID").equals(author.getString("ID"))) {
                        a.put(new JSONObject().put("PoemID", poem.getString("ID")).put("Name", poem.getString("Name")));
                    }
                }
                JSONArray authorData = new JSONArray().put(new JSONObject()
                        .put("LikeCount", likeCount("1", author)).put("IsLiked", isLiked(dev, "1", author)));
                return new JSONObject().put("data", new JSONArray().put(new JSONObject()
                        .put("poem_data", a).put("author_data", authorData))).toString();
            }
            case "getSearchResults": {
                String text = fold(p.getOrDefault("text", "").trim());
                JSONArray a = new JSONArray();
                if (p.getOrDefault("type", "").equals("1")) {
                    List<JSONObject> found = new ArrayList<>();
                    for (JSONObject author : authors) {
                        if (fold(author.getString("Name")).contains(text)) found.add(author);
                    }
                    for (JSONObject author : page(found, p)) {
                        a.put(new JSONObject().put("ID", author.getString("ID")).put("Name", author.getString("Name"))
                                .put("Year", author.getString("Year")));
                    }
                    return new JSONObject().put("authors", a).toString();
                }
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject poem : poems) {
                    if (fold(poem.getString("Name")).contains(text) || fold(poem.getString("Text")).contains(text)) {
                        found.add(poem);
                    }
                }
                for (JSONObject poem : page(found, p)) a.put(poemItem("PoemID", poem, dev));
                return new JSONObject().put("poems", a).toString();
            }
            case "getFavorites": {
                boolean authorsWanted = p.getOrDefault("type", "").equals("1");
                final Map<JSONObject, Long> times = new HashMap<>();
                List<JSONObject> liked = new ArrayList<>();
                for (JSONObject item : authorsWanted ? authors : poems) {
                    Long time = likesOf(authorsWanted ? "1" : "2", item).get(dev);
                    if (time != null) {
                        times.put(item, time);
                        liked.add(item);
                    }
                }
                if (liked.isEmpty()) return ""; // the screens show their "nothing here" panel on an empty answer
                // newest like first
                Collections.sort(liked, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        return Long.compare(times.get(b), times.get(a));
                    }
                });
                JSONArray a = new JSONArray();
                for (JSONObject item : page(liked, p)) {
                    if (authorsWanted) {
                        a.put(new JSONObject().put("AuthorID", item.getString("ID")).put("AuthorName", item.getString("Name"))
                                .put("Year", item.getString("Year")));
                    } else {
                        a.put(poemItem("PID", item, dev));
                    }
                }
                return new JSONObject().put(authorsWanted ? "fav_authors" : "fav_poems", a).toString();
            }
            case "getTrending": {
                String type = p.getOrDefault("type", "").equals("1") ? "1" : "2";
                String period = p.getOrDefault("period", "0");
                long since = Long.MIN_VALUE;
                if (period.equals("1")) {
                    since = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                } else if (period.equals("2")) {
                    since = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
                }
                final Map<JSONObject, Integer> counts = new HashMap<>();
                List<JSONObject> trending = new ArrayList<>();
                for (JSONObject item : type.equals("1") ? authors : poems) {
                    int n = 0;
                    for (long time : likesOf(type, item).values()) {
                        if (time >= since) n++;
                    }
                    if (n > 0) {
                        counts.put(item, n);
                        trending.add(item);
                    }
                }
                if (trending.isEmpty()) return ""; // as for favourites: the screens' "nothing here" panel
                Collections.sort(trending, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        return counts.get(b) - counts.get(a);
                    }
                });
                JSONArray a = new JSONArray();
                for (JSONObject item : page(trending, p)) {
                    if (type.equals("1")) {
                        a.put(new JSONObject().put("AuthorID", item.getString("ID")).put("Name", item.getString("Name"))
                                .put("LikeCount", likeCount("1", item)));
                    } else {
                        a.put(poemItem("PID", item, dev));
                    }
                }
                String key = type.equals("1") ? "fav_authors"
                        : period.equals("1") ? "fav_quotes_daily" : period.equals("2") ? "fav_quotes_weekly" : "fav_quotes";
                return new JSONObject().put(key, a).toString();
            }
            case "getNotificationState": {
                String[] state = notifications.getOrDefault(dev, new String[]{"0", ""});
                return new JSONObject().put("State", new JSONArray().put(new JSONObject()
                        .put("State", state[0]).put("Time", state[1]))).toString();
            }
            case "setNotificationState": {
                notifications.computeIfAbsent(dev, d -> new String[]{"0", ""})[0] = p.getOrDefault("state", "0");
                return "ok";
            }
            case "setNotifTime": {
                notifications.computeIfAbsent(dev, d -> new String[]{"0", ""})[1] = p.getOrDefault("time", "");
                return "ok";
            }
            case "changeNotifLanguage":
                return "ok";
            default:
                return null;
        }
    }

    private JSONObject poemItem(String idKey, JSONObject poem, String dev) throws Exception {
        JSONObject author = authorOf(poem);
        return new JSONObject().put(idKey, poem.getString("ID")).put("PoemName", poem.getString("Name"))
                .put("Text", poem.getString("Text")).put("AuthorID", author.getString("ID"))
                .put("AuthorName", author.getString("Name")).put("LikeCount", likeCount("2", poem))
                .put("isLiked", isLiked(dev, "2", poem));
    }

    private JSONObject authorOf(JSONObject poem) throws Exception {
        return authorByID.get(poem.getString("authorID"));
    }

    private LinkedHashMap<String, Long> likesOf(String type, JSONObject item) throws Exception {
        return likes.computeIfAbsent(type + "/" + item.getString("ID"), k -> new LinkedHashMap<>());
    }

    private int likeCount(String type, JSONObject item) throws Exception {
        return likesOf(type, item).size();
    }

    private String isLiked(String dev, String type, JSONObject item) throws Exception {
        return likesOf(type, item).containsKey(dev) ? "1" : "0";
    }

    // the poem's comments, newest first
    private List<JSONObject> commentsOn(String poemID) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (int i = comments.size() - 1; i >= 0; i--) {
            if (comments.get(i).getString("PoemID").equals(poemID)) found.add(comments.get(i));
        }
        return found;
    }

    private static int intParam(Map<String, String> p, String name, int otherwise) {
        String value = p.get(name);
        return value == null || value.isEmpty() ? otherwise : Integer.parseInt(value.trim());
    }

    private static <T> List<T> page(List<T> list, Map<String, String> p) {
        int from = Math.min(Math.max(intParam(p, "from", 0), 0), list.size());
        int count = Math.max(intParam(p, "count", list.size()), 0);
        return list.subList(from, (int) Math.min((long) from + count, list.size()));
    }

    // case folding for search: Turkish lower case, and dotless ı taken as i so that English "I" finds "i"
    private static String fold(String s) {
        return s.toLowerCase(TR).replace('ı', 'i');
    }
}
