/*
 * Cordova plugin that routes four JavaScript actions: logging in to and disconnecting from the
 * UCSManager service, opening a video call screen, and opening a Bluetooth unlock screen. Only the
 * unlock action keeps its callback open: execute stores it in context, and onActivityResult
 * settles it when the screen started with request code 1 returns. execute returns false for
 * unknown actions, for failed unlock argument checks and for exceptions in the unlock action.
 */
package org.apache.cordova.yunzhixun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.yzxtcp.UCSManager;
import com.yzxtcp.data.UcsReason;
import com.yzxtcp.listener.ILoginListener;
import com.yzxtcp.tools.CustomLog;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.tordanor.yzc.myApplication;

public class YunZhiXun extends CordovaPlugin{
	
	/**
	 * Pending unlock callback; a second open before the result replaces it, and onActivityResult
	 * clears it after use.
	 */
	private CallbackContext context;
	
	@Override
	public boolean execute(String action, JSONArray args,final CallbackContext callbackContext) throws JSONException {
		boolean mFlag = false;
		if (action.equals("cordovaInit")){
			// This local Context shadows the callback field of the same name.
			Context context = this.cordova.getActivity().getApplicationContext();

			//云之讯登录接口
			myApplication  mMyApplication = (myApplication)context.getApplicationContext();
			 String loginToken = args.getString(0);

			mMyApplication.setLoginToken(loginToken);
			// The callback is settled later by the login listener, not here.
			cordovaInit(loginToken,callbackContext);
			mFlag = true;
		}
		else if(action.equals("cordovaYzxCall")){
			String name = args.getString(0);
			// The call screen gets an empty user id and phone, and this action sends nothing back
			// through its callback.
			String loginNum = "";
			CustomLog.v("");
			Intent intent = new Intent(this.cordova.getActivity(),VideoConverseActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("userName",name);   //客服名称，从cordova传过来
			intent.putExtra("userId",loginNum);
			intent.putExtra("call_phone",loginNum);
			this.cordova.startActivityForResult(this, intent, 0);
			mFlag = true;
		}
		else if(action.equals("cordovaYzxBlueToothOpen")){
			try{
				String userCode = args.getString(0);
				// Index 1 is not read; the checks below compare against the literal text "null",
				// not an empty string.
				String deviceNo = args.getString(2);
				String deviceMac = args.getString(3);
				String devDigest = args.getString(4);

				if(!userCode.equals("null")&&!deviceNo.equals("null")&&!devDigest.equals("null")){
					Intent intent = new Intent(this.cordova.getActivity(),BluetoothOpenActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("userCode",userCode);
					intent.putExtra("deviceNo",deviceNo);
					intent.putExtra("deviceMac",deviceMac);
					intent.putExtra("devDigest",devDigest);
					this.cordova.startActivityForResult(this, intent, 1);

					// NO_RESULT with keepCallback holds the JavaScript callback open so
					// onActivityResult can answer it later.
					PluginResult mPlugin = new PluginResult(PluginResult.Status.NO_RESULT);  
		            mPlugin.setKeepCallback(true);  
		            callbackContext.sendPluginResult(mPlugin);  
					context = callbackContext;
					mFlag = true;
				}
				else if(userCode.equals("null")){
					Toast.makeText(this.cordova.getContext(), "用户编码为空，请检查设备", Toast.LENGTH_SHORT).show();
				}
				else if(deviceNo.equals("null")){
					Toast.makeText(this.cordova.getContext(), "", Toast.LENGTH_SHORT).show();
				}
				else if(devDigest.equals("null")){
					Toast.makeText(this.cordova.getContext(), "设备摘要为空，请检查设备", Toast.LENGTH_SHORT).show();
				}
				
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}
		}
		else if(action.equals("cordovaYzxDisconnect")){
			cordovaYzxDisconnect(callbackContext);
			mFlag = true;
		}
		return mFlag;
	}
	
	/**
	 * 调用云之讯登录接口
	 * @param loginToken 登录令牌
	 * @param callbackContext
	 */
	private void cordovaInit(String loginToken,final CallbackContext callbackContext){
		//云之讯登录接口
		try {
			UCSManager.connect(loginToken, new ILoginListener() {
				@Override
				public void onLogin(UcsReason reason) {
					//300107为网络连接成功。
					if(reason.getReason() == 300107){
						CustomLog.v("接入云平台成功 .... ");
						callbackContext.success("");
					}else{
						System.out.println("reason.getReason()为：" + reason.getReason());
						System.out.println("UcsErrorCode.NET_ERROR_CONNECTOK为：300107");
						callbackContext.success("" + reason);
					}
					
				}

			});
		} catch (Exception e) {
			callbackContext.error("" + e);
		}
	}
	
	
	/**
	 * 打开蓝牙开门界面
	 * @param callbackContext
	 */

		private void cordovaYzxBlueToothOpen(String userName, String userCode,
				String deviceNo, String deviceMac, String devDigest,
				final CallbackContext callbackContext) {
		try {
			Intent intent = new Intent().setClass(cordova.getActivity(), BluetoothOpenActivity.class);
			intent.putExtra("userCode",userCode);
			intent.putExtra("deviceNo",deviceNo);
			intent.putExtra("deviceMac",deviceMac);
			intent.putExtra("devDigest",devDigest);
			this.cordova.startActivityForResult(this, intent, 1);
			
			PluginResult mPlugin = new PluginResult(PluginResult.Status.NO_RESULT);  
            mPlugin.setKeepCallback(true);  
            callbackContext.sendPluginResult(mPlugin);  
			// success follows right after NO_RESULT, so this path answers at launch instead of
			// waiting for the screen's result.
			callbackContext.success("success");
		} catch (Exception e) {
			callbackContext.error("蓝牙开门失败" +e);
		}
	}
	
	/**
	 * 蓝牙开门界面的结果（change01）交给保留的回调
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Other request codes, or no pending callback, are ignored; the "change01" extra is the
		// message for both success and error.
		if (requestCode == 1 && context != null) {
			String change = intent.getStringExtra("change01");
			if (resultCode == Activity.RESULT_OK) {
				context.success(change);
			} else {
				context.error(change);
			}
			context = null;
		}
	}

	/**
	 * 断开云之讯
	 * @param callbackContext
	 */
	private void cordovaYzxDisconnect(CallbackContext callbackContext){
		try {
			UCSManager.disconnect();
			// Success is reported as soon as disconnect returns without throwing.
			callbackContext.success("云之讯已断开");
		} catch (Exception e) {
			callbackContext.error("" + e);
		}
	}



}
