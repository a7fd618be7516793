/*
 * Cordova plugin that handles the call_ble_open_door action. It starts an activity whose class
 * name is the first argument and passes it the user code, device number, MAC and digest as Intent
 * extras. The activity is started with this plugin as its result receiver, so its result returns
 * through onActivityResult.
 */
package com.dalbemex.ble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class CallBlePlugin extends CordovaPlugin {
	public static final String ACTION = "call_ble_open_door";
	
	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		// Any other action skips this block and still returns true.
		if(action.equals(ACTION)){
			try {
				Intent intent = new Intent().setClass(this.cordova.getActivity(), Class.forName(args.getString(0)));
				String userCode = args.getString(1);
				String deviceNo = args.getString(2);
				String deviceMac = args.getString(3);
				String devDigest = args.getString(4);
				intent.putExtra("userCode", userCode);
				intent.putExtra("deviceNo", deviceNo);
				intent.putExtra("deviceMac", deviceMac);
				intent.putExtra("devDigest", devDigest);
				// Request code 1. Passing this plugin routes the finished activity's result to
				// onActivityResult below.
				this.cordova.startActivityForResult(this, intent, 1);
				
				PluginResult mPlugin = new PluginResult(PluginResult.Status.NO_RESULT); 

				// keepCallback leaves the JavaScript callback open for further results.
				mPlugin.setKeepCallback(true); 

				callbackContext.sendPluginResult(mPlugin); 
				
				// Success is reported right after launch, not when the activity finishes.
				callbackContext.success("success");
			} catch (Exception e) {
				e.printStackTrace();
				// A missing argument, an unknown class name or a launch failure lands here, and
				// returns false to Cordova.
				return false;
			}
		}
		
		return true;
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (resultCode) {
			case Activity.RESULT_OK:
				// For RESULT_OK, reads the "change01" extra from the returned Intent. Other result
				// codes are ignored.
				Bundle bundle = intent.getExtras();
				String data = bundle.getString("change01");
				break;
	
			default:
				break;
		}
		
	}
}
