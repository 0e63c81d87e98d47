/*
 * Each test launches a fresh MainActivity through AppHost.launch and takes its WebView and
 * AndroidBridge object in setUp. It then drives the bridge or the activity's callbacks directly
 * and checks the results through Robolectric shadows: the last evaluated script, started intents,
 * permission requests, MediaStore rows, the clipboard and window flags. Tests that fake an older
 * platform by writing Build.VERSION.SDK_INT depend on restoreSdk putting the saved value back
 * after every test.
 */
package com.velvobex.magic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** 设备一侧的功能：启动、文件选择、保存、剪贴板、打开链接、常亮、返回键、未知方法 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;
    private Object bridge;
    /**
     * Captured when JUnit creates the instance for each test, before any test changes it, so it
     * holds the level the runner configured.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void setUp() {
        activity = AppHost.launch();
        webView = AppHost.webView(activity);
        bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge");
    }

    @After
    public void restoreSdk() {
        // Puts back the value read at construction, so a faked level such as 28 does not carry
        // into the next test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void startLoadsBundledPageWithBridge() throws Exception {
        // The page is loaded from the app's assets; the check for "AndroidBridge.call(" ties the
        // bundled page to the interface name the tests look up.
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        try (InputStream in = activity.getAssets().open("www/index.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("AndroidBridge.call("));
        }
        assertNotNull(bridge);
    }

    @Test
    public void fileChooserDeliversPickOrNull() {
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
        ValueCallback<Uri[]> cb1 = first::add, cb2 = second::add;
        // A true return means the activity has kept the callback and will answer it later through
        // onActivityResult.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, cb1, null));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 2001 is the request code the later onActivityResult calls must use to reach the waiting
        // callback.
        assertEquals(2001, started.requestCode);
        // The started intent wraps the actual GET_CONTENT request in EXTRA_INTENT, which is where
        // its action and MIME types are read.
        Intent get = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertTrue(get.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length > 0);

        // 第二次请求先用 null 回答还在等的第一次
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, cb2, null);
        assertEquals(1, first.size());
        assertNull(first.get(0));
        Uri picked = Uri.parse("content://docs/numbers.txt");
        // The answer to 2001 goes to the newest callback, cb2, as a one-element array holding the
        // picked uri.
        activity.onActivityResult(2001, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, second.get(0));

        // 取消：回 null
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, cb1, null);
        // A cancel with null data is answered with null instead of an array.
        activity.onActivityResult(2001, Activity.RESULT_CANCELED, null);
        // first now holds two nulls: one from being superseded and one from this cancel.
        assertEquals(2, first.size());
        assertNull(first.get(1));
    }

    @Test
    public void saveFileWritesDownloadsRowOnApi29Plus() throws Exception {
        // MediaStore.Downloads exists only from API 29, so this test needs the runner at 29 or
        // above, where no permission request is expected.
        AppHost.invoke(bridge, "saveFile", "实号.txt", "13800000000\n");
        AppHost.drain(activity);
        // The name and result go in as quoted string arguments, and the window.__onSaved && guard
        // keeps a page without that handler from throwing.
        assertEquals("window.__onSaved && window.__onSaved(\"实号.txt\",\"saved\");", lastJs());

        ContentResolver cr = activity.getContentResolver();
        // The row is found by DISPLAY_NAME; columns 1 and 2 must be text/plain and exactly
        // DIRECTORY_DOWNLOADS.
        try (Cursor c = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.MIME_TYPE, MediaStore.Downloads.RELATIVE_PATH},
                MediaStore.Downloads.DISPLAY_NAME + "=?", new String[]{"实号.txt"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("text/plain", c.getString(1));
            assertEquals(Environment.DIRECTORY_DOWNLOADS, c.getString(2));
            Uri row = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0));
            try (InputStream in = cr.openInputStream(row)) {
                assertEquals("13800000000\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void saveFileBelow29AsksPermissionThenSavesOrRefuses() throws Exception {
        // Faking API 28 makes saving ask for WRITE_EXTERNAL_STORAGE; restoreSdk undoes this after
        // the test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        String[] perm = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        AppHost.invoke(bridge, "saveFile", "a.txt", "一\n");
        // Lets any work the call queued on the executor or the main looper run before the
        // permission request is read.
        AppHost.drain(activity);
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, req.requestCode);
        assertArrayEquals(perm, req.requestedPermissions);
        // Granting request 1001 lets the pending save go ahead, and the file then appears directly
        // in the public Downloads directory.
        activity.onRequestPermissionsResult(1001, perm, new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.drain(activity);
        assertTrue(lastJs().contains("(\"a.txt\",\"saved\")"));
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals("一\n", new String(Files.readAllBytes(new File(dir, "a.txt").toPath()), StandardCharsets.UTF_8));

        AppHost.invoke(bridge, "saveFile", "b.txt", "二");
        AppHost.drain(activity);
        // With the permission denied, the callback carries the permission message in place of
        // "saved", and no file is written.
        activity.onRequestPermissionsResult(1001, perm, new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.drain(activity);
        assertTrue(lastJs().contains("(\"b.txt\",\"没有存储权限\")"));
        assertFalse(new File(dir, "b.txt").exists());

        // 有权限时直接保存；跑出 Download 目录的名字报错
        shadowOf(activity.getApplication()).grantPermissions(perm);
        AppHost.invoke(bridge, "saveFile", "../x.txt", "三");
        AppHost.drain(activity);
        // The slash appears as \/ because the name is quoted with its slash escaped; lastJs() is
        // also passed as the failure message.
        assertTrue(lastJs(), lastJs().contains("(\"..\\/x.txt\",\"error: 文件名无效\")"));
    }

    @Test
    public void copyOpenKeepAwake() throws Exception {
        // No drain is needed here: copyText, openUrl and keepAwake are checked right after invoke,
        // so their effects must be in place when the call returns.
        AppHost.invoke(bridge, "copyText", "13800000000\n13800000001");
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("13800000000\n13800000001", cm.getPrimaryClip().getItemAt(0).getText().toString());

        AppHost.invoke(bridge, "openUrl", "http://127.0.0.1:8090/payment/balance");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8090/payment/balance", view.getDataString());

        AppHost.invoke(bridge, "keepAwake", true);
        // Only FLAG_KEEP_SCREEN_ON is tested; other window flags are ignored by the mask.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        AppHost.invoke(bridge, "keepAwake", false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void backKeyGoesBackInWebViewThenToActivity() {
        shadowOf(webView).setCanGoBack(true);
        // With history available, onKeyDown consumes back and turns it into exactly one goBack.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        // Without history, the down/up pair goes through normal dispatch, so goBack stays at 1 and
        // the activity finishes instead.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownMethodAnswersWithSameCallbackId() throws Exception {
        // Even with null params, the reply must echo the same callback id, cb42, so the page can
        // pair the error with its request.
        AppHost.invoke(bridge, "call", "nosuch", null, "cb42");
        AppHost.drain(activity);
        assertEquals("window.__nativeResult && window.__nativeResult(\"cb42\",{\"ok\":false,\"error\":\"未知方法: nosuch\"});",
                lastJs());
    }
}
