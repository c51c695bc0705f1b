/*
 * Runs app tests under Robolectric as if each test started a fresh process, and gives tests
 * helpers that drive the Capacitor Bridge the way the page would. beforeTest clears the default
 * crash handler and static singletons, and turns on the manifest's content providers. launch
 * starts MainActivity. post sends a message to the androidBridge JavaScript interface. answer
 * waits for the Bridge's JavaScript reply that carries that callback id. until pumps the main
 * looper while plug-in work runs on another thread.
 */
package ca.dratador.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Method;
import java.util.function.Supplier;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowWebView;

/** Démarre chaque test comme un nouveau processus : fournisseurs du manifeste, WorkManager neuf. */
public class AppTestRunner extends RobolectricTestRunner {
    /**
     * Callback counter shared by every test in this JVM, so ids keep growing across tests. The
     * pre-increment in post makes the first id cb1.
     */
    private static int callbacks;

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrapped)
            throws Throwable {
        // A new process has none of the last test's singletons or crash handler.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // The fields are cleared through the sandbox's class loader, because the test code sees
        // the classes that loader loads, not the runner's own copies.
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        clear(loader, "androidx.startup.AppInitializer", "sInstance");
        clear(loader, "androidx.work.impl.WorkManagerImpl", "sDefaultInstance");
        clear(loader, "androidx.work.impl.WorkManagerImpl", "sDelegatedInstance");
        // setInstallContentProviders is reached by reflection so that the manifest's providers
        // start, as they would at a real process start. CrashTest relies on this for the crash
        // handler.
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class)
                .invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrapped);
    }

    private static void clear(ClassLoader loader, String type, String field) throws Exception {
        java.lang.reflect.Field f = loader.loadClass(type).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Launches MainActivity as the launcher or a notification does. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        // The Bridge asks for the installed WebView's version, which this host has none of.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup drives create, start and resume, so MainActivity.onCreate, including its crash
        // report check, has run when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Calls a plug-in method as native-bridge.js does and returns the Bridge's answer. */
    public static String call(BridgeActivity activity, String plugin, String method, String options)
            throws InterruptedException {
        return answer(activity, post(activity, plugin, method, options));
    }

    /** Posts a call as native-bridge.js does and returns its callback id. */
    public static String post(BridgeActivity activity, String plugin, String method, String options) {
        String id = "cb" + ++callbacks;
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
                        + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Waits for the Bridge's answer to a callback id, as the page would receive it. */
    public static String answer(BridgeActivity activity, String id) throws InterruptedException {
        WebView webView = activity.getBridge().getWebView();
        return until(() -> {
            // The id is matched together with its quotes, so waiting for cb1 does not match an
            // answer for cb10.
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            return js != null && js.contains("\"" + id + "\"") ? js : null;
        });
    }

    /** Runs the main looper while the plug-in thread works, until a value comes. */
    public static <T> T until(Supplier<T> value) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds plus looper time, and then
        // fails the test.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.get();
            if (found != null) return found;
            Thread.sleep(10);
        }
        throw new AssertionError("nothing came from the plug-in thread");
    }
}
