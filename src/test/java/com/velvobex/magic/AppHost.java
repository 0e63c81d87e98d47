/*
 * Stands in for a device and for the page's script: launch builds MainActivity under Robolectric
 * from the package's launcher intent, and webView takes the first child of its content view. run
 * then reads one bridge command per stdin line and calls the matching AndroidBridge method by
 * reflection through invoke. drain waits for the activity's executor and main looper, and run
 * prints what changed: the evaluated callback script, the clipboard, the started intent or the
 * keep-screen-on flag. main runs this single test through JUnitCore and hands the server address
 * over as a system property.
 */
package com.velvobex.magic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 启动 APP：Robolectric 代替设备，从 LAUNCHER intent 启动 MainActivity。
 * Robolectric 的 WebView 不跑 JS，所以这里代替网页脚本：从标准输入每行读一个桥调用
 * （call METHOD PARAMS-JSON / saveFile NAME TEXT / copyText TEXT / openUrl URL / keepAwake true|false），
 * 交给 activity 注册的 AndroidBridge，打印 activity 执行的回调 JS 和设备上的变化。
 * 不是测试：类名不合 Surefire 的规则，由 main 通过 JUnitCore 运行。
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** args[0]：服务器地址，call 行没带 baseUrl 时补上，代替网页的服务器设置 */
    public static void main(String[] args) {
        // The address goes through a system property because JUnitCore creates the test instance
        // itself, so run can only read it back with System.getProperty.
        if (args.length > 0) System.setProperty("magic.server", args[0]);
        Result r = JUnitCore.runClasses(AppHost.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        // The exit code is 0 only if the run passed; each failure's trace goes to stderr first.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        System.out.println("loaded " + shadowOf(webView).getLastLoadedUrl());
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge");
        String server = System.getProperty("magic.server");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Numbers each call's callback id in input order (cb1, cb2, ...), so a printed result can
        // be matched to its line.
        int seq = 0;
        for (String line; (line = in.readLine()) != null; ) {
            // The line is split into a command word and the rest, and the rest again into a first
            // word and a remainder. So "saveFile a.txt hello world" gives name "a.txt" and text
            // "hello world", while copyText and openUrl take the whole rest, spaces included. A
            // blank line gives an empty command word.
            String[] w = line.trim().split(" ", 2);
            String rest = w.length > 1 ? w[1] : "";
            String[] two = rest.split(" ", 2);
            switch (w[0]) {
                case "call":
                    // A call line with no JSON gets "{}"; malformed JSON throws a JSONException,
                    // which ends the loop and fails the run.
                    JSONObject p = new JSONObject(two.length > 1 ? two[1] : "{}");
                    // A baseUrl given on the line takes precedence over the server argument.
                    if (server != null && !p.has("baseUrl")) p.put("baseUrl", server);
                    invoke(bridge, "call", two[0], p.toString(), "cb" + (++seq));
                    break;
                case "saveFile":
                    invoke(bridge, "saveFile", two[0], two.length > 1 ? two[1] : "");
                    break;
                case "copyText":
                    invoke(bridge, "copyText", rest);
                    break;
                case "openUrl":
                    invoke(bridge, "openUrl", rest);
                    break;
                case "keepAwake":
                    // parseBoolean gives true only for "true" in any letter case; anything else
                    // switches keep-awake off.
                    invoke(bridge, "keepAwake", Boolean.parseBoolean(rest));
                    break;
                default:
                    if (!w[0].isEmpty()) System.out.println("? 未知命令: " + w[0]);
                    // continue skips drain and the printout, so blank or unknown lines cause no
                    // waiting.
                    continue;
            }
            // Runs before reading results because call and saveFile finish on the executor and
            // post their callback script to the main looper.
            drain(activity);
            if (w[0].equals("call") || w[0].equals("saveFile")) {
                System.out.println(shadowOf(webView).getLastEvaluatedJavascript());
            } else if (w[0].equals("copyText")) {
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                System.out.println("clipboard: " + cm.getPrimaryClip().getItemAt(0).getText());
            } else if (w[0].equals("openUrl")) {
                Intent started = shadowOf(activity).getNextStartedActivity();
                System.out.println("started: " + started.getAction() + " " + started.getDataString());
            } else {
                // Only keepAwake reaches this branch, since every other command either matched an
                // earlier branch or continued.
                boolean on = (activity.getWindow().getAttributes().flags
                        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
                System.out.println("keep screen on: " + on);
            }
        }
    }

    /** 和桌面启动器一样，用包的 LAUNCHER intent 启动 */
    static MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.velvobex.magic");
        // setup() takes the activity through create, start, resume and visible, so the WebView and
        // its bridge exist once this returns.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    static WebView webView(Activity activity) {
        // Casts the first child of the content frame; if another view were first, this would throw
        // ClassCastException.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** 像网页脚本那样调用桥对象的方法 */
    static void invoke(Object bridge, String name, Object... args) throws Exception {
        // Matches by name only: the first public method with that name is called, so overloads are
        // not told apart, and the arguments must suit that method's parameters (a boxed Boolean
        // unboxes for a boolean).
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                // getMethods lists only public methods, but the bridge's class itself may not be
                // public, which would make invoke fail without this.
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** 等 activity 的单线程 executor 做完已排队的活，再执行它投递到主线程的回调 */
    static void drain(MainActivity activity) throws Exception {
        // Reads the private field by its name, so renaming executor in MainActivity makes drain
        // fail with NoSuchFieldException.
        Field f = MainActivity.class.getDeclaredField("executor");
        f.setAccessible(true);
        ((ExecutorService) f.get(activity)).submit(() -> { }).get();
        // Runs the main looper's pending runnables, which include the callbacks the executor's
        // jobs posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
