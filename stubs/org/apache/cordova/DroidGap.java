/* Stand-in for Cordova 2.x's DroidGap: an activity that shows a splash, loads the page into its web view and
   joins the page to the plug-ins that res/xml/config.xml names, through the JavaScript interface "cordova". */
package org.apache.cordova;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class DroidGap extends Activity implements CordovaInterface {
    protected WebView appView;
    private final Bundle properties = new Bundle();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private Plugin activityResultCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appView = new WebView(this);
        appView.getSettings().setJavaScriptEnabled(true);
        appView.addJavascriptInterface(this, "cordova");
        setContentView(appView);
    }

    public void setIntegerProperty(String name, int value) {
        properties.putInt(name, value);
    }

    /** Loads the page, showing the "splashscreen" drawable until it has loaded, for time ms at most. */
    public void loadUrl(String url, int time) {
        final Dialog splash = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
        ImageView image = new ImageView(this);
        image.setImageResource(properties.getInt("splashscreen"));
        splash.setContentView(image);
        splash.show();
        appView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String finished) {
                splash.dismiss();
            }
        });
        appView.postDelayed(splash::dismiss, time);
        loadUrl(url);
    }

    public void loadUrl(final String url) {
        runOnUiThread(() -> appView.loadUrl(url));
    }

    /** The page's call of a plug-in's action; answers {"status":..., "message":...}. */
    @JavascriptInterface
    public String exec(String service, String action, String callbackId, String args) throws Exception {
        // The callback id is only passed on, and every answer comes back synchronously. Cordova
        // instead runs a plug-in's execute on a worker thread unless it declares itself
        // synchronous, then sends the result later through that callback id.
        PluginResult result = getPlugin(service).execute(action, new JSONArray(args), callbackId);
        return new JSONObject().put("status", result.status).put("message", result.message).toString();
    }

    private synchronized Plugin getPlugin(String service) throws Exception {
        Plugin plugin = plugins.get(service);
        if (plugin != null) {
            return plugin;
        }
        XmlResourceParser xml = getResources().getXml(getResources().getIdentifier("config", "xml", getPackageName()));
        for (int event = xml.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
            if (event == XmlResourceParser.START_TAG && service.equals(xml.getAttributeValue(null, "name"))) {
                plugin = (Plugin) Class.forName(xml.getAttributeValue(null, "value")).getConstructor().newInstance();
                plugin.cordova = this;
                plugin.setContext(this);
                plugins.put(service, plugin);
            }
        }
        return plugin;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void setActivityResultCallback(Plugin plugin) {
        activityResultCallback = plugin;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (activityResultCallback != null) {
            activityResultCallback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.onDestroy();
        }
        super.onDestroy();
    }
}
