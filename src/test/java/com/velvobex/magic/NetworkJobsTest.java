/*
 * Runs the bridge's network methods against stubs/CheckService.java, which is started once per
 * class as a child JVM on a free loopback port whose address is read from its first output line.
 * Each test gets a new activity. call adds baseUrl to the params, invokes the bridge's call with a
 * fresh callback id, drains, and parses the result object out of the __nativeResult script; login,
 * checkedJob and assertError build on it. The service keeps accounts, sessions, charges and jobs
 * in memory for the whole class, so jobs and balances left by one test are still there for later
 * ones.
 */
package com.velvobex.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 走网络的 call 方法，对着 stubs/ 里的检测服务替身（本机回环上的空闲端口） */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    /**
     * One process serves all tests in the class, so its state carries over from test to test.
     */
    private static Process service;
    private static String server;

    private MainActivity activity;
    private WebView webView;
    private Object bridge;
    /**
     * JUnit makes a new instance per test, so callback ids restart at cb1 in each test.
     */
    private int seq;

    @BeforeClass
    public static void startService() throws Exception {
        // Launches the stub as a single-file source program with the running JVM; "0" makes the
        // server pick a free port. Relative paths resolve against the working directory, which
        // must be the project root.
        service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CheckService.java", "0")
                .redirectErrorStream(true).start();
        // Blocks until the first line is printed; the stub prints it only after start(), so
        // requests can go out right away.
        String line = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
        server = line.substring(line.indexOf("http://"));
    }

    @AfterClass
    public static void stopService() {
        service.destroy();
    }

    @Before
    public void setUp() {
        activity = AppHost.launch();
        webView = AppHost.webView(activity);
        bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge");
    }

    /** 像网页那样发一个 call，等它回调，取回 __nativeResult 的结果对象 */
    private JSONObject call(String method, String params) throws Exception {
        String id = "cb" + (++seq);
        JSONObject p = new JSONObject(params);
        // baseUrl is always overwritten with this test's server plus a trailing slash.
        p.put("baseUrl", server + "/");
        AppHost.invoke(bridge, "call", method, p.toString(), id);
        AppHost.drain(activity);
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        String head = "window.__nativeResult && window.__nativeResult(\"" + id + "\",";
        // Fails with the script as the message if the last script does not answer this id, for
        // example when it still belongs to an earlier call.
        assertTrue(js, js.startsWith(head));
        // Drops the head and the closing ");" (two characters). For example, window.__nativeResult
        // && window.__nativeResult("cb3",{"ok":true}); leaves {"ok":true}.
        return new JSONObject(js.substring(head.length(), js.length() - 2));
    }

    private void login(String phone, String password) throws Exception {
        JSONObject r = call("login", "{\"username\":\"" + phone + "\",\"password\":\"" + password + "\"}");
        assertTrue(r.toString(), r.getBoolean("ok"));
    }

    /** 提交号码，刷新到完成，返回任务 id */
    private long checkedJob(String numbers) throws Exception {
        long id = call("upload", "{\"numbers\":" + numbers + "}").getLong("id");
        // All the work is in the loop condition. It polls at most 20 times, and the stub checks up
        // to 20 more numbers per poll, so jobs of up to 400 numbers finish. The id is returned
        // whether or not the job completed.
        for (int i = 0; i < 20 && !"completed".equals(call("poll", "{\"id\":" + id + "}").optString("status")); i++) { }
        return id;
    }

    private static void assertError(String expected, JSONObject r) throws Exception {
        assertFalse(r.toString(), r.getBoolean("ok"));
        assertEquals(expected, r.getString("error"));
    }

    @Test
    public void loginWithRightOrWrongPassword() throws Exception {
        // This wording differs from the stub's "Wrong user or password", so the message comes from
        // the app side.
        assertError("手机号或密码错误", call("login", "{\"username\":\"13800000001\",\"password\":\"nope\"}"));
        JSONObject r = call("login", "{\"username\":\"13800000001\",\"password\":\"demo123\"}");
        assertTrue(r.getBoolean("ok"));
        assertEquals("13800000001", r.getJSONObject("user").getString("phone"));
    }

    @Test
    public void loginWithoutSessionCookieShowsServerReason() throws Exception {
        // With a cookie manager that accepts nothing, the session cookie from the login page is
        // never sent back. The stub then finds no session and answers with its invalid-token text,
        // which the result passes through. This relies on the app's requests using the default
        // CookieHandler.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_NONE));
        assertError("The CSRF token is invalid.", call("login", "{\"username\":\"13800000001\",\"password\":\"demo123\"}"));
    }

    @Test
    public void statusTellsWhoIsLoggedIn() throws Exception {
        // The stub answers logged_in false with status 200, and the bridge turns that into the 未登录
        // error.
        assertError("未登录", call("status", "{}"));
        login("13800000001", "demo123");
        JSONObject r = call("status", "{}");
        assertTrue(r.getBoolean("ok"));
        assertEquals("13800000001", r.getJSONObject("user").getString("phone"));
    }

    @Test
    public void logoutEndsSession() throws Exception {
        login("13800000001", "demo123");
        // The default of true accepts a reply that has no ok field.
        assertTrue(call("logout", "{}").optBoolean("ok", true));
        assertError("未登录", call("status", "{}"));
    }

    @Test
    public void balanceNeedsSession() throws Exception {
        // Without a session the stub redirects to /login, which the bridge reports as an expired
        // login.
        assertError("登录状态已失效，请重新登录", call("balance", "{}"));
        login("13800000001", "demo123");
        JSONObject r = call("balance", "{}");
        assertTrue(r.getBoolean("ok"));
        assertTrue(r.getDouble("balance") > 0);
    }

    @Test
    public void estimateGivesCost() throws Exception {
        login("13800000001", "demo123");
        JSONObject r = call("estimate", "{\"count\":5}");
        assertTrue(r.getBoolean("ok"));
        // 5 numbers at 1 cent each cost 5 cents, rendered as 0.05 yuan.
        assertEquals(0.05, r.getDouble("cost"), 1e-9);
        assertTrue(r.getBoolean("sufficient"));
    }

    @Test
    public void uploadCreatesJobOrSaysWhyNot() throws Exception {
        login("13800000001", "demo123");
        // History is listed newest first, which is why the new job is expected at index 0 further
        // down.
        long before = call("apiget", "{\"path\":\"/blank-check/api/history\"}").getJSONObject("data")
                .getJSONArray("items").length();
        JSONObject r = call("upload", "{\"numbers\":[\"13800138000\",\"13912345678\"]}");
        assertTrue(r.toString(), r.getBoolean("ok"));
        JSONArray items = call("apiget", "{\"path\":\"/blank-check/api/history\"}").getJSONObject("data").getJSONArray("items");
        assertEquals(before + 1, items.length());
        assertEquals(r.getLong("id"), items.getJSONObject(0).getLong("id"));
        // An empty list is rejected before anything is charged.
        assertError("没有有效的手机号码", call("upload", "{\"numbers\":[]}"));

        call("logout", "{}");
        login("13800000002", "poor456");
        JSONObject poor = call("upload", "{\"numbers\":[\"13800000010\",\"13800000011\",\"13800000012\","
                + "\"13800000013\",\"13800000014\",\"13800000015\"]}");
        // 6 numbers at 1 cent each need 0.06 yuan, more than this account's 0.05.
        assertError("余额不足：需要 0.06 元，当前余额 0.05 元", poor);
    }

    @Test
    public void pollRefreshesUntilCompleted() throws Exception {
        login("13800000001", "demo123");
        StringBuilder list = new StringBuilder("[");
        // Builds 30 distinct 11-digit numbers, 13900000010 through 13900000039.
        for (int i = 0; i < 30; i++) list.append(i > 0 ? "," : "").append("\"139000000").append(10 + i).append("\"");
        long id = call("upload", "{\"numbers\":" + list + "]}").getLong("id");
        // With 20 checked per poll, the first poll leaves 20 of 30 done (processing) and the
        // second checks the last 10 (completed, 30).
        JSONObject first = call("poll", "{\"id\":" + id + "}");
        assertEquals("processing", first.getString("status"));
        assertTrue(first.getInt("checked") < 30);
        JSONObject second = call("poll", "{\"id\":" + id + "}");
        assertEquals("completed", second.getString("status"));
        assertEquals(30, second.getInt("checked"));
        // Job ids in the stub start at 1001, so id 1 matches no job and the poll fails.
        assertFalse(call("poll", "{\"id\":1}").getBoolean("ok"));
    }

    @Test
    public void recentScansResultPage() throws Exception {
        login("13800000001", "demo123");
        long id = checkedJob("[\"13800138000\",\"13912345678\"]");
        JSONArray rows = call("recent", "{\"id\":" + id + "}").getJSONArray("results");
        assertEquals(2, rows.length());
        assertEquals("13800138000", rows.getJSONObject(0).getString("phone"));
        // The digits of 13800138000 sum to 24, and 24 mod 10 = 4, which falls in 0-6, so the
        // status is real.
        assertEquals("real", rows.getJSONObject(0).getString("status"));
    }

    @Test
    public void resultsReadsZipRows() throws Exception {
        login("13800000001", "demo123");
        // 替身的规则：各位数字之和 mod 10，0-6 实号，7-8 空号，9 风险号
        long id = checkedJob("[\"13800138000\",\"13800000014\",\"13912345678\"]");
        JSONArray rows = call("results", "{\"id\":" + id + "}").getJSONArray("results");
        // Rows come back in upload order.
        assertEquals(3, rows.length());
        assertEquals("13800138000", rows.getJSONObject(0).getString("phone"));
        assertEquals("real", rows.getJSONObject(0).getString("status"));
        assertEquals("empty", rows.getJSONObject(1).getString("status"));
        assertEquals("risk", rows.getJSONObject(2).getString("status"));
    }

    @Test
    public void getpageInlinesSmallPageAndSlicesLargeOne() throws Exception {
        login("13800000001", "demo123");
        JSONObject referral = call("getpage", "{}");
        // With no path, getpage returns the referral page, which is small enough to come back
        // whole in text.
        assertTrue(referral.getString("text").contains("invite-code"));

        StringBuilder list = new StringBuilder("[");
        for (int i = 0; i < 50; i++) list.append(i > 0 ? "," : "").append("\"137000000").append(10 + i).append("\"");
        long id = checkedJob(list + "]");
        // 50 result rows make the page longer than 4000 characters, so the reply carries len and a
        // token but no text, and the page must be read in slices.
        JSONObject big = call("getpage", "{\"path\":\"/blank-check/result/" + id + "\"}");
        assertTrue(big.getInt("len") > 4000);
        assertFalse(big.has("text"));
        StringBuilder whole = new StringBuilder();
        JSONObject chunk;
        do {
            // Each request starts at the number of characters read so far and asks for 1500. For
            // example, a 6200-character page would come in slices of 1500, 1500, 1500, 1500 and
            // 200, the last with done true.
            chunk = call("getchunk", "{\"token\":\"" + big.getString("token") + "\",\"offset\":" + whole.length() + ",\"size\":1500}");
            whole.append(chunk.getString("text"));
        } while (!chunk.getBoolean("done"));
        assertEquals(big.getInt("len"), whole.length());
        // 13700000059 is the 50th number (10 + 49), so finding it shows the last slice arrived.
        assertTrue(whole.toString().contains("13700000059"));
        // An unknown token, here without offset or size, is answered with the cache-expired error.
        assertError("页面缓存已失效，请重新加载", call("getchunk", "{\"token\":\"pg0\"}"));
    }

    @Test
    public void newestPagesStayReadable() throws Exception {
        login("13800000001", "demo123");
        // Each of twelve pages, read right after it is fetched, must still be readable, so the
        // newest token always stays in the cache.
        for (int i = 0; i < 12; i++) {
            String token = call("getpage", "{}").getString("token");
            assertTrue(token, call("getchunk", "{\"token\":\"" + token + "\"}").getBoolean("ok"));
        }
    }

    @Test
    public void apigetWrapsJsonOrRejectsPage() throws Exception {
        login("13800000001", "demo123");
        JSONObject r = call("apiget", "{\"path\":\"/blank-check/api/history\"}");
        assertTrue(r.getBoolean("ok"));
        assertTrue(r.getJSONObject("data").has("items"));
        // /referral/ returns HTML rather than JSON, so apiget rejects it.
        assertError("数据格式异常", call("apiget", "{\"path\":\"/referral/\"}"));
    }
}
