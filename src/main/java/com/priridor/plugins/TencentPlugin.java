/*
 * Connects the page's JavaScript calls to the Tencent Open SDK and reports the outcomes back
 * through main.loadUrl calls to tencentApi functions. setContext creates the Tencent instance and
 * registers this plugin for activity results. execute dispatches on the action name, and most
 * actions are wrapped in TencentRunnable and posted to the UI thread. Because execute returns OK
 * at once for those actions, the page learns the real result only from a later callback.
 * BaseUiListener handles the login and re-auth dialogs. BaseApiListener handles async API replies
 * and can queue a re-auth.
 */
package com.priridor.plugins;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.priridor.cloudedog.Main;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TencentPlugin  extends Plugin {
	/**
	 * These request codes are checked in onActivityResult only after the SDK has declined the
	 * result.
	 */
	private static final int REQUEST_SET_AVATAR = 2;
	private static final int REQUEST_UPLOAD_PIC = 1000;
	private static final String APP_ID = "YOUR_APP_ID";
	private static final String SCOPE = "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,add_share,add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo";
	private Tencent mTencent;
	private Main main;
	public static final String Login = "login";
	public static final String Logout = "logout";
	public static final String Re_Auth = "reAuth";
	public static final String GET_ACCESS_TOKEN = "GetAccessToken";
	public static final String Get_User_Info = "getUserInfo";
	public static final String Add_Share = "addShare";
	public static final String Upload_Pic = "uploadPic";
	public static final String Add_Topic = "addTopic";
	public static final String Add_Pic_Url = "addPicUrl";
	private CordovaInterface ctx;

	/**
	 * Must run before execute, because mTencent and main are set only here. The cast requires the
	 * host activity to be Main.
	 */
	@Override
	public void setContext(CordovaInterface ctx) {
		Log.e("test", "注册监听器");
		main = (Main) this.cordova.getActivity();
		mTencent = Tencent.createInstance(APP_ID, this.cordova.getActivity().getApplicationContext());
		this.cordova.setActivityResultCallback(this);
		this.ctx = ctx;
		super.setContext(ctx); 
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns when the SDK consumed the result for its own flows, or when setContext never
		// ran.
		if (mTencent == null || mTencent.onActivityResult(requestCode, resultCode, data))
            return;
        
        if (data == null) {
            return;
        }
        // The picked image's URI goes straight to doUploadPic; the avatar branch only logs.
        if (requestCode == REQUEST_UPLOAD_PIC) {
            Log.e("REQUEST_UPLOAD_PIC", "REQUEST_UPLOAD_PIC");
        	 Uri imgUri = data.getData();
        	 doUploadPic(imgUri);
        }
        else if(requestCode == REQUEST_SET_AVATAR)
        {
        	Log.e("doSetAvatar", "doSetAvatar");
        }
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
	    // An unknown action name matches no branch and is returned as INVALID_ACTION.
	    PluginResult result = new PluginResult(PluginResult.Status.INVALID_ACTION);
	    Log.e("ACTION", action);
		//登陆逻辑
	    if(action.equals(Login)){
	    	//如果已经登录了，则直接报登录成功
	    	//@TODO 但没有验证本地的access_token是否还有效
	    	if(mTencent.isSessionValid()){  	
	    		// With a valid session, success is reported to the page at once, with no SDK round
	    		// trip.
	    		Log.e("getOpenId", mTencent.getOpenId());
	    		main.loadUrl("javascript:tencentApi.didLogin(true, {openId:'"+mTencent.getOpenId()+"',openType:0})");
	    	}else{
	    		//login application
	    		//非authorize，此时非UI线程
	    		main.runOnUiThread(new TencentRunnable(action , args));
	    	}
	    	// OK only means the call was accepted; the login outcome arrives later through
	    	// didLogin.
	    	result = new PluginResult(PluginResult.Status.OK);
	    }else if(action.equals(Logout)){
	    	mTencent.logout(this.cordova.getActivity() );
	    	result = new PluginResult(PluginResult.Status.OK);
	    }else if(action.equals(GET_ACCESS_TOKEN)){
	    	// The only action that returns data directly: the token string in the PluginResult.
	    	result = new PluginResult(PluginResult.Status.OK, mTencent.getAccessToken());
	    }else if(action.equals(Add_Topic)){
	    	this.cordova.getActivity().runOnUiThread(new TencentRunnable(action , args));
	    	result = new PluginResult(PluginResult.Status.OK);
	    }else if(action.equals(Add_Pic_Url)){
	    	this.cordova.getActivity().runOnUiThread(new TencentRunnable(action , args));
	    	result = new PluginResult(PluginResult.Status.OK);
	    }else if(action.equals(Get_User_Info)){
	    	this.cordova.getActivity().runOnUiThread(new TencentRunnable(action , args));
	    	result = new PluginResult(PluginResult.Status.OK);
		}else if(action.equals(Add_Share)){
			this.cordova.getActivity().runOnUiThread(new TencentRunnable(action , args));
			result = new PluginResult(PluginResult.Status.OK);
		}else if(action.equals(Upload_Pic)){
			this.cordova.getActivity().runOnUiThread(new TencentRunnable(action , args));
			result = new PluginResult(PluginResult.Status.OK);
		}
	    return result;

	}



	/**
	 * Shows the page dialog, then reads the whole content into memory in 1024-byte chunks. For
	 * example, a 2500-byte image reads 1024, 1024 and 452 bytes, then gets -1. It posts the bytes
	 * as "picture" with fixed x and y strings. The "upload_pic" listener reports the result, and a
	 * read failure reports false and sends nothing.
	 */
	private void doUploadPic(Uri uri) {
		main.loadUrl("javascript:tencentApi.showDialog()");
        Bundle params = new Bundle();
        byte[] buff = null;
		// try-with-resources closes the stream even when reading fails.
		try (InputStream is = main.getContentResolver().openInputStream(uri)) {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while((len= is.read(buffer)) != -1){
				outStream.write(buffer,0,len);
			}
			outStream.close();
			buff = outStream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			main.loadUrl("javascript:tencentApi.uploadPicResponse(false)");
			return;
		}
        params.putByteArray("picture", buff);
        params.putString("x", "113.9");
        params.putString("y", "22.5");

        mTencent.requestAsync("photo/upload_pic", params, "POST", new BaseApiListener("upload_pic", true), null);
    }

	/**
	 * Returns true when the URI points into this app's own storage, or when that can't be judged.
	 * Upload_Pic refuses such URIs. Other schemes return false.
	 */
	private boolean isAppPrivateUri(Uri uri) {
		String scheme = uri.getScheme();
		if (scheme == null || "file".equalsIgnoreCase(scheme)) {
			String path = uri.getPath();
			if (path == null) {
				return true;
			}
			try {
				// Canonical paths resolve ".." and symlinks, so a path that climbs into the data
				// directory is still caught.
				String target = new File(path).getCanonicalPath();
				String dataDir = new File(main.getApplicationInfo().dataDir).getCanonicalPath();
				// The separator keeps a sibling from matching. With dataDir /data/data/p,
				// /data/data/p/files/a matches, but /data/data/p2/a does not.
				return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
			} catch (IOException e) {
				// When the path can't be resolved, it is treated as private.
				return true;
			}
		}
		if ("content".equalsIgnoreCase(scheme)) {
			String authority = uri.getAuthority();
			if (authority == null) {
				return true;
			}
			ProviderInfo info = main.getPackageManager().resolveContentProvider(authority, 0);
			// A content URI is private only when its provider belongs to this package; an unknown
			// authority counts as not private.
			return info != null && main.getPackageName().equals(info.packageName);
		}
		return false;
	}
	
	/**
	 * onComplete forwards to the doComplete hook, which the login listener overrides. By default,
	 * errors and cancels are only logged.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(JSONObject response) {
			doComplete(response);
		}

		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			 Log.e( "onError:", "code:" + e.errorCode + ", msg:"
	                    + e.errorMessage + ", detail:" + e.errorDetail);
		}

		@Override
		public void onCancel() {
			Log.e( "onCancel", "onCancel");
		}

	}
	
	
	 /**
	  * mScope picks the page callback. Only "upload_pic" and "add_share" report to the page; every
	  * other scope only logs.
	  */
	 private class BaseApiListener implements IRequestListener {
		 /**
		  * The SCOPE default is always replaced by the constructor argument.
		  */
		 private String mScope = SCOPE;
	 	 private Boolean mNeedReAuth = false;
	     public BaseApiListener(String scope, boolean needReAuth) {
	        mScope = scope;
	        mNeedReAuth = needReAuth;
	     }

	    @Override
	    public void onComplete(final JSONObject response, Object state) {
	        doComplete(response, state);
	    }

	    protected void doComplete(final JSONObject response, Object state) {
	    	Log.e("IRequestListener.onComplete:", response.toString());
	    	try {
	    		//access_token可能过期了，重新授权
				if(response.getInt("ret") == 100030){
					if(mNeedReAuth){
						// Re-auth runs on the UI thread and uses the constructor without args,
						// since Re_Auth reads none.
						cordova.getActivity().runOnUiThread(new TencentRunnable(Re_Auth ));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("apitest", response.toString());
			}

	    	if(mScope.equals("upload_pic")){
	    		try {
					// The success flag is ret == 0, and the full response is the second argument.
					// If "ret" is missing, the catch reports false instead.
					main.loadUrl("javascript:tencentApi.uploadPicResponse(" + (response.getInt("ret") == 0) + ","+ response.toString() + ")");
				} catch (Exception e) {
					e.printStackTrace();
					main.loadUrl("javascript:tencentApi.uploadPicResponse(false)");
				}
	    		
	    	}else if(mScope.equals("add_share")){
	    		try {
	    			int ret = response.getInt("ret");
	    			// Only the ret code is passed back, as errorCode.
	    			main.loadUrl("javascript:tencentApi.addShareResponse(" + (ret == 0) + ",{errorCode:" + ret + "})");
				} catch (Exception e) {
					e.printStackTrace();
					main.loadUrl("javascript:tencentApi.addShareResponse(false)");
				}
	    	}

	    }

	    @Override
	    public void onIOException(final IOException e, Object state) {
	        // This and every failure callback below follow the same pattern: log, then report
	        // false for the two reporting scopes.
	        Log.e("IRequestListener.onIOException:", e.getMessage());
	    	if(mScope.equals("upload_pic")){
	    		main.loadUrl("javascript:tencentApi.uploadPicResponse(false)");
	    	}else if(mScope.equals("add_share")){
	    		main.loadUrl("javascript:tencentApi.addShareResponse(false)");
	    	}
	    }

	    @Override
	    public void onMalformedURLException(final MalformedURLException e,
	            Object state) {
	    	Log.e("IRequestListener.onMalformedURLException", e.toString());
	    	if(mScope.equals("upload_pic")){
	    		main.loadUrl("javascript:tencentApi.uploadPicResponse(false)");
	    	}else if(mScope.equals("add_share")){
	    		main.loadUrl("javascript:tencentApi.addShareResponse(false)");
	    	}
	    }

	    @Override
	    public void onJSONException(final JSONException e, Object state) {
	        Log.e("IRequestListener.onJSONException:", e.getMessage());
	        if(mScope.equals("upload_pic")){
	    		main.loadUrl("javascript:tencentApi.uploadPicResponse(false)");
	    	}else if(mScope.equals("add_share")){
	    		main.loadUrl("javascript:tencentApi.addShareResponse(false)");
	    	}
	    }

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException e,
				Object state) {
			Log.e("IRequestListener.onConnectTimeoutException:", e.getMessage());
			if(mScope.equals("upload_pic")){
	    		main.loadUrl("javascript:tencentApi.uploadPicResponse(false)");
	    	}else if(mScope.equals("add_share")){
	    		main.loadUrl("javascript:tencentApi.addShareResponse(false)");
	    	}
			
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException e,
				Object state) {
			Log.e("IRequestListener.SocketTimeoutException:", e.getMessage());
			if(mScope.equals("upload_pic")){
	    		main.loadUrl("javascript:tencentApi.uploadPicResponse(false)");
	    	}else if(mScope.equals("add_share")){
	    		main.loadUrl("javascript:tencentApi.addShareResponse(false)");
	    	}
			
		}

		@Override
		public void onUnknowException(Exception e, Object state) {
			Log.e("IRequestListener.onUnknowException:", e.getMessage());
			if(mScope.equals("upload_pic")){
	    		main.loadUrl("javascript:tencentApi.uploadPicResponse(false)");
	    	}else if(mScope.equals("add_share")){
	    		main.loadUrl("javascript:tencentApi.addShareResponse(false)");
	    	}
		}

		@Override
		public void onHttpStatusException(HttpStatusException e, Object state) {
			Log.e("IRequestListener.HttpStatusException:", e.getMessage());
			if(mScope.equals("upload_pic")){
	    		main.loadUrl("javascript:tencentApi.uploadPicResponse(false)");
	    	}else if(mScope.equals("add_share")){
	    		main.loadUrl("javascript:tencentApi.addShareResponse(false)");
	    	}
		}

		@Override
		public void onNetworkUnavailableException(
				NetworkUnavailableException e, Object state) {
			Log.e("IRequestListener.onNetworkUnavailableException:", e.getMessage());
			if(mScope.equals("upload_pic")){
	    		main.loadUrl("javascript:tencentApi.uploadPicResponse(false)");
	    	}else if(mScope.equals("add_share")){
	    		main.loadUrl("javascript:tencentApi.addShareResponse(false)");
	    	}
		}    

	 }
	  
	  
	  /**
	   * 登陆，如果不是在主线程中登陆，通过Activity.runOnUiThread(new Runnable(){xxx})包装一下。
	   * */
	  class TencentRunnable implements Runnable{
		 String action;
		 JSONArray args;
		 public TencentRunnable(String action, JSONArray args) {
			super();
			this.action = action;
			this.args = args;
		 }
		 
		 /**
		  * args stays null, so this constructor suits only actions that read no args, such as
		  * Re_Auth.
		  */
		 public TencentRunnable(String action) {
				super();
				this.action = action;
			 }
		
		@Override
		public void run() {
			try{
				if(action.equals(Login)){
					// Maps login outcomes to didLogin: success sends the openId, cancel sends
					// errorCode -1, and error sends -2.
					IUiListener listener = new BaseUiListener() {
						@Override
						protected void doComplete(JSONObject values) {
							Log.e("OpenId",mTencent.getOpenId());
							main.loadUrl("javascript:tencentApi.didLogin(true, {openId:'"+mTencent.getOpenId()+"',openType:0})");
							super.doComplete(values);
						}
						
						@Override
						public void onCancel() {
							main.loadUrl("javascript:tencentApi.didLogin(false, {errorCode:-1})");
							super.onCancel();
						}	
						
						@Override
						public void onError(UiError e) {
							Log.e( "onCancel", "onCancel");
							main.loadUrl("javascript:tencentApi.didLogin(false, {errorCode:-2})");
							super.onError(e);
						}
					};
					mTencent.login(cordova.getActivity(), SCOPE, listener);
				}else if(action.equals(Logout)){
					mTencent.logout(cordova.getActivity() );
				}else if(action.equals(Add_Topic)){
					// args[0] is the post text. richval gets the current time in milliseconds
					// appended after '#'.
					String content = args.getString(0);
					Bundle params = new Bundle();
					params.putString("richtype", "2");
					params.putString("richval", "http://www.qq.com#" + System.currentTimeMillis());
					params.putString("con", content);
					mTencent.requestAsync("shuoshuo/add_topic", params, "POST", new BaseApiListener("add_topic", true), null);
				}else if(action.equals(Add_Pic_Url)){
					Bundle params = new Bundle();
					 
					params.putString("format", "json");
					params.putString("content", "阳光明媚");
					params.putString("pic_url", "http://qzonestyle.gtimg.cn/qzone/vas/opensns/res/img/Connect_logo_5.png");
					params.putString("clientip", "127.0.0.1");
					mTencent.requestAsync("t/add_pic_url", params, "POST", new BaseApiListener("add_pic_url", false), null);
				}else if(action.equals(Re_Auth)){
					mTencent.reAuth(cordova.getActivity(), SCOPE, new BaseUiListener());
				}else if(action.equals(Add_Share)){
					// Needs at least five args in the order title, comment, summary, images, url,
					// even though url is put first into the Bundle.
					String title = args.getString(0);
					String comment = args.getString(1);
					String summary = args.getString(2);
					String images = args.getString(3);
					String url = args.getString(4);
					Bundle params = new Bundle();
					params.putString("title", title);
		            params.putString("url", url);
		            params.putString("comment", comment);
		            params.putString("summary", summary);
		            params.putString("images", images);
					mTencent.requestAsync("share/add_share", params, "POST", new BaseApiListener("add_share", true), null);			
				}else if(action.equals(Get_User_Info)){
					// Sends no params. The "get_simple_userinfo" scope has no page callback, so
					// the reply is only logged.
					mTencent.requestAsync("user/get_simple_userinfo", null, "GET", new BaseApiListener("get_simple_userinfo",false), null);	
				}else if(action.equals(Upload_Pic)){
					// args[0] is parsed as a URI. Private URIs get an immediate false instead of
					// being uploaded.
					Uri uri = Uri.parse(args.getString(0));
					if (isAppPrivateUri(uri)) {
						main.loadUrl("javascript:tencentApi.uploadPicResponse(false)");
					} else {
						doUploadPic(uri);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				// Other actions fail silently here after the stack trace, so the page is not told.
				if(action.equals(Add_Share)){
					main.loadUrl("javascript:tencentApi.addShareResponse(false)");
				}else if(action.equals(Upload_Pic)){
					main.loadUrl("javascript:tencentApi.uploadPicResponse(false)");
				}
			}
		}

	  }
	


}
