// A stand-in for the app's server, which is not to be had, written from the app's callers
// (welcomeActivity, homeActivity, memberActivity, settingActivity, mainTwoActivity, the services and
// comFunction's URLs). It works on its own plain data file (stubs/server/data.properties and the files
// under stubs/server/files), keeps its state in memory and writes uploads into a work folder.
package com.velvezo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velvezo.server.StubData.ApiError;
import com.velvezo.server.StubData.Member;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    /** A JSON text put into a reply as it is. */
    private record Json(String text) {
        @Override
        public String toString() {
            return text;
        }
    }

    /** One file of a multipart body. */
    private record Part(String filename, byte[] bytes) {
    }

    private final StubData data;
    private final File filesDir;
    private final File workDir;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String root;

    private StubServer(int port, File workDir) throws IOException {
        File dataDir = new File(System.getProperty("velvezo.stubdata", "stubs/server"));
        this.data = new StubData(new File(dataDir, "data.properties"));
        this.filesDir = new File(dataDir, "files");
        this.workDir = workDir;
        workDir.mkdirs();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        root = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Binds 127.0.0.1:port and starts serving; uploads go into workDir. */
    public static StubServer start(int port, File workDir) throws IOException {
        StubServer server = new StubServer(port, workDir);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Starts the server alone, on the port of velvezo.rooturl, and keeps running. */
    public static void main(String[] args) throws Exception {
        URI rooturl = new URI(System.getProperty("velvezo.rooturl", "http://127.0.0.1:18080/"));
        int port = rooturl.getPort() == -1 ? 80 : rooturl.getPort();
        StubServer server = start(port, new File("target/stub-server"));
        System.out.println("Stand-in server at " + server.root + " (uploads in target/stub-server)");
    }

    // ---- routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            boolean get = ex.getRequestMethod().equals("GET");
            File file = get ? findFile(path) : null;
            if (path.equals("app/api/index") && get) {
                Member m = data.login(data.members.get(query.get("mid")), query.get("password"));
                redirect(ex, m == null ? root + "App/api/index.html?loginfail"
                        : root + "App/api/index.html?" + loginQuery(m));
            } else if (path.startsWith("app/api/") && !get) {
                send(ex, 200, "application/json; charset=utf-8", api(ex, path.substring(8), query));
            } else if (path.equals("Home/Member/login.html")) {
                loginPage(ex, get);
            } else if (file != null) {
                send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
            } else if (get && (path.startsWith("Home/") || path.startsWith("App/"))) {
                send(ex, 200, "text/html; charset=utf-8", page(path, "<p>Page " + html(path) + "</p>"));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- the API: app/api/<action>, answering {"state":1,"data":...} or {"state":0,"code":..,"msg":..}

    private byte[] api(HttpExchange ex, String action, Map<String, String> form) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, Part> files = new HashMap<>();
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), form, files);
        } else {
            form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        String reply;
        synchronized (data) {
            try {
                reply = "{\"state\":1,\"data\":" + action(action, form, files) + "}";
            } catch (ApiError e) {
                reply = "{\"state\":0,\"code\":" + e.code + ",\"msg\":" + str(e.getMessage()) + "}";
            }
        }
        return reply.getBytes(StandardCharsets.UTF_8);
    }

    private Json action(String action, Map<String, String> f, Map<String, Part> files) throws ApiError, IOException {
        switch (action) {
            case "checkVersion": {
                int code = number(f.get("version_code"), "version_code");
                if (Integer.parseInt(data.get("version.code")) > code) {
                    return obj("vsn_name", data.get("version.name"), "vsn_code", data.get("version.code"),
                            "vsn_apppath", data.get("version.apppath"));
                }
                return obj("vsn_name", "", "vsn_code", "", "vsn_apppath", "");
            }
            case "getHomeData": {
                StringBuilder advs = new StringBuilder(), stypes = new StringBuilder(), gtypes = new StringBuilder();
                for (String id : data.list("advs")) {
                    add(advs, obj("advs_url", root + data.get("adv." + id + ".url"),
                            "advs_map", data.get("adv." + id + ".map")));
                }
                for (String id : data.list("stypes")) {
                    add(stypes, obj("stype_id", id, "stype_name", data.get("stype." + id + ".name"),
                            "stype_logo", data.get("stype." + id + ".logo")));
                }
                for (String id : data.list("gtypes")) {
                    add(gtypes, obj("gtype_id", id, "gtype_name", data.get("gtype." + id + ".name"),
                            "gtype_map", data.get("gtype." + id + ".map")));
                }
                return obj("advlist", new Json("[" + advs + "]"), "stlist", new Json("[" + stypes + "]"),
                        "gtlist", new Json("[" + gtypes + "]"));
            }
            case "getProfile": {
                Member m = data.auth(f.get("app_mid"), f.get("mtoken"));
                return obj("m_username", m.username, "m_logo", m.logo, "m_coin", m.coin, "m_stel", m.stel);
            }
            case "setpush": {
                Member m = data.auth(f.get("app_mid"), f.get("mtoken"));
                String push = f.get("mispush");
                if (!"0".equals(push) && !"1".equals(push)) throw new ApiError(103, "mispush must be 0 or 1");
                m.push = push;
                return obj("mispush", m.push);
            }
            case "setlocation": {
                Member m = data.auth(f.get("app_mid"), f.get("mtoken"));
                double lat = decimal(f.get("dLatitude"), "dLatitude");
                double lng = decimal(f.get("dLongitude"), "dLongitude");
                m.latitude = String.valueOf(lat);
                m.longitude = String.valueOf(lng);
                return obj("dLatitude", m.latitude, "dLongitude", m.longitude);
            }
            case "getNoticeCount": {
                Member m = data.auth(f.get("app_mid"), f.get("mtoken"));
                return obj("new_ncount", m.notices);
            }
            case "uplogo": {
                Member m = data.auth(f.get("app_mid"), f.get("mtoken"));
                m.logo = store(files.get(f.getOrDefault("file_param", "mlogo")), "Uploads/mlogo/");
                return obj("m_logo", m.logo);
            }
            case "upfeedback": {
                data.auth(f.get("app_mid"), f.get("mtoken"));
                return obj("ms_map", store(files.get(f.getOrDefault("file_param", "mlogo")), "Uploads/feedback/"));
            }
            default:
                throw new ApiError(104, "Unknown action: " + action);
        }
    }

    /** Writes an uploaded file under workDir/Public/<folder>; answers its path relative to Public/. */
    private String store(Part part, String folder) throws ApiError, IOException {
        if (part == null || part.bytes().length == 0) throw new ApiError(103, "No file uploaded");
        String name = part.filename().replaceFirst(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty() || name.startsWith(".")) name = "upload_" + System.currentTimeMillis() + ".jpg";
        File file = new File(workDir, "Public/" + folder + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), part.bytes());
        return folder + name;
    }

    private static int number(String value, String name) throws ApiError {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            throw new ApiError(103, "Bad " + name);
        }
    }

    private static double decimal(String value, String name) throws ApiError {
        try {
            return Double.parseDouble(value.trim());
        } catch (RuntimeException e) {
            throw new ApiError(103, "Bad " + name);
        }
    }

    // ---- the web login

    private String loginQuery(Member m) {
        return "mid=" + m.id + "&mtoken=" + m.token + "&mispush=" + m.push + "&mpw=" + enc(m.password);
    }

    private void loginPage(HttpExchange ex, boolean get) throws IOException {
        String error = "";
        if (!get) {
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Member m = data.login(data.byUsername(form.get("username")), form.get("password"));
            if (m != null) {
                redirect(ex, root + "Home/Index/index.html?" + loginQuery(m));
                return;
            }
            error = "<p class=\"error\">Wrong username or password</p>";
        }
        send(ex, 200, "text/html; charset=utf-8", page("Home/Member/login.html", error
                + "<form method=\"post\" action=\"/Home/Member/login.html\">"
                + "<input name=\"username\" placeholder=\"username\"> "
                + "<input name=\"password\" type=\"password\" placeholder=\"password\"> "
                + "<button type=\"submit\">Log in</button></form>"));
    }

    private static byte[] page(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body>"
                + "<h1>" + html(title) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    // ---- files

    /** The file for a URL path: an upload in the work folder first, then the data files; null if none. */
    private File findFile(String path) throws IOException {
        for (File base : new File[] {workDir, filesDir}) {
            File file = new File(base, path).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(base.getCanonicalPath() + File.separator)) return file;
        }
        return null;
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "apk": return "application/vnd.android.package-archive";
            case "html": case "htm": return "text/html; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "js": return "application/javascript; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    // ---- HTTP, forms and JSON

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null) return form;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    /** Splits a multipart/form-data body: plain fields go into form, files into files (by field name). */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> form, Map<String, Part> files) {
        // ISO-8859-1 maps each byte to one char and back, so file bytes survive the string handling.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("\r?\n?--" + java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String headers = part.substring(0, end);
            String content = part.substring(end + 4);
            String name = headers.replaceFirst("(?is).*?\\bname=\"([^\"]*)\".*", "$1");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.matches("(?is).*\\bfilename=\".*")) {
                String filename = headers.replaceFirst("(?is).*\\bfilename=\"([^\"]*)\".*", "$1");
                files.put(name, new Part(new String(filename.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), bytes));
            } else {
                form.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    /** A JSON object of key/value pairs; a value is a String, a Number or a Json text. */
    private static Json obj(Object... keyValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            if (i > 0) json.append(',');
            json.append(str((String) keyValues[i])).append(':')
                    .append(value instanceof String ? str((String) value) : String.valueOf(value));
        }
        return new Json(json.append('}').toString());
    }

    private static void add(StringBuilder array, Json item) {
        if (array.length() > 0) array.append(',');
        array.append(item);
    }

    /** A JSON string literal. */
    private static String str(String s) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': json.append("\\\""); break;
                case '\\': json.append("\\\\"); break;
                case '\n': json.append("\\n"); break;
                case '\r': json.append("\\r"); break;
                case '\t': json.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') json.append(String.format("\\u%04x", (int) c));
                    else json.append(c);
            }
        }
        return json.append('"').toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
