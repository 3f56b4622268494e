/* Stand-in for the Tencent open SDK's Tencent, a sign-in service: sign-in is a plain authorize / cancel dialog
   that makes a local session, and each Open API request is answered here with what it was sent. */
package com.tencent.tauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class Tencent {
    /** ret of an Open API answer when the access token is missing or expired. */
    private static final int TOKEN_INVALID = 100030;
    private static final long EXPIRES_IN_SECONDS = 90L * 24 * 3600;
    private final String appId;
    private String openId;
    private String accessToken;
    private long expiresAt;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void login(Activity activity, String scope, final IUiListener listener) {
        new AlertDialog.Builder(activity).setTitle(appId).setMessage(scope)
                .setPositiveButton("Authorize", (dialog, which) -> {
                    openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                    accessToken = UUID.randomUUID().toString().replace("-", "");
                    expiresAt = System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000;
                    Map<String, Object> session = new HashMap<>();
                    session.put("openid", openId);
                    session.put("access_token", accessToken);
                    session.put("expires_in", EXPIRES_IN_SECONDS);
                    listener.onComplete(new JSONObject(session));
                })
                .setNegativeButton("Cancel", (dialog, which) -> listener.onCancel())
                .show();
    }

    public void reAuth(Activity activity, String scope, IUiListener listener) {
        login(activity, scope, listener);
    }

    public boolean isSessionValid() {
        return accessToken != null && System.currentTimeMillis() < expiresAt;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void logout(Context context) {
        openId = null;
        accessToken = null;
    }

    /**
     * This stub always returns false and handles nothing; the SDK's version passes the result of
     * its own sign-in screen on to the login listener.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Answers on the calling thread with ret, the graph path and each parameter sent (a byte array as its length). */
    public void requestAsync(String graphPath, Bundle params, String httpMethod, IRequestListener listener, Object state) {
        Map<String, Object> answer = new HashMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                answer.put(key, value instanceof byte[] ? ((byte[]) value).length : value);
            }
        }
        answer.put("ret", isSessionValid() ? 0 : TOKEN_INVALID);
        answer.put("graph_path", graphPath);
        answer.put("method", httpMethod);
        listener.onComplete(new JSONObject(answer), state);
    }
}
