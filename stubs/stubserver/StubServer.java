/*
 * Stand-in for the app's server (it can't be had here): every URL of ru.solvevel.ar.restapi.Api,
 * plus files/userdate/... and files/avatars/..., served under /ar.example/ on a port of this
 * machine. Its data lives in memory, loaded from seed.json beside this file: devices are
 * registered and named, users registered (with an e-mail check where the account asks for one)
 * and removed, views counted, likes toggled per device, comments stored, votes counted, news paged
 * and tagged. Files are small placeholders made on request. A request that does not say which
 * device asks (device_id, or the Device-Id header) gets 401, but for the e-mail check's link
 * api/v2/userVerify/<user id>, which is opened from a mail.
 *
 * Run: java -cp target/classes:<gson jar> stubserver.StubServer [port]
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {

    public static final String PATH = "/ar.example/";

    public final JsonObject settings;
    public final JsonArray accounts;
    public final JsonArray projects;
    public final JsonArray targets;
    public final JsonArray news;

    public final Map<String, JsonObject> devices = new HashMap<>();
    public final List<JsonObject> users = new ArrayList<>();
    /** Every target view as it came: target_id, user_id, lat, lng, ... */
    public final List<Map<String, String>> targetViews = new ArrayList<>();
    public final Map<String, Integer> views = new HashMap<>();
    public final Map<String, Set<String>> likes = new HashMap<>();
    public final Map<String, List<JsonObject>> comments = new HashMap<>();
    public final Map<Integer, Map<String, Integer>> votes = new HashMap<>();
    /** The hidden projects each device has loaded by code or hash. */
    public final Map<String, Set<Integer>> deviceProjects = new HashMap<>();
    public final Map<String, byte[]> avatars = new HashMap<>();
    /** Files the owner has not uploaded (paths from files/ on): answered 404. */
    public final Set<String> missingFiles = new HashSet<>();

    private final HttpServer http;
    private int nextUserId = 1;

    public StubServer(int port) throws IOException {
        try (InputStream seed = StubServer.class.getResourceAsStream("seed.json")) {
            JsonObject data = JsonParser.parseReader(new InputStreamReader(seed, StandardCharsets.UTF_8)).getAsJsonObject();
            settings = data.getAsJsonObject("settings");
            accounts = data.getAsJsonArray("accounts");
            projects = data.getAsJsonArray("projects");
            targets = data.getAsJsonArray("targets");
            news = data.getAsJsonArray("news");
        }
        for (JsonElement t : targets) t.getAsJsonObject().addProperty("edited_at", "2024-01-01 00:00:00");

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(PATH, this::handle);
        http.start();
    }

    /** The api_url the app is given: ends with a slash. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PATH;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Serving " + server.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(PATH.length());
            Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
            Map<String, Object> parts = new HashMap<>();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(query(new String(body, StandardCharsets.UTF_8)));
            } else if (type != null && type.startsWith("multipart/form-data")) {
                parts = multipart(body, type.substring(type.indexOf("boundary=") + 9));
            }
            String device = params.get("device_id") != null ? params.get("device_id") : exchange.getRequestHeaders().getFirst("Device-Id");

            if (path.startsWith("files/")) {
                byte[] file = missingFiles.contains(path) ? null : file(path);
                send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file, contentType(path));
                return;
            }
            if (device == null && match("api/v2/userVerify/(\\d+)", path) == null) {
                send(exchange, 401, "{\"status\":false,\"message\":\"Unauthorized\"}".getBytes(StandardCharsets.UTF_8), "application/json");
                return;
            }
            JsonObject answer = synchronizedAnswer(path, params, parts, device);
            send(exchange, answer == null ? 404 : 200, (answer == null ? "{\"status\":false,\"message\":\"Not found\"}" : answer.toString()).getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0], "text/plain");
        }
    }

    private synchronized JsonObject synchronizedAnswer(String path, Map<String, String> params, Map<String, Object> parts, String device) {
        Matcher m;
        if (path.equals("api/v2/targets")) return targets(device);
        if ((m = match("api/v2/projectdevice/([^/]+)", path)) != null) return project(device, find(projects, "code", m.group(1)));
        if (path.equals("api/v2/project/individual")) return project(device, find(projects, "hash", params.get("hash")));
        if ((m = match("api/v2/targets/(\\d+)/view", path)) != null) {
            Map<String, String> view = new HashMap<>(params);
            view.put("target_id", m.group(1));
            targetViews.add(view);
            return status(true, null);
        }
        if ((m = match("api/v1/targets/(\\d+)/video/(\\d+)/(view|like)", path)) != null) {
            String key = "video:" + m.group(2);
            if (m.group(3).equals("view")) {
                views.merge(key, 1, Integer::sum);
                return status(true, null);
            }
            return like(key, device);
        }
        if ((m = match("api/v1/targets/(\\d+)/poll", path)) != null) return vote(Integer.parseInt(m.group(1)), device, Integer.parseInt(params.get("value")));
        if ((m = match("api/v1/targets/(\\d+)/comments", path)) != null) {
            List<JsonObject> list = comments.computeIfAbsent(m.group(1) + ":" + params.get("model_id"), k -> new ArrayList<>());
            if (params.containsKey("text")) {
                if (params.get("text").trim().isEmpty()) return status(false, "Пустой комментарий");
                JsonObject comment = new JsonObject();
                comment.addProperty("device_id", device);
                comment.add("device", device(device));
                comment.addProperty("text", params.get("text"));
                comment.addProperty("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                list.add(comment);
                return status(true, null);
            }
            JsonObject answer = status(true, null);
            JsonArray array = new JsonArray();
            list.forEach(array::add);
            answer.add("comments", array);
            return answer;
        }
        if (path.equals("api/v2/userReg")) return register(device, params);
        if ((m = match("api/v2/userVerify/(\\d+)", path)) != null) {
            // The link the e-mail check sends to the user.
            JsonObject user = find(users, "id", m.group(1));
            if (user == null) return status(false, "Пользователь не найден");
            user.addProperty("verification", 1);
            return status(true, null);
        }
        if (path.equals("api/v2/userRemoveReg")) {
            JsonObject user = find(users, "id", params.get("user_id"));
            if (user == null || !user.get("device_id").getAsString().equals(device)) return status(false, "Пользователь не найден");
            users.remove(user);
            return status(true, null);
        }
        if (path.equals("api/v1/device/login")) {
            String name = parts.get("name") == null ? "" : new String((byte[]) parts.get("name"), StandardCharsets.UTF_8).trim();
            if (name.isEmpty()) return status(false, "Укажите имя");
            JsonObject answer = status(true, null);
            JsonObject named = device(device);
            named.addProperty("name", name);
            named.addProperty("edited_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            if (parts.get("photo") != null) avatars.put(device, (byte[]) parts.get("photo"));
            answer.add("device", named);
            return answer;
        }
        if (path.equals("api/v1/news")) return news(device, params);
        if (path.equals("api/v1/news/view")) {
            String key = "news:" + params.get("news_id");
            views.merge(key, 1, Integer::sum);
            JsonObject answer = status(true, null);
            answer.addProperty("views", views.get(key));
            return answer;
        }
        if (path.equals("api/v1/news/like")) return like("news:" + params.get("news_id"), device);
        if (path.equals("api/v1/news/open")) return status(true, null);
        return null;
    }

    private JsonObject targets(String device) {
        JsonObject answer = status(true, null);
        JsonArray data = new JsonArray();
        Set<Integer> shown = deviceProjects.getOrDefault(device, new HashSet<>());
        for (JsonElement p : projects) {
            JsonObject project = p.getAsJsonObject();
            if (project.has("hidden") && !shown.contains(project.get("id").getAsInt())) continue;
            for (JsonObject target : targetsOf(project, device)) data.add(target);
        }
        answer.add("data", data);
        answer.add("accounts", accounts);
        JsonArray own = new JsonArray();
        for (JsonObject user : users) if (user.get("device_id").getAsString().equals(device)) own.add(user);
        answer.add("users", own);
        answer.add("settings", settings);
        answer.add("device", device(device));
        answer.addProperty("token", "token-" + device);
        return answer;
    }

    private JsonObject project(String device, JsonObject project) {
        if (project == null) return status(false, "Проект не найден");
        deviceProjects.computeIfAbsent(device, k -> new HashSet<>()).add(project.get("id").getAsInt());
        JsonObject answer = status(true, null);
        JsonObject account = find(accounts, "id", project.get("account_id").getAsString());
        answer.add("account", account);
        JsonObject user = null;
        for (JsonObject u : users) {
            if (u.get("device_id").getAsString().equals(device) && u.get("account_id").equals(account.get("id"))) user = u;
        }
        answer.add("user", user == null ? JsonNull.INSTANCE : user);
        JsonArray list = new JsonArray();
        targetsOf(project, device).forEach(list::add);
        answer.add("targets", list);
        answer.addProperty("project_used_auth", project.get("used_auth").getAsInt());
        answer.addProperty("project_title", project.get("title").getAsString());
        return answer;
    }

    /** The project's targets as the app reads them, with this device's likes, views and vote. */
    private List<JsonObject> targetsOf(JsonObject project, String device) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement t : targets) {
            JsonObject target = t.getAsJsonObject().deepCopy();
            if (target.get("project_id").getAsInt() != project.get("id").getAsInt()) continue;
            target.addProperty("account_id", project.get("account_id").getAsInt());
            target.addProperty("project_title", project.get("title").getAsString());
            target.addProperty("project_folder_size", project.get("folder_size").getAsFloat());
            target.addProperty("project_used_download", project.get("used_download").getAsInt());
            target.addProperty("project_used_auth", project.get("used_auth").getAsInt());
            for (String key : new String[]{"position_x", "position_y", "is_comments", "is_image_exist", "poll_likes", "poll_dislikes", "poll_value"}) {
                if (!target.has(key)) target.addProperty(key, 0);
            }
            Map<String, Integer> poll = votes.getOrDefault(target.get("id").getAsInt(), new HashMap<>());
            target.addProperty("poll_value", poll.getOrDefault(device, 0));
            target.addProperty("poll_likes", (int) poll.values().stream().filter(v -> v == 1).count());
            target.addProperty("poll_dislikes", (int) poll.values().stream().filter(v -> v == -1).count());
            if (target.has("videos")) {
                for (JsonElement v : target.getAsJsonArray("videos")) {
                    JsonObject video = v.getAsJsonObject();
                    String key = "video:" + video.get("id").getAsString();
                    video.addProperty("views", views.getOrDefault(key, 0));
                    video.addProperty("likes", likes.getOrDefault(key, new HashSet<>()).size());
                    video.addProperty("is_liked", likes.getOrDefault(key, new HashSet<>()).contains(device));
                }
            }
            list.add(target);
        }
        return list;
    }

    private JsonObject register(String device, Map<String, String> params) {
        JsonObject account = find(accounts, "id", params.get("account_id"));
        if (account == null) return status(false, "Аккаунт не найден");
        if (params.get("name") == null || params.get("name").trim().isEmpty()) return status(false, "Укажите имя");
        boolean emailCheck = account.get("email_check").getAsBoolean();
        if (emailCheck && (params.get("email") == null || !params.get("email").contains("@"))) return status(false, "Укажите email");
        users.removeIf(u -> u.get("device_id").getAsString().equals(device) && u.get("account_id").equals(account.get("id")));
        JsonObject user = new JsonObject();
        user.addProperty("id", nextUserId++);
        user.addProperty("account_id", account.get("id").getAsInt());
        user.addProperty("device_id", device);
        user.addProperty("name", params.get("name"));
        user.addProperty("email", params.get("email"));
        user.addProperty("verification", emailCheck ? 0 : 1);
        for (JsonElement f : account.getAsJsonArray("fields")) {
            String key = "field_" + f.getAsJsonObject().get("id").getAsString();
            user.addProperty(key, params.get(key));
        }
        users.add(user);
        JsonObject answer = status(true, null);
        answer.addProperty("sendemail", emailCheck);
        return answer;
    }

    private JsonObject news(String device, Map<String, String> params) {
        int page = params.get("page") == null ? 1 : Integer.parseInt(params.get("page"));
        int limit = params.get("limit") == null ? 10 : Integer.parseInt(params.get("limit"));
        boolean all = "1".equals(params.get("is_all"));
        List<JsonObject> chosen = new ArrayList<>();
        for (JsonElement n : news) {
            JsonObject item = n.getAsJsonObject();
            if (!all && !item.get("main").getAsBoolean()) continue;
            if (params.get("tag") != null && !params.get("tag").equals(item.get("tag").getAsString())) continue;
            chosen.add(item);
        }
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(chosen.size(), page * limit); i++) {
            JsonObject item = chosen.get(i).deepCopy();
            String key = "news:" + item.get("id").getAsString();
            item.addProperty("image", url() + "files/news/" + item.get("id").getAsString() + ".jpg");
            item.addProperty("comment_url", url() + "news/" + item.get("id").getAsString() + "/comments");
            item.addProperty("views", views.getOrDefault(key, 0));
            item.addProperty("likes", likes.getOrDefault(key, new HashSet<>()).size());
            item.addProperty("is_liked", likes.getOrDefault(key, new HashSet<>()).contains(device));
            list.add(item);
        }
        JsonObject answer = status(true, null);
        answer.add("news", list);
        return answer;
    }

    private JsonObject like(String key, String device) {
        Set<String> set = likes.computeIfAbsent(key, k -> new HashSet<>());
        if (!set.remove(device)) set.add(device);
        JsonObject answer = status(true, null);
        answer.addProperty("likes", set.size());
        answer.addProperty("is_liked", set.contains(device));
        return answer;
    }

    private JsonObject vote(int targetId, String device, int value) {
        JsonObject target = find(targets, "id", String.valueOf(targetId));
        if (target == null || !target.get("type").getAsString().equals("poll")) return status(false, "Опрос не найден");
        if (value != 1 && value != -1) return status(false, "Неверный голос");
        Map<String, Integer> poll = votes.computeIfAbsent(targetId, k -> new HashMap<>());
        poll.put(device, value);
        target.addProperty("edited_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        JsonObject answer = status(true, null);
        answer.addProperty("poll_value", value);
        answer.addProperty("poll_likes", (int) poll.values().stream().filter(v -> v == 1).count());
        answer.addProperty("poll_dislikes", (int) poll.values().stream().filter(v -> v == -1).count());
        answer.addProperty("edited_at", target.get("edited_at").getAsString());
        return answer;
    }

    private JsonObject device(String id) {
        return devices.computeIfAbsent(id, k -> {
            JsonObject device = new JsonObject();
            device.addProperty("id", id);
            device.add("name", JsonNull.INSTANCE);
            device.addProperty("edited_at", "2024-01-01 00:00:00");
            return device;
        });
    }

    /**
     * Placeholder files: images in a colour of their own, and small stand-in bytes for the media
     * and the PDF. Only files that a target of the seed names are there.
     */
    private byte[] file(String path) throws IOException {
        Matcher m;
        if ((m = match("files/avatars/(.+)\\.jpg", path)) != null) return avatars.get(m.group(1));
        if (match("files/news/\\d+\\.jpg", path) != null) return image(path, "jpg");
        if ((m = match("files/userdate/(\\d+)/(\\d+)/(\\d+)/(.+)", path)) == null) return null;
        JsonObject target = find(targets, "id", m.group(3));
        if (target == null || target.get("project_id").getAsInt() != Integer.parseInt(m.group(2))) return null;
        String file = m.group(4);
        if (file.equals("target.jpg") || file.equals("content.png") || file.equals("contact.png")) return image(path, file.substring(file.length() - 3));
        if (file.equals("presentation.pdf")) return pdf(target.get("code").getAsString());
        if (file.startsWith("presentation/p-") || file.startsWith("gallery/") || file.startsWith("photos/") || file.matches("videos/.+\\.jpg")) return image(path, file.endsWith(".png") ? "png" : "jpg");
        if (file.equals("video.mp4") || file.startsWith("videos/") || file.startsWith("audios/")) return ("media " + path).getBytes(StandardCharsets.UTF_8);
        return null;
    }

    private static byte[] image(String name, String format) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f)));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static byte[] pdf(String title) {
        String text = "BT /F1 18 Tf 20 100 Td (" + title + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static String contentType(String path) {
        if (path.endsWith(".jpg")) return "image/jpeg";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    private static JsonObject status(boolean ok, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", ok);
        if (message != null) answer.addProperty("message", message);
        return answer;
    }

    private static JsonObject find(Iterable<? extends JsonElement> list, String field, String value) {
        if (value == null) return null;
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(value)) return o;
        }
        return null;
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Part name to its bytes. */
    private static Map<String, Object> multipart(byte[] body, String boundary) {
        Map<String, Object> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, headerEnd));
            if (!name.find()) continue;
            String content = part.substring(headerEnd + 4, part.length() - 2);
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
