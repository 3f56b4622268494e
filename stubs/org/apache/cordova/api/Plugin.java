/* Stand-in for Cordova 2.x's Plugin: the base of a plug-in that the page calls through DroidGap's bridge. */
package org.apache.cordova.api;

import android.content.Intent;

import org.json.JSONArray;

public abstract class Plugin {
    public CordovaInterface cordova;

    public void setContext(CordovaInterface ctx) {
        this.cordova = ctx;
    }

    public abstract PluginResult execute(String action, JSONArray args, String callbackId);

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public void onDestroy() {
    }
}
