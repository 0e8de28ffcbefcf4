// Stand-in for the app's backend server (table API, school account and scores, article pages, bus positions,
// upload token and picture upload), run in-process for tests: its state is loaded from stubs/server/seed.json.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final String ERROR = "{\"error\":\"账号或密码错误\"}";

    private static HttpServer server;
    private static ExecutorService executor;
    private static String base;
    private static JsonObject seed;
    private static Map<String, JsonArray> tables;
    private static Map<String, Integer> nextIds;
    private static Map<String, byte[]> files;

    public static synchronized String start() throws IOException {
        stop();
        File file = new File("stubs/server/seed.json");
        if (!file.exists() && System.getProperty("stubserver.seed") != null)
            file = new File(System.getProperty("stubserver.seed"));
        seed = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        tables = new HashMap<>();
        nextIds = new HashMap<>();
        files = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("tables").entrySet()) {
            tables.put(e.getKey(), e.getValue().getAsJsonArray().deepCopy());
            String seq = sequence(e.getKey());
            int next = nextIds.containsKey(seq) ? nextIds.get(seq) : 1;
            for (JsonElement row : e.getValue().getAsJsonArray())
                next = Math.max(next, (int) id(row.getAsJsonObject()) + 1);
            nextIds.put(seq, next);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                StandInServer.handle(ex);
            }
        });
        executor = Executors.newSingleThreadExecutor();
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("x-www-form-urlencoded"))
                parse(new String(body, StandardCharsets.UTF_8), p);

            if (path.equals(System.getProperty("stubserver.down"))) {
                send(ex, 503, "text/plain; charset=utf-8", new byte[0]); // a path set down answers as a failing server
            } else if (path.equals("/api/protype.php")) {
                json(ex, 200, table(p));
            } else if (path.equals("/api/jw2005/checkAccount.php")) {
                JsonObject account = schoolAccount(p);
                json(ex, 200, account == null ? ERROR : "{\"name\":" + GSON.toJson(account.get("name")) + "}");
            } else if (path.equals("/api/jw2005/getScore.php")) {
                json(ex, 200, score(p));
            } else if (path.equals("/news/index.php")) {
                send(ex, 200, "text/html; charset=utf-8", article(p).replace("{base}", base).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/qiniu/index.php")) {
                json(ex, 200, uploadToken(p.get("data")));
            } else if (path.equals("/bus.php")) {
                json(ex, 200, specialBus(p.get("dir")));
            } else if (path.equals("/go/data/") || path.equals("/go/data")) {
                json(ex, 200, campusBus());
            } else if (path.equals("/") && ex.getRequestMethod().equals("POST")) {
                upload(ex, type, body);
            } else {
                picture(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- protype.php: the tables ----

    private static String table(Map<String, String> p) {
        String table = p.get("table"), method = p.get("method");
        String harmless = "get".equals(method) ? "[]" : "{\"status\":0}";
        try {
            JsonObject data = object(p.get("data"));
            JsonArray rows = tables.get(table);
            if (data == null)
                return harmless;
            if ("emptyroom".equals(table))
                return "get".equals(method) ? freeRooms(data) : harmless;
            if (rows == null)
                return harmless;
            if ("get".equals(method)) {
                JsonObject option = object(p.get("option"));
                if (option == null)
                    return harmless;
                String fuzzy = option.has("fuzzy") ? str(option.get("fuzzy")) : str(option.get("Fuzzy"));
                List<JsonObject> found = new ArrayList<>();
                for (JsonElement row : rows)
                    if (matches(row.getAsJsonObject(), data, fuzzy))
                        found.add(row.getAsJsonObject());
                Collections.sort(found, new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        return Long.compare(id(a), id(b));
                    }
                });
                JsonElement limit = option.get("limit");
                if (limit != null && limit.isJsonArray() && limit.getAsJsonArray().size() == 2) {
                    Collections.reverse(found);
                    int offset = Math.min(found.size(), Math.max(0, Integer.parseInt(str(limit.getAsJsonArray().get(0)).trim())));
                    int count = Math.max(0, Integer.parseInt(str(limit.getAsJsonArray().get(1)).trim()));
                    found = found.subList(offset, Math.min(found.size(), offset + count));
                }
                JsonArray out = new JsonArray();
                for (JsonObject row : found) {
                    row = row.deepCopy();
                    row.remove("password"); // a filter may check a password; no answer holds one
                    out.add(row);
                }
                return GSON.toJson(out).replace("{base}", base);
            } else if ("save".equals(method)) {
                JsonObject row = data.deepCopy();
                row.remove("ID");
                if (table.equals("lostItems") || table.equals("pickItems")) {
                    if (!row.has("originalPicture"))
                        row.addProperty("originalPicture", "null");
                    if (!row.has("thumbnail"))
                        row.addProperty("thumbnail", "null");
                }
                if (table.equals("users") && row.has("account")) {
                    JsonObject filter = new JsonObject();
                    filter.add("account", row.get("account"));
                    for (JsonElement old : rows) {
                        if (matches(old.getAsJsonObject(), filter, null)) {
                            for (Map.Entry<String, JsonElement> e : row.entrySet())
                                old.getAsJsonObject().add(e.getKey(), e.getValue());
                            return "{\"status\":1}";
                        }
                    }
                }
                String seq = sequence(table);
                row.addProperty("ID", nextIds.get(seq));
                nextIds.put(seq, nextIds.get(seq) + 1);
                rows.add(row);
                return "{\"status\":1}";
            } else if ("modify".equals(method)) {
                JsonObject set = object(p.get("set"));
                if (set == null)
                    return harmless;
                for (JsonElement row : rows)
                    if (matches(row.getAsJsonObject(), data, null))
                        for (Map.Entry<String, JsonElement> e : set.entrySet())
                            row.getAsJsonObject().add(e.getKey(), e.getValue().deepCopy());
                return "{\"status\":1}";
            } else if ("delete".equals(method)) {
                for (int i = rows.size() - 1; i >= 0; i--)
                    if (matches(rows.get(i).getAsJsonObject(), data, null))
                        rows.remove(i);
                return "{\"status\":1}";
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return harmless;
    }

    // lostItems and pickItems share one ID sequence
    private static String sequence(String table) {
        return table.equals("pickItems") ? "lostItems" : table;
    }

    private static long id(JsonObject row) {
        return row.has("ID") ? row.get("ID").getAsLong() : 0;
    }

    // absent -> {}, not a JSON object -> null
    private static JsonObject object(String json) {
        if (json == null || json.isEmpty())
            return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String str(JsonElement e) {
        if (e == null || e.isJsonNull())
            return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    // every filter key must match: equal as text ("57" == 57), any of an array, or a substring for the fuzzy column
    private static boolean matches(JsonObject row, JsonObject filter, String fuzzy) {
        for (Map.Entry<String, JsonElement> e : filter.entrySet()) {
            String have = str(row.get(e.getKey()));
            if (have == null)
                return false;
            boolean hit = false;
            if (e.getKey().equals(fuzzy) && e.getValue().isJsonPrimitive()) {
                hit = have.contains(e.getValue().getAsString());
            } else {
                JsonArray any = new JsonArray();
                if (e.getValue().isJsonArray())
                    any = e.getValue().getAsJsonArray();
                else
                    any.add(e.getValue());
                for (JsonElement v : any)
                    hit = hit || have.equals(str(v));
            }
            if (!hit)
                return false;
        }
        return true;
    }

    // rooms of the building not taken in the weekly timetable, per asked period
    private static String freeRooms(JsonObject data) {
        String[] date = str(data.get("date")).split("-");
        int weekday = LocalDate.of(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]))
                .getDayOfWeek().getValue();
        String building = str(data.get("building"));
        JsonObject emptyroom = seed.getAsJsonObject("emptyroom");
        JsonObject campus = emptyroom.getAsJsonObject("rooms").getAsJsonObject(str(data.get("campus")));
        if (campus == null || !campus.has(building))
            return "[]";
        JsonArray periods = new JsonArray();
        if (data.get("period").isJsonArray())
            periods = data.getAsJsonArray("period");
        else
            periods.add(data.get("period"));
        JsonArray out = new JsonArray();
        for (JsonElement period : periods) {
            for (JsonElement room : campus.getAsJsonArray(building)) {
                boolean taken = false;
                for (JsonElement t : emptyroom.getAsJsonArray("taken")) {
                    JsonObject c = t.getAsJsonObject();
                    taken = taken || (building.equals(str(c.get("building"))) && room.getAsString().equals(str(c.get("room")))
                            && listed(c.getAsJsonArray("weekdays"), String.valueOf(weekday))
                            && listed(c.getAsJsonArray("periods"), str(period)));
                }
                if (!taken) {
                    JsonObject free = new JsonObject();
                    free.addProperty("room", room.getAsString());
                    free.addProperty("period", period.getAsInt());
                    out.add(free);
                }
            }
        }
        return GSON.toJson(out);
    }

    private static boolean listed(JsonArray list, String value) {
        for (JsonElement e : list)
            if (value.equals(str(e)))
                return true;
        return false;
    }

    // ---- school accounts and scores ----

    private static JsonObject schoolAccount(Map<String, String> p) {
        for (JsonElement e : seed.getAsJsonArray("schoolAccounts")) {
            JsonObject account = e.getAsJsonObject();
            if (str(account.get("account")).equals(p.get("account")) && str(account.get("password")).equals(p.get("password")))
                return account;
        }
        return null;
    }

    // year "1".."4" and term "1"/"2" filter the scores
    private static String score(Map<String, String> p) {
        JsonObject account = schoolAccount(p);
        if (account == null)
            return ERROR;
        String year = p.get("year"), term = p.get("term");
        JsonObject score = new JsonObject();
        score.add("passed", scores(account.getAsJsonArray("scores"), year, term, "subject", "credit", "grade", "GPA", "ranking"));
        score.add("revamp", scores(account.getAsJsonArray("revamp"), year, term, "subject", "credit", "grade"));
        JsonObject out = new JsonObject();
        out.add("score", score);
        return GSON.toJson(out);
    }

    // the seeded rows (none when absent) of the asked year and term, with the given keys
    private static JsonArray scores(JsonArray seeded, String year, String term, String... keys) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : seeded == null ? new JsonArray() : seeded) {
            JsonObject s = e.getAsJsonObject();
            if (str(s.get("year")).equals(year) && str(s.get("term")).equals(term)) {
                JsonObject row = new JsonObject();
                for (String key : keys)
                    row.add(key, s.get(key));
                rows.add(row);
            }
        }
        return rows;
    }

    // ---- news/index.php: an article page ----

    private static String article(Map<String, String> p) {
        String type = p.get("articleType");
        JsonObject row = null;
        if ("schoolInformation".equals(type) || "dailySoup".equals(type))
            for (JsonElement e : tables.get(type))
                if (str(e.getAsJsonObject().get("ID")).equals(p.get("ID")))
                    row = e.getAsJsonObject();
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>");
        if (row == null)
            return html.append("文章不存在</title></head><body><p>没有找到这篇文章。</p></body></html>").toString();
        String title = escape(str(row.get("title")));
        html.append(title).append("</title></head><body><h2>").append(title).append("</h2><p class=\"info\">")
                .append(escape(str(row.get("author")))).append(" ").append(escape(str(row.get("date")))).append("</p>");
        if (row.has("picture"))
            html.append("<img style=\"max-width:100%\" src=\"").append(escape(str(row.get("picture")))).append("\">");
        for (String para : (row.has("article") ? str(row.get("article")) : "").split("\n"))
            html.append("<p>").append(escape(para)).append("</p>");
        return html.append("</body></html>").toString();
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- buses: positions from the clock and the seed's schedule ----

    private static long now() {
        String now = System.getProperty("stubserver.now");
        return now != null ? Long.parseLong(now) : System.currentTimeMillis();
    }

    private static int minutes(JsonObject schedule, String key) {
        String[] hm = schedule.get(key).getAsString().split(":");
        return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
    }

    // departure times (epoch seconds) of yesterday and today up to now, oldest first
    private static List<Long> departures(JsonObject schedule, long now) {
        List<Long> list = new ArrayList<>();
        LocalDate today = Instant.ofEpochSecond(now).atZone(ZONE).toLocalDate();
        for (LocalDate day = today.minusDays(1); !day.isAfter(today); day = day.plusDays(1))
            for (int m = minutes(schedule, "start"); m <= minutes(schedule, "end"); m += schedule.get("every").getAsInt()) {
                long departure = day.atStartOfDay(ZONE).toEpochSecond() + m * 60L;
                if (departure <= now)
                    list.add(departure);
            }
        return list;
    }

    // departures alternate northbound (StationIndex 1 -> 12) and southbound (12 -> 1), the buses take turns
    private static String campusBus() {
        JsonObject schedule = seed.getAsJsonObject("campusBus");
        JsonArray names = schedule.getAsJsonArray("names");
        int stations = schedule.get("stations").getAsInt(), hop = schedule.get("minutesPerStation").getAsInt() * 60;
        long now = now() / 1000, travel = (long) (stations - 1) * hop;
        long todayStart = Instant.ofEpochSecond(now).atZone(ZONE).toLocalDate().atStartOfDay(ZONE).toEpochSecond();
        boolean inService = now >= todayStart + minutes(schedule, "start") * 60L
                && now < todayStart + minutes(schedule, "end") * 60L + travel;
        JsonObject[] buses = new JsonObject[Math.max(4, names.size())];
        List<Long> departures = departures(schedule, now);
        for (int k = 0; k < departures.size(); k++) {
            long elapsed = now - departures.get(k);
            boolean south = k % 2 == 1, running = elapsed < travel;
            int station = running ? (int) (elapsed / hop) : stations - 1;
            JsonObject bus = new JsonObject();
            bus.addProperty("Name", names.get(k % names.size()).getAsString());
            bus.addProperty("Direction", south);
            bus.addProperty("Time", departures.get(k) + (long) station * hop);
            bus.addProperty("Stop", !running);
            bus.addProperty("StationIndex", south ? stations - station : station + 1);
            bus.addProperty("Percent", running ? (elapsed % hop) / (double) hop : 0);
            bus.addProperty("Fly", !running && !inService);
            buses[k % names.size()] = bus;
        }
        JsonObject out = new JsonObject();
        for (int i = 0; i < buses.length; i++) {
            JsonObject bus = buses[i];
            if (bus == null) {
                bus = new JsonObject();
                bus.addProperty("Name", i < names.size() ? names.get(i).getAsString() : "备用车" + (i + 1));
                bus.addProperty("Direction", false);
                bus.addProperty("Time", 0);
                bus.addProperty("Stop", true);
                bus.addProperty("StationIndex", 1);
                bus.addProperty("Percent", 0);
                bus.addProperty("Fly", true);
            }
            out.add(bus.get("Name").getAsString(), bus);
        }
        return GSON.toJson(out);
    }

    // dir 0 (southbound, 21 stations) and dir 1 (northbound, 22 stations) both start at stationSeq 1
    private static String specialBus(String dir) {
        JsonObject schedule = seed.getAsJsonObject("specialBus");
        int stations = schedule.getAsJsonArray("stations").get("1".equals(dir) ? 1 : 0).getAsInt();
        int hop = schedule.get("minutesPerStation").getAsInt() * 60;
        long now = now() / 1000;
        JsonArray d = new JsonArray();
        for (long departure : departures(schedule, now)) {
            if (now - departure < (long) (stations - 1) * hop) {
                JsonObject bus = new JsonObject();
                bus.addProperty("stationSeq", 1 + (now - departure) / hop);
                d.add(bus);
            }
        }
        JsonObject out = new JsonObject();
        out.add("d", d);
        return GSON.toJson(out);
    }

    // ---- upload token and upload ----

    // data: Base64 of the RSA-encrypted "api|qiniu|<epoch seconds>", accepted within 300 s of now
    private static String uploadToken(String data) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(seed.get("rsaPrivateKey").getAsString()))));
            String[] plain = new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8).split("\\|");
            long now = now() / 1000;
            if (plain.length == 3 && plain[0].equals("api") && plain[1].equals("qiniu")
                    && Math.abs(now - Long.parseLong(plain[2])) <= 300) {
                JsonObject qiniu = seed.getAsJsonObject("qiniu");
                JsonObject policy = new JsonObject();
                policy.add("scope", qiniu.get("scope"));
                policy.addProperty("deadline", now + 3600);
                String encoded = Base64.getUrlEncoder().encodeToString(GSON.toJson(policy).getBytes(StandardCharsets.UTF_8));
                JsonObject out = new JsonObject();
                out.addProperty("state", true);
                out.addProperty("token", qiniu.get("accessKey").getAsString() + ":" + sign(encoded) + ":" + encoded);
                return GSON.toJson(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "{\"state\":false}";
    }

    private static String sign(String encodedPolicy) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(seed.getAsJsonObject("qiniu").get("secretKey").getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getUrlEncoder().encodeToString(mac.doFinal(encodedPolicy.getBytes(StandardCharsets.UTF_8)));
    }

    private static boolean tokenValid(String token) {
        try {
            String[] parts = token.split(":");
            if (parts.length != 3)
                return false;
            JsonObject policy = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8)).getAsJsonObject();
            // Only the access key, the signature and the deadline are checked. The policy's scope
            // is ignored, whereas Qiniu also limits an upload to the bucket, and any key, that the
            // scope names.
            return parts[0].equals(seed.getAsJsonObject("qiniu").get("accessKey").getAsString())
                    && parts[1].equals(sign(parts[2])) && policy.get("deadline").getAsLong() >= now() / 1000;
        } catch (Exception e) {
            return false;
        }
    }

    // form upload: multipart with token, file and maybe key; the file is kept under its SHA-1
    private static void upload(HttpExchange ex, String type, byte[] body) throws Exception {
        Map<String, byte[]> parts = multipart(type, body);
        ex.getResponseHeaders().set("X-Reqid", Long.toHexString(System.nanoTime()));
        byte[] file = parts.get("file");
        if (file == null || !parts.containsKey("token") || !tokenValid(new String(parts.get("token"), StandardCharsets.UTF_8))) {
            json(ex, 401, "{\"error\":\"bad token\"}");
            return;
        }
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(file))
            hash.append(String.format("%02x", b));
        // With no key sent, the key and the returned hash are the hex SHA-1 of the file, unlike
        // Qiniu, which uses its own etag format for both.
        String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : hash.toString();
        // A file already stored under this key is replaced without complaint, whereas Qiniu by
        // default refuses to overwrite a stored file with different content.
        files.put(key, file);
        JsonObject out = new JsonObject();
        out.addProperty("key", key);
        out.addProperty("hash", hash.toString());
        json(ex, 200, GSON.toJson(out));
    }

    private static Map<String, byte[]> multipart(String type, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!boundary.find())
            return parts;
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int headStart = at + delimiter.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd);
            if (next < 0)
                break;
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8));
            if (name.find())
                parts.put(name.group(1), Arrays.copyOfRange(body, headEnd + 4, next - 2));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j])
                j++;
            if (j == part.length)
                return i;
        }
        return -1;
    }

    // ---- pictures: uploaded files by key (last path segment), a generated solid PNG for any other .png/.jpg ----

    private static void picture(HttpExchange ex, String path) throws IOException {
        byte[] bytes = files.get(path.substring(path.lastIndexOf('/') + 1));
        if (bytes == null && (path.endsWith(".png") || path.endsWith(".jpg")))
            bytes = png(path.hashCode() & 0xFFFFFF);
        if (bytes == null)
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        else
            send(ex, 200, bytes.length > 1 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8 ? "image/jpeg" : "image/png", bytes);
    }

    private static byte[] png(int rgb) throws IOException {
        int size = 48;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                int i = y * (1 + size * 3) + 1 + x * 3;
                raw[i] = (byte) (rgb >> 16);
                raw[i + 1] = (byte) (rgb >> 8);
                raw[i + 2] = (byte) rgb;
            }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(zipped);
        deflater.write(raw);
        deflater.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
        crc.update(data);
        out.writeInt(data.length);
        out.write(type.getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    // ---- HTTP plumbing ----

    private static void parse(String query, Map<String, String> into) throws UnsupportedEncodingException {
        if (query == null || query.isEmpty())
            return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), decode(eq < 0 ? "" : pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
