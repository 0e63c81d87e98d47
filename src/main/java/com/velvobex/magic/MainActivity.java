/*
 * Hosts a full-screen WebView that loads a bundled page and gives it a JavaScript bridge. Through
 * the bridge the page asks native code to log in, read the balance, upload phone-number lists,
 * poll detection jobs and fetch results from a remote service. Every bridge request runs on one
 * single-thread executor, so network calls and file saves happen one at a time, in the order the
 * page issued them. Answers go back by evaluating window.__nativeResult or window.__onSaved on the
 * UI thread. All HTTP goes through httpRaw, whose cookies live in the process-wide CookieManager
 * set in onCreate, so a login carries over to every later call.
 */
package com.velvobex.magic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 号码魔方 APP 壳。
 * WebView 加载内置界面（assets/www/index.html）；网页所有操作在 JS 里通过
 * AndroidBridge.call(method, paramsJson, callbackId) 交给这里，原生用独立的
 * HttpURLConnection + 进程内 CookieManager 执行，请求带本文件自定义的 UA。
 */
public class MainActivity extends Activity {

    /**
     * Server used when a call's params carry no baseUrl; trailing slashes are stripped in call
     * before paths such as "/login" are appended.
     */
    private static final String DEFAULT_SERVER = "https://kh.service.example";
    /**
     * Sent both by the WebView and by every native request in httpRaw, so the server sees one
     * client identity; the Android release is read once, at class load.
     */
    private static final String UA =
            "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + ") HaomaJingling/1.0";

    private WebView webView;
    /**
     * Single worker thread: bridge calls queue up and run serially. A long upload, with its
     * three-minute read timeout and retry sleeps, therefore delays every later call, including
     * status checks.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** 文件选择器的请求码 */
    private static final int REQ_PICK_FILE = 2001;
    /**
     * Holds the WebView's pending file-chooser callback between onShowFileChooser and
     * onActivityResult. It must be answered once, with null on cancel, or the page's file input
     * stays waiting.
     */
    private ValueCallback<Uri[]> fileChooserCallback;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 进程内 Cookie：接受所有 Cookie，保存登录态
        CookieManager cm = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        // This handler covers only the native HttpURLConnection calls; the WebView keeps its own
        // cookies separately. With a null store the default in-memory store is used, so a new
        // process starts logged out. It must be installed before any bridge call, or the login
        // session would not be kept.
        CookieHandler.setDefault(cm);

        webView = new WebView(this);
        setContentView(webView);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setUserAgentString(UA);
        // Fixed at 100 so the bundled layout does not scale with the system font size.
        s.setTextZoom(100);
        // Dark background shown before the page paints.
        webView.setBackgroundColor(0xFF0D1220);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            /** <input type="file"> 时拉起系统文件选择器 */
            @Override
            public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb,
                                             FileChooserParams p) {
                // A chooser request that is still pending is answered with null first, so no
                // callback is left unresolved when a new one replaces it.
                if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = cb;
                try {
                    Intent it = new Intent(Intent.ACTION_GET_CONTENT);
                    it.addCategory(Intent.CATEGORY_OPENABLE);
                    it.setType("*/*");
                    it.putExtra(Intent.EXTRA_MIME_TYPES,
                            new String[]{"text/plain","text/csv","text/comma-separated-values","application/csv","application/vnd.ms-excel"});
                    MainActivity.this.startActivityForResult(
                            Intent.createChooser(it, "选择号码文件"), REQ_PICK_FILE);
                    return true;
                } catch (Exception e) {
                    // If no activity can take the intent, the callback is dropped and false tells
                    // the WebView the chooser was not shown.
                    fileChooserCallback = null;
                    return false;
                }
            }
        });
        // Every @JavascriptInterface method of Bridge becomes callable from page script under this
        // name.
        webView.addJavascriptInterface(new Bridge(), "AndroidBridge");

        webView.loadUrl("file:///android_asset/www/index.html");
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // Only the file-chooser request code is handled here; any other code falls through to the
        // superclass.
        if (req == REQ_PICK_FILE) {
            Uri[] results = null;
            // A cancelled pick, or a result without a data URI, delivers null to the page.
            if (res == RESULT_OK && data != null && data.getData() != null) {
                results = new Uri[]{ data.getData() };
            }
            // Cleared after delivery so a later chooser request is not answered twice.
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(results);
                fileChooserCallback = null;
            }
            return;
        }
        super.onActivityResult(req, res, data);
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        // 1001 matches the request code saveFile passes to requestPermissions; a null
        // pendingSaveName means no save is waiting.
        if (req == 1001 && pendingSaveName != null) {
            final String name = pendingSaveName, content = pendingSaveContent;
            // Cleared before scheduling the work, so a second permission result cannot replay the
            // same save.
            pendingSaveName = null;
            // An empty results array, which the platform passes when the request is interrupted,
            // counts as denied.
            final boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                // The write runs on the executor to keep disk IO off the UI thread, and it queues
                // behind any bridge calls already waiting.
                executor.execute(() -> {
                    String status;
                    try { saveLegacy(name, content); status = "saved"; }
                    catch (Exception e) { status = "error: " + e.getMessage(); }
                    final String fs = status;
                    runOnUiThread(() -> webView.evaluateJavascript(
                            "window.__onSaved && window.__onSaved(" + JSONObject.quote(name) + "," + JSONObject.quote(fs) + ");", null));
                });
            } else {
                // Denial is reported through the same __onSaved callback, so the page hears back
                // in that case too.
                runOnUiThread(() -> webView.evaluateJavascript(
                        "window.__onSaved && window.__onSaved(" + JSONObject.quote(name) + "," + JSONObject.quote("没有存储权限") + ");", null));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键：WebView 能回退就回退，不直接退出 App
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hand-off from saveFile on the executor thread to onRequestPermissionsResult on the UI thread
     * while the permission dialog is open. Only one save can wait at a time; a newer one
     * overwrites the older.
     */
    private String pendingSaveName, pendingSaveContent;

    /**
     * JS 侧的接口对象。所有方法在后台线程执行，结果通过回调注入网页。
     */
    private class Bridge {

        /**
         * Writes content as a UTF-8 text file called name into the public Downloads folder and
         * reports window.__onSaved(name, status), where status is "saved" or "error: …". On API 29
         * and up it goes through MediaStore with no permission. Below that it needs
         * WRITE_EXTERNAL_STORAGE; if that is missing, it parks the request and returns without a
         * callback until the permission result arrives.
         */
        @JavascriptInterface
        public void saveFile(String name, String content) {
            executor.execute(() -> {
                String status;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        saveMediaStore(name, content);
                        status = "saved";
                    } else {
                        if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            pendingSaveName = name;
                            pendingSaveContent = content;
                            // Posted to the UI thread because this lambda runs on the executor.
                            runOnUiThread(() -> requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001));
                            return; // 结果在 onRequestPermissionsResult 里回调
                        }
                        saveLegacy(name, content);
                        status = "saved";
                    }
                } catch (Exception e) {
                    // safe shortens the message to 300 characters and replaces quotes and
                    // newlines.
                    status = "error: " + safe(e.getMessage());
                }
                final String fs = status;
                // JSONObject.quote turns name and status into JS string literals, escaping quotes
                // and backslashes so they can be embedded in the script.
                runOnUiThread(() -> webView.evaluateJavascript(
                        "window.__onSaved && window.__onSaved(" + JSONObject.quote(name) + "," + JSONObject.quote(fs) + ");", null));
            });
        }

        @JavascriptInterface
        public void copyText(String text) {
            // The clipboard is set on the UI thread; the clip label is fixed, and a missing
            // clipboard service is skipped without reporting back.
            runOnUiThread(() -> {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("号码魔方", text));
            });
        }

        @JavascriptInterface
        public void openUrl(String url) {
            // Hands the URL to whichever app handles ACTION_VIEW; a parse or launch failure is
            // swallowed, so the page gets no error.
            runOnUiThread(() -> {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (Exception ignored) {}
            });
        }

        @JavascriptInterface
        public void keepAwake(boolean on) {
            // Window flags are changed on the UI thread because bridge methods are invoked on a
            // WebView background thread.
            runOnUiThread(() -> {
                if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }

        /**
         * Generic request entry. It parses paramsJson, with null treated as an empty object, picks
         * the server from baseUrl, and runs dispatch on the executor. It always answers through
         * deliver with the same callbackId, turning any exception into {ok:false,error}.
         */
        @JavascriptInterface
        public void call(String method, String paramsJson, String callbackId) {
            executor.execute(() -> {
                String resultJson;
                try {
                    JSONObject p = new JSONObject(paramsJson == null ? "{}" : paramsJson);
                    // Trailing slashes are removed, e.g. "host//" becomes "host", so appended
                    // paths start with a single slash.
                    String server = p.optString("baseUrl", DEFAULT_SERVER).replaceAll("/+$", "");
                    resultJson = dispatch(method, server, p);
                } catch (Exception e) {
                    resultJson = err(safe(e.getMessage()));
                }
                deliver(callbackId, resultJson);
            });
        }
    }

    /** 把结果投递回网页：window.__nativeResult(callbackId, resultObj) */
    private void deliver(final String callbackId, final String resultJson) {
        runOnUiThread(() -> {
            // resultJson is spliced in as a raw JS object literal, so it must be valid JSON; every
            // dispatch branch returns a JSONObject string.
            String js = "window.__nativeResult && window.__nativeResult("
                    + JSONObject.quote(callbackId) + "," + resultJson + ");";
            webView.evaluateJavascript(js, null);
        });
    }

    /**
     * Builds {"ok":false,"error":msg}, with a fixed fallback text when msg is null; put failures
     * are ignored.
     */
    private static String err(String msg) {
        JSONObject o = new JSONObject();
        try { o.put("ok", false); o.put("error", msg == null ? "未知错误" : msg); } catch (Exception ignore) {}
        return o.toString();
    }

    /**
     * Makes an exception message fit a status string: null becomes "", double quotes become single
     * quotes, newlines become spaces, and a 500-character message keeps its first 300.
     */
    private static String safe(String s) {
        if (s == null) return "";
        s = s.replace("\"", "'").replace("\n", " ");
        return s.substring(0, Math.min(300, s.length()));
    }

    /**
     * Maps each method name to its handler. Numeric ids are read with optLong and cast to int, so
     * a missing id becomes 0. getchunk defaults to offset 0 and size 20000. An unknown name yields
     * an error result instead of throwing.
     */
    private String dispatch(String method, String server, JSONObject p) throws Exception {
        switch (method) {
            case "login":    return login(server, p.optString("username"), p.optString("password"));
            case "logout":
                httpGet(server + "/logout");
                return ok(new JSONObject());
            case "status":   return status(server);
            case "balance":  return balance(server);
            case "estimate": return estimate(server, (int) p.optLong("count", 0));
            case "upload":   return upload(server, p.optJSONArray("numbers"));
            case "poll":     return poll(server, (int) p.optLong("id", 0));
            case "results":  return results(server, (int) p.optLong("id", 0));
            // The page-supplied path is appended to the server, defaulting to "/referral/"; apiget
            // below works the same way with "/".
            case "getpage":  return getPage(server + p.optString("path", "/referral/"));
            case "getchunk": return getChunk(p.optString("token"), p.optInt("offset", 0), p.optInt("size", 20000));
            case "apiget":   return apiGet(server + p.optString("path", "/"));
            case "recent":   return recent(server, (int) p.optLong("id", 0));
            default:         return err("未知方法: " + method);
        }
    }

    // ================= 业务方法 =================

    /** 登录：GET /login 取 csrf → POST 表单 → 301/302 后再查 status 确认 */
    private String login(String server, String user, String pass) throws Exception {
        // The form page is fetched first so any session cookie it sets is already in the shared
        // jar when its token is posted back.
        Response g = httpGetResp(server + "/login");
        String html = new String(g.bytes, "UTF-8");
        // Two token forms are tried, a hidden input and then a meta tag; if neither matches, the
        // form is sent without a token.
        String csrf = regex(html, "name=\"csrf_token\"[^>]*value=\"([^\"]+)\"");
        if (csrf == null) csrf = regex(html, "<meta name=\"csrf-token\" content=\"([^\"]+)\"");

        // LinkedHashMap keeps the fields in this order in the encoded body.
        Map<String,String> form = new LinkedHashMap<>();
        form.put("username", user);
        form.put("password", pass);
        if (csrf != null) form.put("csrf_token", csrf);

        // Redirects are not followed, so the 301/302 that signals success is seen as-is.
        Response r = httpPostForm(server + "/login", form, server + "/login", false);
        if (r.status != 302 && r.status != 301) {
            // A 200 page with the server's wrong-credentials text maps to a fixed message;
            // otherwise the first text-danger element's text is used, or else the HTTP status.
            if (r.status == 200 && r.text.contains("Wrong user or password"))
                return err("手机号或密码错误");
            String msg = regex(r.text, "class=\"text-danger[^\"]*\"[^>]*>([^<]+)<");
            return err(msg != null ? msg.trim() : ("登录失败（HTTP " + r.status + "）"));
        }
        // 拿一次 status 确认身份
        Response st = httpGetResp(server + "/status?_ts=" + System.currentTimeMillis());
        // A redirect alone is not trusted: the status JSON must say logged_in true. If it cannot
        // be parsed, the code falls through to the generic failure.
        try {
            JSONObject so = new JSONObject(st.text);
            if (so.optBoolean("logged_in")) {
                JSONObject o = new JSONObject();
                o.put("ok", true);
                o.put("user", so.optJSONObject("user"));
                return o.toString();
            }
        } catch (Exception ignored) {}
        return err("登录失败");
    }

    private String whoami(String server) throws Exception {
        Response r = httpGetResp(server + "/status?_ts=" + System.currentTimeMillis());
        if (r.text.contains("\"logged_in\":true")) {
            JSONObject o = new JSONObject(r.text);
            o.put("ok", true);
            return o.toString();
        }
        return err("未登录");
    }

    /** 查在线状态。未登录返回 ok:false error:未登录 */
    private String status(String server) throws Exception {
        // The _ts timestamp keeps each query uncached. A redirect, or logged_in false, means
        // logged out; otherwise the status JSON is returned with ok:true, and a non-JSON body
        // throws, which call turns into an error.
        Response r = httpGetResp(server + "/status?_ts=" + System.currentTimeMillis());
        if (isRedirect(r) || r.text.contains("\"logged_in\":false"))
            return err("未登录");
        JSONObject o = new JSONObject(r.text);
        o.put("ok", true);
        return o.toString();
    }

    private String balance(String server) throws Exception {
        // Session loss shows as a redirect; the server's JSON is passed through wrapOk.
        Response r = httpGetResp(server + "/payment/api/balance?_ts=" + System.currentTimeMillis());
        if (isRedirect(r)) return err("登录状态已失效，请重新登录");
        return wrapOk(r.text);
    }

    /**
     * Asks the cost of checking count numbers by posting {"phone_count":count} as JSON to the
     * balance API, with the balance page as Referer.
     */
    private String estimate(String server, int count) throws Exception {
        JSONObject body = new JSONObject();
        body.put("phone_count", count);
        Response r = httpPostJson(server + "/payment/api/balance", body.toString(),
                server + "/payment/balance");
        if (isRedirect(r)) return err("登录状态已失效，请重新登录");
        return wrapOk(r.text);
    }

    /** 上传号码（multipart txt，一行一个）。成功后从 history 取最新检测 id */
    private String upload(String server, JSONArray numbers) throws Exception {
        // An empty or missing list fails before any network call.
        if (numbers == null || numbers.length() == 0) return err("没有有效的手机号码");
        StringBuilder sb = new StringBuilder();
        // One number per line with a trailing newline, e.g. two numbers give "a\nb\n".
        for (int i = 0; i < numbers.length(); i++) sb.append(numbers.optString(i)).append("\n");
        byte[] fileBytes = sb.toString().getBytes("UTF-8");

        // The timestamp in the boundary makes it unlikely to occur inside the number text.
        String boundary = "----VelvoBexBoundary" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String head = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"numbers.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n";
        body.write(head.getBytes("UTF-8"));
        body.write(fileBytes);
        String tail = "\r\n--" + boundary + "--\r\n";
        body.write(tail.getBytes("UTF-8"));

        // 上传前快照：记下已有的最大任务 id
        long[] beforeIds = historyIds(server, String.valueOf(System.nanoTime()));
        long beforeMax = -1;
        for (long x : beforeIds) beforeMax = Math.max(beforeMax, x);

        // follow is true, so the redirect to history is followed, finalUrl shows where it landed
        // and the read timeout is three minutes.
        Response r = httpRaw("POST", server + "/blank-check/upload",
                "multipart/form-data; boundary=" + boundary, body.toByteArray(),
                server + "/blank-check/upload", true);

        // 正常：跟随重定向到 history；未登录：被踢回 /login
        if (isRedirect(r)) return err("登录状态已失效，请重新登录");
        String finalUrl = r.finalUrl != null ? r.finalUrl : "";
        String bodyText = r.text != null ? r.text : "";
        // Success is judged by the final URL or body mentioning "/history"; anything else is a
        // failure page.
        boolean onHistory = finalUrl.contains("/history") || bodyText.contains("/history");
        if (!onHistory) {
            // The first alert div, up to 200 characters, becomes the error text once tags are
            // stripped and whitespace collapsed.
            String flash = regex(bodyText, "class=\"alert[^\"]*\"[^>]*>([\\s\\S]{0,200}?)</div>");
            if (flash != null) flash = flash.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
            return err(flash != null && !flash.isEmpty() ? flash : "提交失败");
        }
        // 确认：重定向落到 history 不等于新任务已生成，需等它出现更大的任务 id
        long newId = -1;
        // Up to three history reads, one second apart after the first, keeping the largest id
        // above beforeMax. Example: ids {40,41} before give beforeMax 41; a later read showing 42
        // gives newId 42 and ends the loop.
        for (int attempt = 0; attempt < 3 && newId < 0; attempt++) {
            if (attempt > 0) { try { Thread.sleep(1000); } catch (InterruptedException ignored) {} }
            for (long id : historyIds(server, String.valueOf(System.nanoTime()))) {
                if (id > beforeMax && id > newId) newId = id;
            }
        }
        if (newId < 0) return err("提交未确认（平台未生成新任务），请稍后在「我的-检测日志」中查看");
        JSONObject ok = new JSONObject();
        try { ok.put("ok", true); ok.put("id", newId); } catch (Exception ignored) {}
        return ok.toString();
    }

    /** 整页 HTML 太大，分块回传：先 getpage 登记页面返回 token，再分段 getchunk */
    private static final Map<String,String> pageCache = new LinkedHashMap<String,String>();
    /**
     * Source of tokens "pg1", "pg2", …; static, so tokens stay valid across activity recreation
     * within the process.
     */
    private static int pageSeq = 0;

    private String getPage(String url) throws Exception {
        Response r = httpGetResp(url);
        if (isRedirect(r)) return err("登录状态已失效，请重新登录");
        String html = r.text != null ? r.text : "";
        String token = "pg" + (++pageSeq);
        pageCache.put(token, html);
        // Entries are removed oldest first (insertion order) until at most six remain.
        while (pageCache.size() > 6) {  // 只留最近几个，避免占内存
            Iterator<String> it = pageCache.keySet().iterator();
            if (it.hasNext()) { it.next(); it.remove(); }
        }
        JSONObject o = new JSONObject();
        try {
            o.put("ok", true);
            o.put("token", token);
            o.put("len", html.length());
            // Pages of up to 4000 characters are inlined so the page can skip getchunk; len tells
            // it the total to read.
            if (html.length() <= 4000) o.put("text", html); // 很小的页面直接内联
        } catch (Exception ignored) {}
        return o.toString();
    }

    /**
     * Returns one slice of a cached page and the offset to pass next. Size is clamped to
     * 1000–60000 and offset to the page length. Example: a 50000-char page, offset 45000, size
     * 20000 gives start 45000, end 50000 and done true; size 10 would still read 1000.
     */
    private String getChunk(String token, int offset, int size) {
        String html = pageCache.get(token);
        if (html == null) return err("页面缓存已失效，请重新加载");
        int start = Math.max(0, Math.min(offset, html.length()));
        int end = Math.min(html.length(), start + Math.max(1000, Math.min(size, 60000)));
        JSONObject o = new JSONObject();
        try {
            o.put("ok", true);
            o.put("text", html.substring(start, end));
            o.put("offset", end);
            o.put("done", end >= html.length());
        } catch (Exception ignored) {}
        return o.toString();
    }

    /** 登录态下 GET 任意 JSON 接口，包成 {ok, data} 返回 */
    private String apiGet(String url) throws Exception {
        // The body must parse as a JSON object; an array or an HTML page gives a data-format
        // error.
        Response r = httpGetResp(url);
        if (isRedirect(r)) return err("登录状态已失效，请重新登录");
        JSONObject o = new JSONObject();
        try { o.put("ok", true); o.put("data", new JSONObject(r.text == null ? "{}" : r.text)); }
        catch (Exception e) { return err("数据格式异常"); }
        return o.toString();
    }

    /** 近期结果：扫 /result/<id> 页里的 data-status/data-phone，最多 100 条 */
    private String recent(String server, int id) throws Exception {
        Response r = httpGetResp(server + "/blank-check/result/" + id);
        if (isRedirect(r)) return err("登录状态已失效，请重新登录");
        // The pattern needs data-status before data-phone in the same tag, with exactly 11 digits
        // for the phone.
        Pattern p = Pattern.compile("data-status=\"(\\w+)\"[^>]*\\sdata-phone=\"(\\d{11})\"");
        Matcher m = p.matcher(r.text);
        JSONArray arr = new JSONArray();
        // Stops after 100 matches even if the page has more.
        while (m.find() && arr.length() < 100) {
            JSONObject o = new JSONObject();
            o.put("phone", m.group(2)); o.put("status", m.group(1));
            arr.put(o);
        }
        JSONObject ok = new JSONObject();
        try { ok.put("ok", true); ok.put("results", arr); } catch (Exception ignored) {}
        return ok.toString();
    }

    /** 刷新检测状态：POST /blank-check/api/refresh-status/<id> */
    private String poll(String server, int id) throws Exception {
        // Empty form POST without following redirects, with the history page as Referer; the
        // server's JSON passes through wrapOk.
        Response r = httpPostForm(server + "/blank-check/api/refresh-status/" + id,
                new LinkedHashMap<String,String>(), server + "/blank-check/history", false);
        if (isRedirect(r)) return err("登录状态已失效，请重新登录");
        return wrapOk(r.text);
    }

    /** 下载结果 ZIP，解析其中第一个文件的 csv：手机,状态,… */
    private String results(String server, int id) throws Exception {
        Response r = httpGetResp(server + "/blank-check/download/" + id + "/all?_ts=" + System.currentTimeMillis());
        if (isRedirect(r)) return err("登录状态已失效，请重新登录");
        // Fewer than four bytes cannot hold a ZIP entry header, so such a body is treated as a
        // failed download.
        if (r.bytes == null || r.bytes.length < 4) return err("下载结果失败");
        JSONArray arr = new JSONArray();
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(r.bytes));
        StringBuilder all = new StringBuilder();
        // Only the first entry is read; further entries are ignored.
        if (zis.getNextEntry() != null) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = zis.read(buf)) > 0) bo.write(buf, 0, n);
            all.append(new String(bo.toByteArray(), "UTF-8"));
        }
        zis.close();
        // 去 BOM 再分行，逐行 split(",")
        String cleaned = all.toString().replace("\ufeff", "").replaceFirst("^\ufeff", "");
        String[] lines = cleaned.split("\r?\n");
        // Row 0 is the header and is skipped.
        for (int i = 1; i < lines.length; i++) { // 跳过表头
            String line = lines[i].trim();
            if (line.isEmpty()) continue;
            // Limit -1 keeps trailing empty columns. Rows need at least three columns, but only
            // phone and status are used.
            String[] cols = line.split(",", -1);
            if (cols.length < 3) continue;
            JSONObject o = new JSONObject();
            o.put("phone", cols[0].trim());
            o.put("status", mapStatus(cols[1].trim()));
            arr.put(o);
        }
        JSONObject ok = new JSONObject();
        ok.put("ok", true);
        ok.put("results", arr);
        return ok.toString();
    }

    /**
     * The three known Chinese labels map to real, risk and empty; any other label becomes unknown.
     */
    private static String mapStatus(String zh) {
        switch (zh) {
            case "实号": return "real";
            case "风险号": return "risk";
            case "空号": return "empty";
            default: return "unknown";
        }
    }

    /**
     * Collects every data-detection-id on the history page, duplicates included, with nonce as a
     * cache-busting _ts. A redirect yields an empty array, which upload treats as no jobs.
     */
    private long[] historyIds(String server, String nonce) throws IOException {
        Response r = httpGetResp(server + "/blank-check/history?_ts=" + nonce);
        if (isRedirect(r)) return new long[0];
        List<Long> ids = new ArrayList<Long>();
        Matcher m = Pattern
                .compile("data-detection-id=\"([0-9]+)\"").matcher(r.text);
        while (m.find()) ids.add(Long.parseLong(m.group(1)));
        long[] out = new long[ids.size()];
        for (int i = 0; i < ids.size(); i++) out[i] = ids.get(i);
        return out;
    }

    /**
     * The shared session-lost test: a 301/302/303 status, or a final URL containing "/login" after
     * followed redirects.
     */
    private static boolean isRedirect(Response r) {
        return r.status == 301 || r.status == 302 || r.status == 303
                || (r.finalUrl != null && r.finalUrl.contains("/login"));
    }

    /**
     * Returns the first capture group of the first match, or null for null input or no match.
     */
    private static String regex(String html, String pattern) {
        if (html == null) return null;
        Matcher m = Pattern.compile(pattern).matcher(html);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Adds ok:true only when the server sent no ok field, so a server ok:false is kept; non-JSON
     * text becomes the error message.
     */
    private static String wrapOk(String text) {
        try {
            JSONObject o = new JSONObject(text);
            if (!o.has("ok")) o.put("ok", true);
            return o.toString();
        } catch (Exception e) {
            return err(text);
        }
    }

    private static String okJson(String text) {
        return text == null ? err("空响应") : text;
    }
    private String ok(JSONObject o) { return o.toString(); }

    // ================= 底层 HTTP =================

    private static class Response {
        /**
         * status is the HTTP code, bytes the raw body, text its UTF-8 form (may be null, see
         * httpRaw), and finalUrl the connection URL after any followed redirects.
         */
        int status; String text; byte[] bytes; String finalUrl;
    }

    private byte[] httpGet(String url) throws IOException {
        // Only the body bytes are returned; logout uses this and ignores them.
        return httpRaw("GET", url, null, null, null, false).bytes;
    }

    private Response httpGetResp(String url) throws IOException {
        return httpRaw("GET", url, null, null, null, false);
    }

    /**
     * Builds an application/x-www-form-urlencoded body with each key and value URL-encoded in
     * UTF-8; an empty map sends a zero-length body.
     */
    private Response httpPostForm(String url, Map<String,String> form, String referer, boolean follow) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String,String> e : form.entrySet()) {
            if (sb.length() > 0) sb.append("&");
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append("=")
              .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return httpRaw("POST", url, "application/x-www-form-urlencoded; charset=UTF-8",
                sb.toString().getBytes("UTF-8"), referer, follow);
    }

    private Response httpPostJson(String url, String json, String referer) throws IOException {
        return httpRaw("POST", url, "application/json; charset=UTF-8",
                json.getBytes("UTF-8"), referer, false);
    }

    /**
     * One request per call: sets method, timeouts, redirect policy, UA, optional Referer and
     * Content-Type, writes the body if given, and reads the whole response into memory. The
     * connection is always disconnected in the finally block.
     */
    private Response httpRaw(String method, String url, String contentType,
                             byte[] body, String referer, boolean follow) throws IOException {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(20000);
            // 180 s when following redirects, as in upload, otherwise 60 s; connecting is always
            // capped at 20 s.
            c.setReadTimeout(follow ? 180000 : 60000);  // 上传等重操作要长等待
            c.setInstanceFollowRedirects(follow);
            c.setRequestProperty("User-Agent", UA);
            if (referer != null) c.setRequestProperty("Referer", referer);
            if (contentType != null) c.setRequestProperty("Content-Type", contentType);
            // A null body means no output stream is opened, as for GET.
            if (body != null) {
                c.setDoOutput(true);
                OutputStream os = c.getOutputStream();
                os.write(body);
                os.flush();
            }
            Response r = new Response();
            r.status = c.getResponseCode();
            r.finalUrl = c.getURL().toString();
            // For 4xx/5xx the error stream is read, so those codes come back as a Response instead
            // of an exception; that stream can be null, leaving the body empty.
            InputStream is = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (is != null) {
                byte[] buf = new byte[16384]; int n;
                while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                is.close();
            }
            r.bytes = bo.toByteArray();
            // 大 body 只留 bytes，不再转成字符串
            if (follow || r.bytes.length < 2_000_000) r.text = new String(r.bytes, "UTF-8");
            return r;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // ================= 保存文件到 Download 目录 =================

    private void saveMediaStore(String name, String content) throws Exception {
        // Inserts a Downloads row with name, text/plain type and relative path, then writes the
        // UTF-8 content through the returned URI.
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
        cv.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
        cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
        // A null URI from insert becomes an exception, which saveFile reports as an error status.
        if (uri == null) throw new Exception("无法创建文件");
        try (OutputStream os = getContentResolver().openOutputStream(uri)) {
            if (os != null) os.write(content.getBytes("UTF-8"));
        }
    }

    private void saveLegacy(String name, String content) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        File f = new File(dir, name);
        String dirPath = dir.getCanonicalPath();
        String filePath = f.getCanonicalPath();
        // Canonical paths reject names that resolve outside Downloads, e.g. "../x.txt". The added
        // separator stops a sibling folder that only shares the prefix from passing.
        if (!filePath.startsWith(dirPath + File.separator)) throw new Exception("文件名无效");
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(content.getBytes("UTF-8"));
        }
    }
}
