/*
 * Answers a single plugin action with a JSON object holding the device's default language as a
 * three-letter ISO code and a layout flag, 0 for narrow or 1 for wide. execute routes the action
 * name to getExtendedDeviceInfo, which builds the object and sends it through the callback.
 * getLayoutType picks the flag from the screen size class or, when that is not extra large, from
 * the physical screen diagonal.
 */
package com.zalnovio.app.cplugins;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoEx extends ConnectPlugin{

	private static final int LAYOUT_NARROW = 0;
	private static final int LAYOUT_WIDE = 1;
	/**
	 * Diagonal in inches above which a screen counts as wide; a diagonal of exactly 7.0 still
	 * counts as narrow.
	 */
	private static final int TABLET_SCREEN_SIZE_THRESHOLD = 7;
	private static final String GET_EXTENDED_DEVICE_INFO = "getExtendedDeviceInfo";
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Any other action name returns false and sends nothing back.
		return action.equals(GET_EXTENDED_DEVICE_INFO) ? getExtendedDeviceInfo(callbackContext) : false;      		
	}
	
	private boolean getExtendedDeviceInfo(CallbackContext callbackContext) {
        JSONObject retVal = new JSONObject();
		try{
	        retVal.put("language", Locale.getDefault().getISO3Language());
	        retVal.put("layout", getLayoutType());
		}
		catch (JSONException e) {
            callbackContext.error("JSON Exception");
        }
		callbackContext.success(retVal);
		return true;
	}
	
	/**
	 * Returns LAYOUT_WIDE or LAYOUT_NARROW.
	 */
	private int getLayoutType() {                     
        int result = LAYOUT_WIDE;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                && (cordova.getActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
                        == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                result = LAYOUT_WIDE;
        } else {
        	DisplayMetrics dm = new DisplayMetrics();
    		WindowManager wm = (WindowManager) cordova.getActivity().getSystemService(Context.WINDOW_SERVICE);
    	    wm.getDefaultDisplay().getMetrics(dm);
    	    // Dividing pixels by dots per inch gives inches on each axis. For example, 1080 by
    	    // 1920 pixels at 420 dpi gives about 2.57 by 4.57 inches, a diagonal near 5.24, so the
    	    // result is narrow.
    	    float widthInInches = dm.widthPixels / dm.xdpi;
    	    float hightInInches = dm.heightPixels / dm.ydpi;
    	    float diagonalInches = (float) Math.sqrt(Math.pow(widthInInches, 2) + Math.pow(hightInInches, 2));
                if (diagonalInches > TABLET_SCREEN_SIZE_THRESHOLD) {
                        result = LAYOUT_WIDE;
                } else {
                        result = LAYOUT_NARROW;
                }  
        }    
        return result;
}
}
