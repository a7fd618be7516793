package org.tordanor.yzc;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as its launcher does and reaches the plugins that Cordova made from config.xml. */
public final class CordovaHarness {
    private CordovaHarness() {
    }

    public static MainActivity startApp() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.tordanor.yzc");
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    public static CordovaPlugin plugin(MainActivity activity, String service) {
        // CordovaActivity gives its web view the id 100.
        CordovaWebViewEngine.EngineView view = (CordovaWebViewEngine.EngineView) activity.findViewById(100);
        return view.getCordovaWebView().getPluginManager().getPlugin(service);
    }

    /** Keeps every result that a plugin sends. */
    public static class RecordingCallback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        public RecordingCallback() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public PluginResult last() {
            return results.get(results.size() - 1);
        }
    }
}
