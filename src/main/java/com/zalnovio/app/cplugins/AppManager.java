/*
 * Serves as the bridge between the JavaScript app and the native page system in both directions.
 * createApp must run first: it records the static instance and the callback used for page
 * selection, registers itself with PagesManager as its ContentGetter, loads localization, colors
 * and app data, and then shows the application. Results the page sends back (items, page data) are
 * passed to PagesManager along with their request token. The ContentGetter methods go the other
 * way: each builds a JSON message with createMessage and sends it as OK with keepCallback on a
 * callback that stays open. Header actions, back navigation and share are forwarded to the
 * activity, most of them on the UI thread.
 */
package com.zalnovio.app.cplugins;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.fragments.HeaderFragment;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.layout.LayoutParser;
import com.google.gson.Gson;

import java.util.HashMap;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManager  extends CordovaPlugin implements PagesManager.ContentGetter{

	public static final String TAG = AppManager.class.getName();
	
	private static final String ACTION_CREATE_APP = "createApp";
	private static final String ACTION_GET_ITEMS_RESULT = "getItemsResult";
	private static final String ACTION_SET_LOCALOZATION_DATA = "setLocalizationData";
	private static final String ACTION_ADD_REFRESH_BUTTON = "addRefreshButton";
	private static final String ACTION_REMOVE_REFRESH_BUTTON = "removeRefreshButton";
	private static final String ACTION_BACK_BUTTON_CLICKED = "backButtonClicked";
	private static final String ACTION_GET_PAGE_RESULT = "getPageResult";
	private static final String ACTION_SHARE = "share";

	private static final String KEY_DATA = "data";
	private static final String KEY_REULT_TYPE = "resultType";
	public static final String KEY_ACTION_TYPE = "actionType";
		
	/**
	 * Codes written under actionType in outgoing messages; only PAGE_ACTIONS_SELECT_PAGE also adds
	 * pageId and tabIndex.
	 */
	public static final int PAGE_ACTIONS_SELECT_PAGE = 0;
	public static final int PAGE_ACTIONS_REFRESH_PAGE = 11;
	public static final int PAGE_ACTIONS_GET_NEXT_ITEMS = 13;
	public static final int PAGE_ACTIONS_GET_SUB_DATA = 14;
	public static final int PAGE_ACTIONS_OPEN_NEW_PAGE = 15;

	public static final int RESULT_TYPE_SUCCESS = 1;

	private static final String KEY_REQUEST_TOKEN = "requestId";
	private static final String KEY_TAB_INDEX = "tabIndex";
	private static final String KEY_PAGE_ID = "pageId";
	private static final String KEY_LINK = "link";
	
	/**
	 * Assigned only when createApp runs, so getInstance returns null before that.
	 */
	private static AppManager s_instance;
	
	/**
	 * Kept open by NO_RESULT with keepCallback, because selectPage sends every page selection on
	 * this callback, not on a per-request one.
	 */
	private CallbackContext mCreateAppCallbackCtx;
	
	public static AppManager getInstance() {
		return s_instance;
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		// Starts true, so only an unknown action returns false; an exception sends an error and
		// still returns true.
		boolean result = true;
		
		try {
			
			if (action.equals(ACTION_CREATE_APP)){
				s_instance = this;
				mCreateAppCallbackCtx = callbackContext;
				createApp(args.getJSONObject(0), callbackContext);
				// Sending NO_RESULT with keepCallback keeps this callback open for the messages
				// that selectPage sends later; the same is done for the result and refresh actions
				// below.
				result = sendNoResult(callbackContext);
			}else if (action.equals(ACTION_GET_ITEMS_RESULT)){
				getItemsResult(args.getJSONObject(0), callbackContext);
				result = sendNoResult(callbackContext);
			}else if (action.equals(ACTION_GET_PAGE_RESULT)){
				getPageResult(args.getJSONObject(0), callbackContext);
				result = sendNoResult(callbackContext);
			}else if (action.equals(ACTION_SET_LOCALOZATION_DATA)){
				setLocalizationData(args.getJSONObject(0));
				callbackContext.success();
			}else if (action.equals(ACTION_ADD_REFRESH_BUTTON)){
				addRefreshButton(callbackContext);
				result = sendNoResult(callbackContext);
			}else if (action.equals(ACTION_REMOVE_REFRESH_BUTTON)){
				removeRefreshButton();
				callbackContext.success();
			}else if(action.equals(ACTION_BACK_BUTTON_CLICKED)){
				backButtonClicked();
				callbackContext.success();
			}else if(action.equals(ACTION_SHARE)){
				share(callbackContext, args.getJSONObject(0));
				result = true;
			}
			else{
				result = false;
			}
		} catch (Exception e) {			
			Log.e("Conduit", "Exception on " + action + ": " + e.toString());
			Log.e("Conduit", Log.getStackTraceString(e));
			callbackContext.error("Exception");
		}
		
		return result;
	}
	
	private void share(CallbackContext callbackContext, JSONObject shareData){
		// A null intent from parseShareData is reported as an error; otherwise success is sent as
		// soon as startActivity returns.
		final Intent shareIntent = Utils.parseShareData(cordova.getActivity(), shareData);
		
		if (shareIntent != null) {
			cordova.getActivity().startActivity(shareIntent);
			callbackContext.success();
		} else {
			callbackContext.error("Invalid share data");
		}
	}

	private void backButtonClicked() {
		cordova.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				((ConduitFragAct)cordova.getActivity()).backButtonClicked();
			}
		});
	}

	/**
	 * Header changes run on the UI thread because they touch views.
	 */
	private void removeRefreshButton() {
		cordova.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				HeaderFragment header = ((ConduitFragAct)cordova.getActivity()).getHeaderFrag();
				header.removeRefreshButton();
			}
		});
	}

	private void addRefreshButton(final CallbackContext callbackContext) {
		
		// The callback stays open because execute follows this call with NO_RESULT and
		// keepCallback, so the click listener can go on using it after the action returns.
		cordova.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				HeaderFragment header = ((ConduitFragAct)cordova.getActivity()).getHeaderFrag();
				// Each click sends OK with keepCallback, so every click reaches the page.
				header.addRefreshButton(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						PluginResult result = new PluginResult(PluginResult.Status.OK);
						result.setKeepCallback(true);
						callbackContext.sendPluginResult(result);
					}
				});
			}
		});
	}

	private void setLocalizationData(JSONObject localizationDataObj) throws JSONException {
		LocalizationManager.getInstance().setLocalizationData(localizationDataObj);
	}
	
	private void getPageResult(JSONObject dataJSON,
			CallbackContext callbackContext) throws JSONException {
		
		// data and requestId are required, while resultType falls back to 1:
		// {"requestId":3,"data":{}} is passed on as a success with token 3.
		JSONObject pageData = dataJSON.getJSONObject(KEY_DATA);
		int requestToken = dataJSON.getInt(KEY_REQUEST_TOKEN); 
		int resultType = dataJSON.optInt(KEY_REULT_TYPE, RESULT_TYPE_SUCCESS);
		PagesManager.getInstance().getPageResult(requestToken, callbackContext,
				pageData, resultType);
	}
	
	private boolean sendNoResult(CallbackContext callbackContext){
	
		PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
		
		return true;
	}

	private void getItemsResult(JSONObject result,
			CallbackContext callbackContext) throws JSONException {
		
		JSONObject data = null; 
		// resultType is required here, and data is read only when it equals 1, so a failure result
		// such as {"resultType":0,"requestId":4} reaches PagesManager with null data.
		int resultType = result.getInt(KEY_REULT_TYPE); 
		if (resultType == RESULT_TYPE_SUCCESS) {
			data = result.getJSONObject(KEY_DATA);
		}
		
		int requestToken = result.getInt(KEY_REQUEST_TOKEN); 		
		PagesManager.getInstance().getItemsResult(requestToken, callbackContext, data, resultType);
	}

	private void createApp(JSONObject data, final CallbackContext callbackContext) throws JSONException {
		
		mCreateAppCallbackCtx = callbackContext;
		// From here on PagesManager calls the ContentGetter methods below, so it needs
		// mCreateAppCallbackCtx to be set first.
		PagesManager.getInstance().setContentGetter(this);
		
		Gson gson = new Gson();
		
		LocalizationManager.getInstance().setLocalizationData(data.getJSONObject("localization"));
		
		JSONObject appLayout = data.getJSONObject("appLayout");
		
		// The colors are read before the key is removed; the parsed map becomes the color appliers
		// used by LayoutApplier.
		JSONObject colorsObject = appLayout.getJSONObject("colors");
		
		// appLayout sits inside data, so these removals also drop colors and layout from the JSON
		// that Gson receives.
		appLayout.remove("colors");
		appLayout.remove("layout");
		
		HashMap<String, HashMap<String, LayoutApplier.ColorApplier>> colorAppliersMap = LayoutParser.getInstance().parse(colorsObject);
		LayoutApplier.getInstance().setColorAppliersMap(colorAppliersMap);
		
		// pages is taken out of data before the Gson pass and handed to AppData as a raw
		// JSONArray.
		JSONArray pages = data.getJSONArray("pages");
		
		data.remove("pages");
		
		gson.fromJson(data.toString(), AppData.class);
		
		AppData.getInstance().setPages(pages);
		
		cordova.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				// If the activity is already finishing, the application is not shown.
				if (!cordova.getActivity().isFinishing()){
					((ConduitFragAct)cordova.getActivity()).showApplication();
				}
				
			}
		});
		
	}

	@Override
	public void selectPage(int messageType, String pageId, int tabIndex, int requestToken) {
		
		JSONObject message = createMessage(messageType, pageId, tabIndex, requestToken, null, null);
		PluginResult result = new PluginResult(PluginResult.Status.OK, message);
		result.setKeepCallback(true);
		
		mCreateAppCallbackCtx.sendPluginResult(result);
		
	}

	private JSONObject createMessage(int messageType, String pageId,
			int tabIndex, int requestToken, String link, String pageTag) {
		
		// actionType and requestId are always set. A null link or pageTag leaves out its nested
		// object, and putOpt skips a null pageId. If an exception is thrown, it is logged and the
		// message built so far is returned.
		JSONObject message = new JSONObject();
		
		try {
			message.putOpt(KEY_ACTION_TYPE, messageType);
			message.putOpt(KEY_REQUEST_TOKEN, requestToken);
			
			if (messageType == PAGE_ACTIONS_SELECT_PAGE){
				message.putOpt(KEY_PAGE_ID, pageId);
				message.putOpt(KEY_TAB_INDEX, tabIndex);
			}
			
			if (link != null){
				JSONObject newPageData = new JSONObject();
				newPageData.putOpt(KEY_LINK, link);
				message.putOpt("newPageData", newPageData);
			}
			
			if(pageTag != null){
				JSONObject subListData = new JSONObject();
				subListData.putOpt("postId", pageTag);
				message.putOpt("subListData", subListData);
			}
			
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		
		return message;
	}

	@Override
	public void refreshPageTab(int requestToken, CallbackContext callback) {

		// The tabIndex of -1 is ignored because only a select-page message writes it, and a null
		// callback means nothing is sent.
		JSONObject message =  createMessage(PAGE_ACTIONS_REFRESH_PAGE, null, -1,
				requestToken, null, null);
		PluginResult result = new PluginResult(PluginResult.Status.OK, message);
		result.setKeepCallback(true);

		if (callback != null){
			callback.sendPluginResult(result);
		}
	}

	@Override
	public void getNextItems(int requestToken, CallbackContext callbackContext) {
		// A token of 5 gives {"actionType":13,"requestId":5}.
		JSONObject message = createMessage(PAGE_ACTIONS_GET_NEXT_ITEMS, null, -1, requestToken, null, null);
		PluginResult result = new PluginResult(PluginResult.Status.OK, message);
		result.setKeepCallback(true);
		
		callbackContext.sendPluginResult(result);
	}

	@Override
	public void openNewPage(int requestToken, CallbackContext callbackContext,
			String LinkData) {
		
		// The link is nested as {"newPageData":{"link":...}} next to actionType 15 and the token.
		JSONObject message = createMessage(AppManager.PAGE_ACTIONS_OPEN_NEW_PAGE, null, -1, requestToken, LinkData, null);
		PluginResult result = new PluginResult(PluginResult.Status.OK, message);
		result.setKeepCallback(true);
		
		callbackContext.sendPluginResult(result);
	}

	@Override
	public void getPageSubData(int requestToken, CallbackContext callbackContext, String tag) {
		// The tag is sent as subListData.postId beside actionType 14.
		JSONObject message = createMessage(AppManager.PAGE_ACTIONS_GET_SUB_DATA, null, -1, requestToken, null, tag);
		PluginResult result = new PluginResult(PluginResult.Status.OK, message);
		result.setKeepCallback(true);
		
		callbackContext.sendPluginResult(result);
	}

}
