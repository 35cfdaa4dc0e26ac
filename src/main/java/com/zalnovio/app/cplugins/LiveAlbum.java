/*
 * Shows a full-screen dialog that lets the user post an image. It loads the bitmap at the given
 * URI into a LiveAlbumPicker with optional filters and a watermark, plus a message field. Pressing
 * send compresses the picker's selected bitmap as JPEG into a numbered file in a temp directory
 * and returns the file path and message text; pressing cancel reports an error. Either button
 * dismisses the dialog, so each request gets one callback from it. The request is parsed on the
 * calling thread, while the views are built on the UI thread.
 */
package com.zalnovio.app.cplugins;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalnovio.app.R;
import com.zalnovio.app.views.LiveAlbumPicker;
import com.zalnovio.app.views.LiveAlbumPicker.FilterData;
import com.zalnovio.app.views.LiveAlbumPicker.ImageWaterMark;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveAlbum extends CordovaPlugin {
	
	private static final String UPLOAD_IMAGE_DIALOG = "uploadImageDialog";
	/**
	 * Number of the last capture file; each new file replaces the previous one, so only the latest
	 * stays on disk.
	 */
	private int mCapturedImageIndex = 0;
	
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = false;
        if(action.equals(UPLOAD_IMAGE_DIALOG)){
        	uploadImageDialog(callbackContext,args.getJSONObject(0));
        	result = true;
        }
        return result;
    }
    
    private void uploadImageDialog(final CallbackContext callbackContext,final JSONObject args) throws JSONException{
    	// These reads run before the work is posted to the UI thread, so a missing extraOptions
    	// object or imageURI throws out of execute synchronously; the optional strings fall back
    	// to empty.
    	final JSONObject extraOptions = args.getJSONObject("extraOptions");
    	final String inputPlaceholder = extraOptions.optString("inputPlaceholder");
    	final String imageUriStr = args.getString("imageURI");
    	final ImageWaterMark waterMark = LiveAlbumPicker.parseWaterMark(extraOptions.optJSONObject("watermark")); 
    	cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	ArrayList<FilterData> filters = null;
		    	JSONArray filtersJsonArray = extraOptions.optJSONArray("filters");
		    	// Without a filters array the picker receives null rather than an empty list.
		    	if(filtersJsonArray != null){
		    		filters = new ArrayList<FilterData>();
			    	for(int i = 0 ; i < filtersJsonArray.length(); i++){
			    		FilterData filter = LiveAlbumPicker.parseFilter(filtersJsonArray.optJSONObject(i));
			    		filters.add(filter);
			    	}
		    	}
		    	String okTitle = extraOptions.optString("okTitle");
		    	String cancelTitle = extraOptions.optString("cancelTitle");
		    	View layoutView = cordova.getActivity().getLayoutInflater().inflate(R.layout.live_album_post_picture, null);
		    	final LiveAlbumPicker liveAlbumPicker = (LiveAlbumPicker) layoutView.findViewById(R.id.live_album_picker);
		    	Bitmap bitmap = null;
		    	// A failed load leaves bitmap null, and it is handed to the picker as is.
		    	try {
					bitmap = MediaStore.Images.Media.getBitmap(cordova.getActivity().getContentResolver(), Uri.parse(imageUriStr));
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
		    	liveAlbumPicker.setLiveAlbumImage(bitmap,filters,waterMark);

		    	final EditText postMessage = (EditText) liveAlbumPicker.findViewById(R.id.live_album_message);
				postMessage.setHint(inputPlaceholder);
		    	final Dialog dialog = new Dialog(liveAlbumPicker.getContext(), android.R.style.Theme_Black_NoTitleBar);
		    	Button sendImageButton = (Button) liveAlbumPicker.findViewById(R.id.live_album_send_image);
		    	sendImageButton.setText(okTitle);
		    	sendImageButton.setOnClickListener(new View.OnClickListener() {
		    		@Override
		    		public void onClick(View v) {
		    			try {
		    				Bitmap selected = liveAlbumPicker.getselectedBitmap(); 
		    				File file = createCaptureFile();
		    				OutputStream os = new FileOutputStream(file);
		    				// "quality" is read only on send; a missing value throws and is
		    				// reported through the error callback, with the file closed.
		    				try {
		    					selected.compress(CompressFormat.JPEG, args.getInt("quality"), os);
		    				} finally {
		    					os.close();
		    				}
		    				JSONObject result = new JSONObject();
		    				result.put("imageURI", file.getPath());
		    				result.put("textMessage", postMessage.getText().toString());
		    				callbackContext.success(result);
		    				dialog.dismiss();
		    			} catch (Exception e) {
		    				callbackContext.error("");
		    				dialog.dismiss();
		    			}
		    		}
		    	});
		    	Button cancelButton = (Button) liveAlbumPicker.findViewById(R.id.live_album_send_cancel);
		    	cancelButton.setText(cancelTitle);
		    	// Cancel reports the same empty error message that a failed send uses, so the
		    	// caller cannot tell the two apart from the message.
		    	cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callbackContext.error("");
						liveAlbumPicker.cancelCurrnetFilterApplier();
						dialog.dismiss();
					}
				});
				dialog.setContentView(layoutView);
		    	dialog.show();
		    	
			}
		});
    }

	private File createCaptureFile() {
		// Example: the first call finds index 0, deletes nothing and returns Pic1.png; the next
		// call deletes Pic1.png if present and returns Pic2.png.
		if(mCapturedImageIndex > 0){
			File oldFile = new File(getTempDirectoryPath(), "Pic" + mCapturedImageIndex + ".png");
			if(oldFile.exists()){
				oldFile.delete();
			}
		}
		mCapturedImageIndex++;
		return new File(getTempDirectoryPath(), "Pic" + mCapturedImageIndex + ".png");
	}

	protected String getTempDirectoryPath() {
		File cache = null;
		// With external storage mounted, the app's external cache folder is used; otherwise the
		// internal cache directory is used. mkdirs creates the folder when it is missing.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cache = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + cordova.getActivity().getPackageName() + "/cache/");
		} else {
			cache = cordova.getActivity().getCacheDir();
		}
		if (!cache.exists()) {
			cache.mkdirs();
		}
		return cache.getAbsolutePath();
	}

    
}
