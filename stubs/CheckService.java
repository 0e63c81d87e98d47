/*
 * Stand-in for the remote number-checking service (MainActivity's DEFAULT_SERVER), which can't be
 * had here. A small working replacement on the JDK's HTTP server, bound to the loopback address,
 * serving exactly the requests MainActivity makes: login with a CSRF token and a session cookie,
 * status, logout, balance and cost estimate, upload of number lists as checking jobs, job refresh,
 * result page, result ZIP, job history and the referral page.
 *
 * Accounts come from stubs/accounts.txt (phone, password, balance in yuan). Each number costs
 * PRICE_CENTS, charged at upload. Each refresh-status call checks up to BATCH more numbers of the
 * job. The real checking can't be had, so a number's status is this rule on its digits: the sum
 * of its 11 digits mod 10 gives 0-6 实号 (real), 7-8 空号 (empty), 9 风险号 (risk).
 *
 * Start: java stubs/CheckService.java PORT [ACCOUNTS_FILE]   (PORT 0 picks a free port; the
 * first line printed gives the address).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CheckService {

    static final long PRICE_CENTS = 1;
    static final int BATCH = 20;

    static class Account { String phone, password; long cents; int id; }
    static class Session { String csrf; Account user; }
    static class Job {
        long id; Account owner; List<String> numbers = new ArrayList<>();
        List<String> checkedAt = new ArrayList<>();
        boolean done() { return checkedAt.size() == numbers.size(); }
    }

    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<Long, Job> jobs = new LinkedHashMap<>();
    long nextJobId = 1001;
    final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        CheckService svc = new CheckService();
        int n = 0;
        for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/accounts.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 3 || f[0].startsWith("#")) continue;
            Account a = new Account();
            a.phone = f[0]; a.password = f[1]; a.id = ++n;
            a.cents = Math.round(Double.parseDouble(f[2]) * 100);
            svc.accounts.put(a.phone, a);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(args.length > 0 ? args[0] : "0")), 0);
        server.createContext("/", ex -> {
            try { svc.handle(ex); }
            catch (Exception e) { send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8), null); }
            finally { ex.close(); }
        });
        server.start();
        System.out.println("CheckService listening on http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Session s = session(ex);
        if (path.equals("/login")) {
            if (method.equals("GET")) { login(ex, s, null); return; }
            Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String token = form.get("csrf_token");
            if (token == null) { login(ex, s, "The CSRF token is missing."); return; }
            if (s == null || !token.equals(s.csrf)) { login(ex, s, "The CSRF token is invalid."); return; }
            Account a = accounts.get(form.getOrDefault("username", ""));
            if (a == null || !a.password.equals(form.get("password"))) {
                login(ex, s, "Wrong user or password"); return;
            }
            s.user = a;
            redirect(ex, "/");
            return;
        }
        if (path.equals("/status")) {
            Account a = s == null ? null : s.user;
            json(ex, a == null ? "{\"logged_in\":false}"
                    : "{\"logged_in\":true,\"user\":{\"id\":" + a.id + ",\"phone\":\"" + a.phone + "\"}}");
            return;
        }
        if (s == null || s.user == null) { redirect(ex, "/login"); return; }
        Account me = s.user;
        Matcher m;
        if (path.equals("/logout")) {
            s.user = null;
            redirect(ex, "/login");
        } else if (path.equals("/payment/api/balance") && method.equals("POST")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher c = Pattern.compile("\"phone_count\"\\s*:\\s*(\\d+)").matcher(body);
            long count = c.find() ? Long.parseLong(c.group(1)) : 0, cost = count * PRICE_CENTS;
            json(ex, "{\"phone_count\":" + count + ",\"unit_price\":" + yuan(PRICE_CENTS) + ",\"cost\":" + yuan(cost)
                    + ",\"balance\":" + yuan(me.cents) + ",\"sufficient\":" + (cost <= me.cents) + "}");
        } else if (path.equals("/payment/api/balance")) {
            json(ex, "{\"balance\":" + yuan(me.cents) + "}");
        } else if (path.equals("/payment/balance")) {
            html(ex, "<h1>账户余额</h1><p>" + me.phone + " 当前余额：" + yuan(me.cents) + " 元</p>");
        } else if (path.equals("/blank-check/upload") && method.equals("POST")) {
            upload(ex, me);
        } else if (path.equals("/blank-check/history")) {
            StringBuilder sb = new StringBuilder("<h1>检测记录</h1><ul>");
            for (Job j : mine(me)) {
                sb.append("<li data-detection-id=\"").append(j.id).append("\"><a href=\"/blank-check/result/")
                  .append(j.id).append("\">#").append(j.id).append("</a> ").append(j.checkedAt.size())
                  .append("/").append(j.numbers.size()).append("</li>");
            }
            html(ex, sb.append("</ul>").toString());
        } else if (path.equals("/blank-check/api/history")) {
            StringBuilder sb = new StringBuilder();
            for (Job j : mine(me)) sb.append(sb.length() > 0 ? "," : "").append(jobJson(j));
            json(ex, "{\"items\":[" + sb + "]}");
        } else if ((m = Pattern.compile("/blank-check/api/refresh-status/(\\d+)").matcher(path)).matches()) {
            Job j = job(m.group(1), me);
            if (j == null) { json(ex, "{\"ok\":false,\"error\":\"检测记录不存在\"}"); return; }
            String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            for (int i = 0; i < BATCH && !j.done(); i++) j.checkedAt.add(now);
            json(ex, "{\"ok\":true," + jobJson(j).substring(1));
        } else if ((m = Pattern.compile("/blank-check/result/(\\d+)").matcher(path)).matches()) {
            Job j = job(m.group(1), me);
            if (j == null) { send(ex, 404, "text/html; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8), null); return; }
            StringBuilder sb = new StringBuilder("<h1>检测结果 #" + j.id + "</h1><table>");
            for (int i = 0; i < j.checkedAt.size(); i++) {
                String n = j.numbers.get(i), st = status(n);
                sb.append("<tr data-status=\"").append(st).append("\" data-phone=\"").append(n).append("\"><td>")
                  .append(n).append("</td><td>").append(label(st)).append("</td><td>")
                  .append(j.checkedAt.get(i)).append("</td></tr>\n");
            }
            html(ex, sb.append("</table>").toString());
        } else if ((m = Pattern.compile("/blank-check/download/(\\d+)/all").matcher(path)).matches()) {
            Job j = job(m.group(1), me);
            if (j == null) { send(ex, 404, "text/plain", new byte[0], null); return; }
            StringBuilder csv = new StringBuilder("\ufeff手机号,状态,检测时间\r\n");
            for (int i = 0; i < j.checkedAt.size(); i++) {
                String n = j.numbers.get(i);
                csv.append(n).append(',').append(label(status(n))).append(',').append(j.checkedAt.get(i)).append("\r\n");
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (ZipOutputStream zos = new ZipOutputStream(bo)) {
                zos.putNextEntry(new ZipEntry("detection_" + j.id + ".csv"));
                zos.write(csv.toString().getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
            send(ex, 200, "application/zip", bo.toByteArray(), null);
        } else if (path.equals("/referral/")) {
            String code = Long.toString(Long.parseLong(me.phone) * 7919 % 2176782336L, 36).toUpperCase();
            String link = "http://" + ex.getRequestHeaders().getFirst("Host") + "/register?invite=" + code;
            html(ex, "<h1>邀请好友</h1><p>我的邀请码：<b id=\"invite-code\">" + code + "</b></p>"
                    + "<p>邀请链接：<a id=\"invite-link\" href=\"" + link + "\">" + link + "</a></p>");
        } else {
            send(ex, 404, "text/html; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8), null);
        }
    }

    /** multipart 字段 file，一行一个号码；只收 11 位手机号，按号码数扣费后建任务 */
    void upload(HttpExchange ex, Account me) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher b = Pattern.compile("boundary=(\\S+)").matcher(ct == null ? "" : ct);
        List<String> numbers = new ArrayList<>();
        if (b.find()) {
            for (String part : body.split("--" + Pattern.quote(b.group(1)))) {
                int head = part.indexOf("\r\n\r\n");
                if (head < 0 || !part.substring(0, head).contains("name=\"file\"")) continue;
                for (String line : part.substring(head + 4).split("\r?\n")) {
                    String n = line.trim();
                    if (n.matches("1\\d{10}") && !numbers.contains(n)) numbers.add(n);
                }
            }
        }
        long cost = numbers.size() * PRICE_CENTS;
        if (numbers.isEmpty()) { alert(ex, "文件中没有有效的手机号码"); return; }
        if (cost > me.cents) { alert(ex, "余额不足：需要 " + yuan(cost) + " 元，当前余额 " + yuan(me.cents) + " 元"); return; }
        me.cents -= cost;
        Job j = new Job();
        j.id = nextJobId++; j.owner = me; j.numbers = numbers;
        jobs.put(j.id, j);
        redirect(ex, "/blank-check/history");
    }

    static String status(String phone) {
        int sum = 0;
        for (char c : phone.toCharArray()) sum += c - '0';
        int r = sum % 10;
        return r <= 6 ? "real" : r <= 8 ? "empty" : "risk";
    }

    static String label(String status) {
        return status.equals("real") ? "实号" : status.equals("empty") ? "空号" : "风险号";
    }

    static String yuan(long cents) { return String.format("%d.%02d", cents / 100, cents % 100); }

    List<Job> mine(Account me) {
        List<Job> out = new ArrayList<>();
        for (Job j : jobs.values()) if (j.owner == me) out.add(0, j);
        return out;
    }

    Job job(String id, Account me) {
        Job j = jobs.get(Long.parseLong(id));
        return j != null && j.owner == me ? j : null;
    }

    static String jobJson(Job j) {
        return "{\"id\":" + j.id + ",\"status\":\"" + (j.done() ? "completed" : "processing") + "\",\"total\":"
                + j.numbers.size() + ",\"checked\":" + j.checkedAt.size() + "}";
    }

    Session session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("(?:^|;\\s*)session=([0-9a-f]+)").matcher(cookie == null ? "" : cookie);
        return m.find() ? sessions.get(m.group(1)) : null;
    }

    /** 登录页：没有会话时新建一个，隐藏字段带上本会话的 csrf_token；error 非空时放进 text-danger */
    void login(HttpExchange ex, Session s, String error) throws IOException {
        String setCookie = null;
        if (s == null) {
            s = new Session();
            String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            sessions.put(id, s);
            setCookie = "session=" + id + "; Path=/; HttpOnly";
        }
        s.csrf = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        String page = "<h1>登录</h1>" + (error == null ? "" : "<p class=\"text-danger\">" + error + "</p>")
                + "<form method=\"post\" action=\"/login\"><input type=\"hidden\" name=\"csrf_token\" value=\""
                + s.csrf + "\"><input name=\"username\"><input name=\"password\" type=\"password\">"
                + "<button>登录</button></form>";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), setCookie);
    }

    static void alert(HttpExchange ex, String msg) throws IOException {
        html(ex, "<h1>号码检测</h1><div class=\"alert alert-danger\">" + msg + "</div>");
    }

    static Map<String, String> form(String body) {
        Map<String, String> out = new HashMap<>();
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) out.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/html; charset=utf-8", new byte[0], null);
    }

    static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8), null);
    }

    static void html(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", ("<!doctype html><meta charset=\"utf-8\">" + body)
                .getBytes(StandardCharsets.UTF_8), null);
    }

    static void send(HttpExchange ex, int status, String type, byte[] body, String setCookie) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (setCookie != null) ex.getResponseHeaders().add("Set-Cookie", setCookie);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
