// Stands in for the company's HTTP servers and the GigaPod cloud drive: the gateway (POST /app/server,
// GET /api/security/passPolicy), the group-map server (POST /groupmap), the profile-image server
// (/latest, /findImage, /profile/<key>/thumb/<file>) and the GigaPod HTTP API (login with a session
// cookie, folder lists, downloads, thumbnails). Replies are built from the request, Org and the files
// under <stubs.data>/profile and <stubs.data>/gigapod. Listens on 127.0.0.1 only.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Reads the profile index and the GigaPod folder tree once, at construction, from the data folder;
 * index walks the tree recursively, adds empty folders and files arrays where an entry lacks them,
 * and maps each folder by node and each file by id. One instance serves all four HTTP handlers. A
 * GigaPod sign-in adds a random session id to a synchronized set and sets it as a cookie, and
 * every other GigaPod request is checked against that set before it is routed.
 */
public class HttpStubs {
    private static final int TRANSFER_LIMIT = 100;
    private static final int FILE_PERIOD = 30;
    private static final int CHAT_PERIOD = 30;
    private static final String SESSION_COOKIE = "GPSID";
    private static final Pattern PROFILE_THUMB = Pattern.compile("^/profile/(\\d+)/thumb/([^/]+)$");
    private static final Pattern GIGAPOD_THUMB = Pattern.compile("^/app/item/image/([^/]+)/(\\d+)$");

