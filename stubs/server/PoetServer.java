// Server stand-in: a small in-memory replacement for the app's server, answering every action of
// ../shared/server-api.md from its own stored data. JDK only; start it with
//     java stubs/server/PoetServer.java 8080
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class PoetServer {

    static final int PAGE = 30;

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();

    public static void main(String[] args) throws IOException {
        PoetServer server = start(Integer.parseInt(args.length > 0 ? args[0] : "8080"));
        System.out.println("Server stand-in listening on http://127.0.0.1:" + server.port() + "/");
    }

    public static PoetServer start(int port) throws IOException {
        return new PoetServer(port);
    }

    private PoetServer(int port) throws IOException {
        seed();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The rows of a table, for a caller that wants to look at what the server holds. */
    public synchronized List<Map<String, String>> rows(String table) {
        return table(table);
    }

    // ---- storage

    private List<Map<String, String>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    private Map<String, String> insert(String table, String... keyValues) {
        List<Map<String, String>> rows = table(table);
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", String.valueOf(rows.size() + 1));
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put(keyValues[i], keyValues[i + 1]);
        }
        rows.add(row);
        return row;
    }

    private Map<String, String> find(String table, String key, String value) {
        for (Map<String, String> row : table(table)) {
            if (value != null && value.equals(row.get(key))) {
                return row;
            }
        }
        return null;
    }

    private String nameOf(String table, String id) {
        Map<String, String> row = find(table, "id", id);
        return row == null ? "" : row.get("name");
    }

    private String storeImage(byte[] data) {
        String path = "uploads/" + token().substring(0, 12) + ".jpg";
        images.put(path, data);
        return path;
    }

    private String token() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append(Character.forDigit(random.nextInt(16), 16));
        }
        return sb.toString();
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private void seed() {
        String[] ages = {"العصر الجاهلي", "العصر الاموي", "العصر العباسي", "العصر الحديث"};
        for (String age : ages) insert("ages", "name", age);
        insert("scopes", "name", "الشعر");
        insert("scopes", "name", "النثر");
        insert("subcats", "scope_id", "1", "name", "شعر عمودي");
        insert("subcats", "scope_id", "1", "name", "شعر حر");
        insert("subcats", "scope_id", "2", "name", "قصة قصيرة");
        insert("subcats", "scope_id", "2", "name", "مقالة");
        for (String kind : new String[]{"قصيدة", "قصة", "خاطرة"}) insert("catswork", "name", kind);
        for (String talent : new String[]{"الشاعر", "القاص", "الكاتب"}) insert("catadeeb", "name", talent);
        insert("countries", "country_name", "اليمن");
        insert("countries", "country_name", "مصر");
        insert("cities", "country_id", "1", "city_name", "صنعاء");
        insert("cities", "country_id", "1", "city_name", "عدن");
        insert("cities", "country_id", "2", "city_name", "القاهرة");
        insert("places", "city_id", "1", "place_name", "السبعين");
        insert("places", "city_id", "1", "place_name", "معين");
        insert("places", "city_id", "2", "place_name", "كريتر");
        insert("places", "city_id", "3", "place_name", "المعادي");
        insert("info", "info", "يعرض التطبيق اعمال الادباء ويتيح لهم نشرها.",
                "terms", "يلتزم الاديب بنشر اعماله الخاصة فقط.",
                "ahdaf", "نشر الادب ورعاية المواهب الادبية.",
                "contacts", "البريد: info@poets.example");
        String picture = storeImage(picture());
        insert("clients", "username", "poet0001", "password", "123456", "full_name", "أحمد علي",
                "last_name", "الشاعر", "about", "", "gender", "ذكر", "date_start_work", "2010-01-01",
                "date_bd", "1990-05-05", "mobile", "777000000", "catadeeb_id", "1", "place", "شارع الزبيري",
                "place_id", "1", "city_id", "1", "country_id", "1", "path_img", picture);
        for (int i = 1; i <= 35; i++) {
            insert("works", "client_id", "1", "title", "قصيدة رقم " + i, "scope_id", "1", "subcat_id", "1",
                    "age_id", String.valueOf(1 + i % 4), "catwork_id", "1", "reason", "مناسبة " + i,
                    "work_content", "نص العمل رقم " + i, "date_work", "2020-01-01", "date_created", now(),
                    "isvisible", "1", "path_img", i == 1 ? picture : "");
        }
        insert("ads", "title", "مسابقة الشعر السنوية", "date_created", now(), "path_img", picture, "ad_link", "");
        insert("ads", "title", "زوروا موقعنا", "date_created", now(), "path_img", "", "ad_link", "http://poets.example/");
        insert("ads", "title", "امسية ادبية", "date_created", now(), "path_img", "", "ad_link", "");
        for (String who : new String[]{"clients", "visitors"}) {
            for (int i = 1; i <= 3; i++) {
                insert("notes", "for", who, "note_text", "اشعار رقم " + i, "note_date", now());
            }
        }
    }

    private static byte[] picture() {
        try {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x1565C0));
            g.fillRect(0, 0, 64, 64);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the wire

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        synchronized (this) {
            if (exchange.getRequestMethod().equals("GET")) {
                body = images.get(path);
                type = "image/jpeg";
                if (body == null) {
                    status = 404;
                    body = new byte[0];
                }
            } else {
                Request request = new Request(exchange.getRequestHeaders().getFirst("Content-Type"),
                        readAll(exchange.getRequestBody()));
                body = answer(path, request).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** A multipart/form-data body: its text fields and its file parts. */
    static class Request {
        final Map<String, String> fields = new HashMap<>();
        final List<byte[]> files = new ArrayList<>();

        Request(String contentType, byte[] body) {
            if (contentType == null || !contentType.contains("boundary=")) {
                return;
            }
            byte[] delimiter = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9))
                    .getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int partStart = start + delimiter.length + 2;
                int next = indexOf(body, delimiter, partStart);
                if (next < 0) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
                String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                String name = attribute(headers, "name");
                if (attribute(headers, "filename") != null) {
                    files.add(content);
                } else if (name != null) {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
                start = next;
            }
        }

        String get(String name) {
            String value = fields.get(name);
            return value == null ? "" : value.trim();
        }

        private static String attribute(String headers, String name) {
            int at = headers.indexOf(" " + name + "=\"");
            if (at < 0) {
                return null;
            }
            int from = at + name.length() + 3;
            return headers.substring(from, headers.indexOf('"', from));
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }

    private static String reply(String code, String desc, List<Map<String, String>> data, String... extra) {
        StringBuilder sb = new StringBuilder("{\"code\":").append(quote(code)).append(",\"desc\":").append(quote(desc));
        for (int i = 0; i < extra.length; i += 2) {
            sb.append(',').append(quote(extra[i])).append(':').append(quote(extra[i + 1]));
        }
        sb.append(",\"data\":[");
        for (int i = 0; i < data.size(); i++) {
            sb.append(i == 0 ? "{" : ",{");
            boolean first = true;
            for (Map.Entry<String, String> e : data.get(i).entrySet()) {
                sb.append(first ? "" : ",").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
                first = false;
            }
            sb.append('}');
        }
        return sb.append("]}").toString();
    }

    private static String quote(String value) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : (value == null ? "" : value).toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static String ok(String desc) {
        return reply("1", desc, new ArrayList<>());
    }

    private static String fail(String desc) {
        return reply("0", desc, new ArrayList<>());
    }

    private static List<Map<String, String>> pick(List<Map<String, String>> rows, String... keys) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> row : rows) {
            Map<String, String> picked = new LinkedHashMap<>();
            for (String key : keys) picked.put(key, row.getOrDefault(key, ""));
            out.add(picked);
        }
        return out;
    }

    /** Rows with an id above lastid ("" and "0" mean from the start), 30 at the most. */
    private static List<Map<String, String>> page(List<Map<String, String>> rows, String lastId) {
        int after = lastId.isEmpty() ? 0 : Integer.parseInt(lastId);
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> row : rows) {
            if (Integer.parseInt(row.get("id")) > after && out.size() < PAGE) out.add(row);
        }
        return out;
    }

    /** The account whose id and token the request carries, or null. */
    private Map<String, String> caller(Request r, String table, String idField, String tokenField) {
        Map<String, String> account = find(table, "id", r.get(idField));
        return account != null && !r.get(tokenField).isEmpty() && r.get(tokenField).equals(account.get("token")) ? account : null;
    }

    private static boolean missing(Request r, String... names) {
        for (String name : names) {
            if (r.get(name).isEmpty()) return true;
        }
        return false;
    }

    private String newLogin(String prefix) {
        String login;
        do {
            login = prefix + (1000 + random.nextInt(9000));
        } while (find("clients", "username", login) != null || find("visitors", "username", login) != null);
        return login;
    }

    // ---- the actions

    private String answer(String action, Request r) {
        Map<String, String> client = caller(r, "clients", "client_id", "token");
        Map<String, String> visitor = caller(r, "visitors", "visitor_id", "vtoken");
        switch (action) {
            case "login":
            case "loginvisitor": {
                Map<String, String> account = find(action.equals("login") ? "clients" : "visitors", "username", r.get("username"));
                if (account == null || !account.get("password").equals(r.get("password"))) {
                    return fail("اسم الدخول او كلمة السر غير صحيحة");
                }
                account.put("token", token());
                List<Map<String, String>> row = new ArrayList<>();
                row.add(account);
                return reply("1", "تم تسجيل الدخول", action.equals("login")
                        ? pick(row, "id", "token", "full_name", "last_name", "path_img")
                        : pick(row, "id", "token", "full_name", "last_name"));
            }
            case "register":
                if (missing(r, "fullname", "lname", "ctryid", "cityid", "place", "bd", "gender", "dsw", "mobile", "placeid", "catadeebid")) {
                    return fail("جميع البيانات مطلوبة");
                }
                return registered(insert("clients", "username", newLogin("poet"), "password", String.valueOf(100000 + random.nextInt(900000)),
                        "path_img", ""), r, true);
            case "registervisitor":
                if (missing(r, "fname", "lname", "country", "gender", "mobile")) {
                    return fail("جميع البيانات مطلوبة");
                }
                return registered(insert("visitors", "username", newLogin("visitor"), "password", String.valueOf(100000 + random.nextInt(900000))), r, false);
            case "logoutv":
                if (client == null && visitor == null) return fail("لم يتم تسجيل الدخول");
                if (client != null) client.remove("token");
                if (visitor != null) visitor.remove("token");
                return ok("تم تسجيل الخروج بنجاح");
            case "getworks":
            case "getmyworks": {
                if (action.equals("getmyworks") && client == null) return fail("يجب تسجيل الدخول");
                List<Map<String, String>> rows = new ArrayList<>();
                String search = r.get("txtsearch");
                for (Map<String, String> work : table("works")) {
                    boolean mine = client != null && work.get("client_id").equals(client.get("id"));
                    if ((action.equals("getworks") ? work.get("isvisible").equals("1") : mine)
                            && (r.get("ageid").isEmpty() || r.get("ageid").equals(work.get("age_id")))
                            && (search.isEmpty() || work.get("title").contains(search) || work.get("work_content").contains(search))) {
                        rows.add(workRow(work));
                    }
                }
                return reply("1", "", page(rows, r.get("lastid")));
            }
            case "getage":
                return reply("1", "", pick(table("ages"), "id", "name"));
            case "getscope":
                return reply("1", "", pick(table("scopes"), "id", "name"));
            case "getcatswork":
                return reply("1", "", pick(table("catswork"), "id", "name"));
            case "getcatadeeb":
                return reply("1", "", pick(table("catadeeb"), "id", "name"));
            case "getsubcat":
                return reply("1", "", pick(filter("subcats", "scope_id", r.get("scopeid")), "id", "name"));
            case "getcountry":
                return reply("1", "", pick(table("countries"), "id", "country_name"));
            case "getcity":
                return reply("1", "", pick(filter("cities", "country_id", r.get("country_id")), "id", "city_name"));
            case "getplaces":
                return reply("1", "", pick(filter("places", "city_id", r.get("city_id")), "id", "place_name"));
            case "getwork": {
                Map<String, String> work = find("works", "id", r.get("id"));
                if (work == null) return fail("العمل غير موجود");
                List<Map<String, String>> row = new ArrayList<>();
                row.add(work);
                return reply("1", "", pick(row, "title", "date_work", "reason", "work_content", "scope_id", "subcat_id", "age_id", "catwork_id"));
            }
            case "addwork":
                return addWork(client, r);
            case "getadeebinfo": {
                if (client == null) return fail("يجب تسجيل الدخول");
                List<Map<String, String>> row = new ArrayList<>();
                row.add(client);
                return reply("1", "", pick(row, "full_name", "last_name", "about", "gender", "date_start_work", "date_bd",
                        "mobile", "catadeeb_id", "place", "place_id", "city_id", "country_id"));
            }
            case "updateadeebinfo":
                if (client == null) return fail("يجب تسجيل الدخول");
                if (missing(r, "fullname", "lname", "ctryid", "cityid", "place", "bd", "gender", "dsw", "mobile", "placeid", "catadeebid")) {
                    return fail("جميع البيانات مطلوبة");
                }
                setProfile(client, r);
                if (!r.files.isEmpty()) client.put("path_img", storeImage(r.files.get(0)));
                return ok("تم تحديث البيانات بنجاح");
            case "getusername":
                if (client == null) return fail("يجب تسجيل الدخول");
                return reply("1", "", new ArrayList<>(), "username", client.get("username"));
            case "updateusername": {
                if (client == null) return fail("يجب تسجيل الدخول");
                String username = r.get("username");
                if (username.length() < 6) return fail("اسم الدخول قصير جداً");
                Map<String, String> other = find("clients", "username", username);
                if ((other != null && other != client) || find("visitors", "username", username) != null) {
                    return fail("اسم الدخول مستخدم من قبل");
                }
                client.put("username", username);
                return ok("تم تحديث اسم الدخول بنجاح");
            }
            case "updatepass":
                if (client == null) return fail("يجب تسجيل الدخول");
                if (!client.get("password").equals(r.get("currpass"))) return fail("كلمة السر الحالية غير صحيحة");
                if (r.get("newpass").isEmpty() || !r.get("newpass").equals(r.get("cnewpass"))) {
                    return fail("كلمة السر الجديدة غير متطابقة");
                }
                client.put("password", r.get("newpass"));
                return ok("تم تحديث كلمة السر بنجاح");
            case "getvisitorinfo": {
                if (visitor == null) return fail("يجب تسجيل الدخول");
                List<Map<String, String>> row = new ArrayList<>();
                row.add(visitor);
                return reply("1", "", pick(row, "full_name", "last_name", "country_id", "gender", "mobile"));
            }
            case "updatevisitor":
                if (visitor == null) return fail("يجب تسجيل الدخول");
                if (missing(r, "fname", "lname", "country", "gender", "mobile")) return fail("جميع البيانات مطلوبة");
                setVisitor(visitor, r);
                return ok("تم تحديث البيانات بنجاح");
            case "getmynotes":
            case "getvisitornotes": {
                boolean forClients = action.equals("getmynotes");
                if (forClients ? client == null : visitor == null) return fail("يجب تسجيل الدخول");
                return reply("1", "", pick(page(filter("notes", "for", forClients ? "clients" : "visitors"), r.get("lastid")),
                        "id", "note_text", "note_date"));
            }
            case "getads":
                return reply("1", "", pick(page(table("ads"), r.get("lastid")), "id", "title", "date_created", "path_img", "ad_link"));
            case "getinfo":
                return reply("1", "", pick(table("info"), "info", "terms", "ahdaf", "contacts"));
            case "addidea":
                if (r.get("note").length() < 10) return fail("الرسالة قصيرة جداً");
                insert("ideas", "note", r.get("note"), "client_id", r.get("client_id"), "visitor_id", r.get("visitor_id"));
                return ok("تم ارسال رسالتك بنجاح، شكراً لك");
            case "senddtoken":
                if (r.get("device_token").isEmpty()) return fail("لا يوجد رمز للجهاز");
                insert("devices", "device_token", r.get("device_token"), "client_id", r.get("client_id"), "visitor_id", r.get("visitor_id"));
                return ok("تم حفظ رمز الجهاز");
            default:
                return fail("عملية غير معروفة");
        }
    }

    private List<Map<String, String>> filter(String table, String key, String value) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> row : table(table)) {
            if (value.isEmpty() || value.equals(row.get(key))) out.add(row);
        }
        return out;
    }

    private String registered(Map<String, String> account, Request r, boolean client) {
        if (client) setProfile(account, r); else setVisitor(account, r);
        return ok("تم التسجيل بنجاح، اسم الدخول: " + account.get("username") + " كلمة السر: " + account.get("password"));
    }

    private static void setProfile(Map<String, String> client, Request r) {
        client.put("full_name", r.get("fullname"));
        client.put("last_name", r.get("lname"));
        client.put("country_id", r.get("ctryid"));
        client.put("city_id", r.get("cityid"));
        client.put("place", r.get("place"));
        client.put("date_bd", r.get("bd"));
        client.put("gender", r.get("gender"));
        client.put("date_start_work", r.get("dsw"));
        client.put("mobile", r.get("mobile"));
        client.put("place_id", r.get("placeid"));
        client.put("catadeeb_id", r.get("catadeebid"));
        client.put("about", r.get("about"));
    }

    private static void setVisitor(Map<String, String> visitor, Request r) {
        visitor.put("full_name", r.get("fname"));
        visitor.put("last_name", r.get("lname"));
        visitor.put("country_id", r.get("country"));
        visitor.put("gender", r.get("gender"));
        visitor.put("mobile", r.get("mobile"));
    }

    private Map<String, String> workRow(Map<String, String> work) {
        Map<String, String> author = find("clients", "id", work.get("client_id"));
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", work.get("id"));
        row.put("title", work.get("title"));
        row.put("catworkname", nameOf("catswork", work.get("catwork_id")));
        row.put("scopename", nameOf("scopes", work.get("scope_id")));
        row.put("subcatname", nameOf("subcats", work.get("subcat_id")));
        row.put("agename", nameOf("ages", work.get("age_id")));
        row.put("catadeebname", nameOf("catadeeb", author.get("catadeeb_id")));
        row.put("full_name", author.get("full_name"));
        row.put("last_name", author.get("last_name"));
        for (String key : new String[]{"reason", "work_content", "date_work", "date_created", "path_img"}) {
            row.put(key, work.get(key));
        }
        return row;
    }

    private String addWork(Map<String, String> client, Request r) {
        if (client == null) return fail("يجب تسجيل الدخول");
        if (missing(r, "scopeid", "subcatid", "ageid", "catworkid", "title", "reason", "datework", "workcontent")) {
            return fail("جميع الحقول مطلوبة");
        }
        Map<String, String> work;
        if (r.get("idget").isEmpty()) {
            work = insert("works", "client_id", client.get("id"), "date_created", now(), "path_img", "");
        } else {
            work = find("works", "id", r.get("idget"));
            if (work == null || !work.get("client_id").equals(client.get("id"))) {
                return fail("لا يمكنك تعديل هذا العمل");
            }
        }
        work.put("scope_id", r.get("scopeid"));
        work.put("subcat_id", r.get("subcatid"));
        work.put("age_id", r.get("ageid"));
        work.put("catwork_id", r.get("catworkid"));
        work.put("title", r.get("title"));
        work.put("reason", r.get("reason"));
        work.put("date_work", r.get("datework"));
        work.put("work_content", r.get("workcontent"));
        work.put("isvisible", r.get("isvisible").equals("1") ? "1" : "0");
        if (!r.files.isEmpty()) work.put("path_img", storeImage(r.files.get(0)));
        return ok(r.get("idget").isEmpty() ? "تمت اضافة العمل بنجاح" : "تم تحديث العمل بنجاح");
    }
}
