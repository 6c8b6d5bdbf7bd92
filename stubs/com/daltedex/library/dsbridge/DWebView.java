// Stand-in for DWebView of the DSBridge WebView library (repackaged by the app under
// com.daltedex.library.dsbridge; not served by Maven). Holds the members the app uses: the native
// objects a page may call (addJavascriptObject, reached from JS as _dsbridge.call(method, args)),
// callHandler to call a JS function of the page, the JS-dialog hook (field i) and the context the
// bridge works for (field j).
package com.daltedex.library.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DWebView extends WebView {

    /** Receives the page's alert/confirm/prompt; when null the WebView's default dialogs are used. */
    public JsDialogCallback i;
    /** The context (activity) the page's native calls act on; null while detached. */
    public Context j;

    private final Map<String, Object> javascriptObjects = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebChromeClient outerChromeClient;

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.addJavascriptInterface(new BridgeEntry(), "_dsbridge");
        super.setWebChromeClient(new DialogChromeClient());
    }

    /** Registers a native object; its @JavascriptInterface methods are callable as "namespace.method". */
    public void addJavascriptObject(Object object, String namespace) {
        if (object == null) return;
        javascriptObjects.put(namespace == null ? "" : namespace, object);
    }

    public void removeJavascriptObject(String namespace) {
        javascriptObjects.remove(namespace == null ? "" : namespace);
    }

    /** Calls the page's JS handler {@code method} with the arguments as JSON. */
    public void callHandler(String method, Object[] args) {
        String json = new Gson().toJson(args == null ? new Object[0] : args);
        final String script = "window._handleMessageFromNative&&window._handleMessageFromNative("
                + new Gson().toJson(method) + "," + json + ")";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script, null);
        } else {
            mainHandler.post(() -> evaluateJavascript(script, null));
        }
    }

    /**
     * Runs a registered native method for the page: {@code name} is "method" or "namespace.method",
     * {@code arg} the page's single argument. Returns the method's result, or null when there is none.
     */
    public Object invokeNative(String name, Object arg) {
        String namespace = "";
        String method = name;
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            namespace = name.substring(0, dot);
            method = name.substring(dot + 1);
        }
        Object target = javascriptObjects.get(namespace);
        if (target == null) return null;
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(method) || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            try {
                if (m.getParameterTypes().length == 1) return m.invoke(target, arg);
                if (m.getParameterTypes().length == 0) return m.invoke(target);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        outerChromeClient = client;
    }

    public WebChromeClient getOuterChromeClient() {
        return outerChromeClient;
    }

    /** What the page reaches as window._dsbridge. */
    private final class BridgeEntry {
        @JavascriptInterface
        public String call(String name, String argJson) {
            Object arg = argJson;
            try {
                Map<?, ?> parsed = new Gson().fromJson(argJson, Map.class);
                if (parsed != null && parsed.containsKey("data")) arg = parsed.get("data");
            } catch (Exception ignored) {
            }
            Object result = invokeNative(name, arg);
            Map<String, Object> answer = new HashMap<>();
            answer.put("code", 0);
            answer.put("data", result);
            return new Gson().toJson(answer);
        }
    }

    private final class DialogChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (outerChromeClient != null) outerChromeClient.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (outerChromeClient != null) outerChromeClient.onReceivedTitle(view, title);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            if (i == null) return outerChromeClient != null && outerChromeClient.onJsAlert(view, url, message, result);
            i.onAlert(message, true, result);
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            if (i == null) return outerChromeClient != null && outerChromeClient.onJsConfirm(view, url, message, result);
            i.onConfirm(message, true, result);
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            if (i == null) return outerChromeClient != null && outerChromeClient.onJsPrompt(view, url, message, defaultValue, result);
            i.onPrompt(message, defaultValue == null ? "" : defaultValue, true, result);
            return true;
        }
    }
}