    private final File data;
    private final JsonArray profiles;
    private final Map<String, JsonObject> folders = new HashMap<>();
    private final Map<String, JsonObject> files = new HashMap<>();
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());

    private HttpStubs() throws IOException {
        data = new File(System.getProperty("stubs.data", "stubs/data"));
        profiles = read(new File(data, "profile/index.json")).getAsJsonArray();
        for (JsonElement root : read(new File(data, "gigapod/tree.json")).getAsJsonObject().getAsJsonArray("folders")) {
            index(root.getAsJsonObject());
        }
    }

    /**
     * Starts the gateway, group-map, profile-image and GigaPod servers on the ports in StubServers.
     */
    static HttpStubs start() throws IOException {
        final HttpStubs stubs = new HttpStubs();
        Http.start(StubServers.GATEWAY_PORT, "gateway", new Http.Handler() {
            @Override
            public void handle(Http.Request request, Http.Response response) {
                stubs.gateway(request, response);
            }
        });
        Http.start(StubServers.GROUP_PORT, "group", new Http.Handler() {
            @Override
            public void handle(Http.Request request, Http.Response response) {
                stubs.group(request, response);
            }
        });
        Http.start(StubServers.IMAGE_PORT, "image", new Http.Handler() {
            @Override
            public void handle(Http.Request request, Http.Response response) throws Exception {
                stubs.image(request, response);
            }
        });
        Http.start(StubServers.GIGAPOD_PORT, "gigapod", new Http.Handler() {
            @Override
            public void handle(Http.Request request, Http.Response response) throws Exception {
                stubs.gigapod(request, response);
            }
        });
        return stubs;
    }

    // ---- gateway

    private void gateway(Http.Request request, Http.Response response) {
        Org org = Org.get();
        if ("POST".equals(request.method) && "/app/server".equals(request.path)) {
            JsonObject info = new JsonObject();
            info.addProperty("webServer", "http://" + StubServers.HOST + ":" + StubServers.GATEWAY_PORT);
            info.addProperty("groupServer", "http://" + StubServers.HOST + ":" + StubServers.GROUP_PORT);
            info.addProperty("chatServer", StubServers.HOST + ":" + StubServers.CHAT_PORT);
            info.addProperty("fileServer", StubServers.HOST + ":" + StubServers.FILE_PORT);
            info.addProperty("imageServer", "http://" + StubServers.HOST + ":" + StubServers.IMAGE_PORT);
            info.addProperty("transferLimit", TRANSFER_LIMIT);
            info.addProperty("filePeriod", FILE_PERIOD);
            info.addProperty("chatPeriod", CHAT_PERIOD);
            info.addProperty("cryptType", org.cryptType());
            response.json(200, ok(info));
        } else if ("GET".equals(request.method) && "/api/security/passPolicy".equals(request.path)) {
            if (String.valueOf(org.enterpriseId).equals(request.header("enterID"))) {
                response.json(200, ok(org.policy));
            } else {
                response.json(404, failure(404, "unknown enterprise " + request.header("enterID")));
            }
        } else {
            response.json(404, failure(404, "no such endpoint"));
        }
    }

    // ---- group map

    /**
     * Signs the member in (plain password or its digest) and answers the organisation.
     */
    private void group(Http.Request request, Http.Response response) {
        if (!"POST".equals(request.method) || !"/groupmap".equals(request.path)) {
            response.json(404, failure(404, "no such endpoint"));
            return;
        }
        Org org = Org.get();
        Map<String, String> params = request.params();
        Org.Account account = org.account(params.get("memberID"));
        if (account == null || !org.checkPassword(account, params.get("password"))) {
            response.json(401, failure(3, "wrong id or password"));
        } else {
            JsonObject info = new JsonObject();
            info.addProperty("memberKey", account.key);
            info.addProperty("enterpriseId", org.enterpriseId);
            info.addProperty("address", request.remoteAddress);
            info.add("org", org.map);
            response.json(200, ok(info));
        }
    }

    // ---- profile images

    private void image(Http.Request request, Http.Response response) throws ParseException, IOException {
        Matcher thumb = PROFILE_THUMB.matcher(request.path);
        if ("POST".equals(request.method) && "/latest".equals(request.path)) {
            // keys whose image is newer than the client's latest date
            Date since = dateFormat().parse(request.params().get("lastestDate"));
            JsonArray keys = new JsonArray();
            for (JsonElement element : profiles) {
                JsonObject profile = element.getAsJsonObject();
                if (dateFormat().parse(profile.get("createdAt").getAsString()).after(since)) {
                    keys.add(profile.get("memberKey"));
                }
            }
            response.json(200, ok(keys));
        } else if ("POST".equals(request.method) && "/findImage".equals(request.path)) {
            JsonArray wanted = new JsonParser().parse(request.params().get("memberKeys")).getAsJsonObject().getAsJsonArray("memberKeys");
            JsonArray found = new JsonArray();
            for (JsonElement key : wanted) {
                JsonObject profile = profile(key.getAsLong());
                if (profile != null) {
                    JsonObject item = new JsonObject();
                    item.addProperty("memberKey", key.getAsLong());
                    item.addProperty("host", StubServers.HOST + ":" + StubServers.IMAGE_PORT);
                    item.addProperty("path", "profile/" + key.getAsLong());
                    item.addProperty("filename", profile.get("file").getAsString());
                    found.add(item);
                }
            }
            response.json(200, ok(found));
        } else if ("GET".equals(request.method) && thumb.matches()) {
            JsonObject profile = profile(Long.parseLong(thumb.group(1)));
            if (profile == null || !profile.get("file").getAsString().equals(Http.decode(thumb.group(2)))) {
                response.json(404, failure(404, "no such image"));
                return;
            }
            File file = new File(data, "profile/" + profile.get("file").getAsString());
            response.headers.put("createdAt", profile.get("createdAt").getAsString());
            response.body = Files.readAllBytes(file.toPath());
        } else {
            response.json(404, failure(404, "no such endpoint"));
        }
    }

    private JsonObject profile(long memberKey) {
        for (JsonElement element : profiles) {
            if (element.getAsJsonObject().get("memberKey").getAsLong() == memberKey) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    // ---- GigaPod

    private void gigapod(Http.Request request, Http.Response response) throws IOException {
        Matcher thumb = GIGAPOD_THUMB.matcher(request.path);
        if ("POST".equals(request.method) && "/app/pb/auth/login".equals(request.path)) {
            Map<String, String> params = request.params();
            Org.Account account = Org.get().account(params.get("id"));
            JsonObject result = new JsonObject();
            if (account != null && Org.get().checkPassword(account, params.get("password"))) {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                SimpleDateFormat expires = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                expires.setTimeZone(TimeZone.getTimeZone("GMT"));
                response.headers.put("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/; Expires="
                        + expires.format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L)));
                result.addProperty("success", true);
            } else {
                result.addProperty("success", false);
                result.addProperty("msg", "wrong id or password");
            }
            response.json(200, result);
        } else if (!signedIn(request)) {
            response.json(401, gigapodFailure("not signed in"));
        } else if ("POST".equals(request.method) && request.path.startsWith("/app/item/lists/")) {
            // the path holds the folder stack root first: the last segment is the folder to list
            String[] stack = request.path.substring("/app/item/lists/".length()).split("/");
            String node = Http.decode(stack[stack.length - 1].replace("+", "%2B"));
            JsonObject folder = folders.get(node);
            if (folder == null) {
                response.json(404, gigapodFailure("no such folder " + node));
                return;
            }
            String sort = request.params().get("sort");
            JsonArray folderList = new JsonArray();
            for (JsonObject child : sorted(folder.getAsJsonArray("folders"), sort)) {
                JsonObject item = new JsonObject();
                item.addProperty("node", child.get("node").getAsString());
                item.addProperty("name", child.get("name").getAsString());
                folderList.add(item);
            }
            JsonArray fileList = new JsonArray();
            for (JsonObject child : sorted(folder.getAsJsonArray("files"), sort)) {
                String name = child.get("file").getAsString();
                File file = new File(data, "gigapod/files/" + name);
                JsonObject item = new JsonObject();
                item.addProperty("id", child.get("id").getAsString());
                item.addProperty("name", name);
                item.addProperty("size", String.valueOf(file.length()));
                item.addProperty("thumbnail", ImageIO.read(file) != null);
                fileList.add(item);
            }
            JsonObject result = new JsonObject();
            result.addProperty("success", true);
            result.addProperty("name", folder.get("name").getAsString());
            result.add("folders", folderList);
            result.add("files", fileList);
            response.json(200, result);
        } else if ("GET".equals(request.method) && request.path.startsWith("/app/item/download/")) {
            File file = gigapodFile(request.path.substring("/app/item/download/".length()));
            if (file == null) {
                response.json(404, gigapodFailure("no such item"));
                return;
            }
            response.body = Files.readAllBytes(file.toPath());
        } else if ("GET".equals(request.method) && thumb.matches()) {
            File file = gigapodFile(thumb.group(1));
            BufferedImage image = file == null ? null : ImageIO.read(file);
            if (image == null) {
                response.json(404, gigapodFailure("no thumbnail"));
                return;
            }
            // fit into size x size, never enlarge
            int size = Integer.parseInt(thumb.group(2));
            double scale = Math.min(1.0, (double) size / Math.max(image.getWidth(), image.getHeight()));
            int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
            int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = scaled.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(image, 0, 0, width, height, null);
            graphics.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(scaled, "png", png);
            response.body = png.toByteArray();
        } else {
            response.json(404, gigapodFailure("no such endpoint"));
        }
    }

    private void index(JsonObject folder) {
        folders.put(folder.get("node").getAsString(), folder);
        if (!folder.has("folders")) {
            folder.add("folders", new JsonArray());
        }
        if (!folder.has("files")) {
            folder.add("files", new JsonArray());
        }
        for (JsonElement child : folder.getAsJsonArray("folders")) {
            index(child.getAsJsonObject());
        }
        for (JsonElement file : folder.getAsJsonArray("files")) {
            files.put(file.getAsJsonObject().get("id").getAsString(), file.getAsJsonObject());
        }
    }

    private File gigapodFile(String id) {
        JsonObject entry = files.get(Http.decode(id));
        return entry == null ? null : new File(data, "gigapod/files/" + entry.get("file").getAsString());
    }

    /**
     * Sorts ascending by the field named after the sign, e.g. "+datetime" (the app's only sort).
     */
    private static List<JsonObject> sorted(JsonArray items, String sort) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement item : items) {
            list.add(item.getAsJsonObject());
        }
        final String field = sort.substring(1);
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return String.valueOf(a.get(field)).compareTo(String.valueOf(b.get(field)));
            }
        });
        return list;
    }

    private boolean signedIn(Http.Request request) {
        String cookies = request.header("Cookie");
        for (String part : cookies == null ? new String[0] : cookies.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.contains(pair[1])) {
                return true;
            }
        }
        return false;
    }

    // ---- common

    private static JsonObject ok(JsonElement data) {
        JsonObject json = new JsonObject();
        json.addProperty("result", true);
        json.addProperty("code", 0);
        json.add("data", data);
        return json;
    }

    private static JsonObject failure(int code, String msg) {
        JsonObject json = new JsonObject();
        json.addProperty("result", false);
        json.addProperty("code", code);
        json.addProperty("msg", msg);
        return json;
    }

    private static JsonObject gigapodFailure(String msg) {
        JsonObject json = new JsonObject();
        json.addProperty("success", false);
        json.addProperty("msg", msg);
        return json;
    }

    private static JsonElement read(File file) throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader);
        }
    }
}
