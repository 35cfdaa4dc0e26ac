package com.zalnovio.app.pages.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.cplugins.ConnectPlugin;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

/**
 * 
 * This class perform Facebook api calls - sending comments to a news feed
 * item and likes to a news feed item.
 * 
 * 1.likeItem - Perform an api call to mark that user liked an item
 * 
 * 2.commentItem - Perform an api call to add a comment to an item 
 * 
 * 3.unlikeItem - Perform an api call to remove the user's like from an item
 * 
 * 4.onAuthrizationDone - called when authorization is completed.
 *
 */
public class FacebookRequest {
    /**
     * Lazily created by getInstance without synchronization, so the first call is expected on one
     * thread; the Facebook object is captured once at that point.
     */
    private static FacebookRequest sInstance;
    /**
     * Premissions that are requeted by the application.
     */
    private static final String[] FACEBOOK_PREMISSIONS = {"publish_actions"};

    private Facebook mFacebook; 

    /**
     * Snapshot of an api call that could not run because the session was not valid, kept so it can
     * be replayed once authorization completes.
     */
    public class PendingRequest {
        String pendingGraphPath;
        Bundle pendingParams;
        String pendingHttpMethod;
        RequestListener pendingRequestListener;
        String pendingObjectId;
        Object pendingState;

        PendingRequest(String graphPath, Bundle params, String httpMethod,
                RequestListener requestListener, String objectId, Object state) {

            pendingGraphPath = graphPath;
            pendingParams = params;
            pendingHttpMethod = httpMethod;
            pendingRequestListener = requestListener;
            pendingObjectId = objectId;
            pendingState = state;
        }
    }

    /**
     * Receives the result of the authorize dialog; only a successful completion replays the
     * pending request, while errors and cancel drop it silently and the caller's listener is never
     * told.
     */
    class AuthorizeListener implements DialogListener {
        final FacebookRequest facebookRequest;
        final PendingRequest mPendingRequest;
        final Activity mActivity;

        public AuthorizeListener(FacebookRequest facebookRequest, PendingRequest pendingRequest, Activity activity) {
            this.facebookRequest = facebookRequest;
            mPendingRequest = pendingRequest;
            mActivity = activity;
        }

        /**
         * The token and its expiry are saved to default shared preferences under "access_token"
         * and "access_expires" before the request is replayed, so a later session can restore
         * them.
         */
        public void onComplete(Bundle values) {
            String token = facebookRequest.mFacebook.getAccessToken();
            long token_expires = facebookRequest.mFacebook.getAccessExpires();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity); 
            prefs.edit().putLong("access_expires", token_expires).commit();
            prefs.edit().putString("access_token", token).commit();

            // Replaying goes back through makeAsyncRequest, so if the session is still not valid
            // the authorize dialog is shown again.
            makeAsyncRequest(mPendingRequest.pendingGraphPath, mPendingRequest.pendingParams, mPendingRequest.pendingHttpMethod,
                    mPendingRequest.pendingRequestListener, mPendingRequest.pendingObjectId, mPendingRequest.pendingState, mActivity);
        }

        @Override
        public void onFacebookError(FacebookError e) {
        }

        @Override
        public void onError(DialogError e) {
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Object that can be used to store all fields needed to make facebook api call.
     */
    public static class RequestEntry {
        /**
         * These values index POST_ACTIONS_TEXT, so the order like, comment, unlike must stay in
         * step with the array.
         */
        public static final int TYPE_LIKE = 0;
        public static final int TYPE_COMMENT = 1;
        public static final int TYPE_UNLIKE = 2;

        public static String[] POST_ACTIONS_TEXT = {
            "like", "comment", "unlike"
        };

        private final String mObjectId;
        private final int mRequestType;
        /**
         * Set only for comment entries, after the user confirms the comment dialog; null
         * otherwise.
         */
        private String mComment;

        public RequestEntry(String objectId, int requestType) {
            mObjectId = objectId;
            mRequestType = requestType;
        }

        public String getObjectId() {
            return mObjectId;
        }

        public int getRequestType() {
            return mRequestType;
        }

        public String getComment() {
            return mComment;
        }

        public void setComment(String mComment) {
            this.mComment = mComment;
        }
    }

    /**
     * Used to get the instance of FacebookRequest
     * @return returns instance of FacebookRequest
     */
    public static FacebookRequest getInstance() {
        if (sInstance == null) {
            sInstance = new FacebookRequest();
        }

        return sInstance;
    }

    /**
     * Default constructor, private
     */
    private FacebookRequest() {
        // get facebook plugin Facebook object reference
        mFacebook = ConnectPlugin.getInstance().getFacebookObject();
    }

    /**
     * Called when the user clicks on the like button in order to perform a like action on a post.
     * @param postId The post id in the Facebook service
     * @param requestListener Object that listens to Facebook request event
     * @param state Object state that is sent by request listener
     */
    public void likeItem(String postId, final RequestListener requestListener,
            final Object state, Activity activity) {
        Bundle parameters = new Bundle();

        // An empty bundle with "post" on the likes edge adds a like; unlikeItem uses the same path
        // with "delete".
        makeAsyncRequest("/" + postId + "/likes", parameters, "post", requestListener, postId, state, activity);
    }

    /**
     * Called when the user clicks on the comment button in order to perform a comment action made by the user.
     * @param postId The post id in the Facebook service
     * @param requestListener Object that listens to Facebook request event
     * @param state Object state that is sent by request listener
     * @param comment that the user submited
     */
    public void commentItem(String postId, final RequestListener requestListener, 
            final Object state, final String comment, Activity activity) {
        Bundle parameters = new Bundle();
        parameters.putString("message", comment);

        makeAsyncRequest("/" + postId + "/comments", parameters, "post", requestListener, postId, state, activity);
    }

    /**
     * Called when the user clicks on the unlike button in order to perform an unlike action on a post.
     * @param postId The post id in the Facebook service
     * @param requestListener Object that listens to Facebook request event
     * @param state Object state that is sent by request listener
     */
    public void unlikeItem(String postId, final RequestListener requestListener,
            final Object state, Activity activity) {
        Bundle parameters = new Bundle();

        makeAsyncRequest("/" + postId + "/likes", parameters, "delete", requestListener, postId, state, activity);
    }

    /**
     * Forwards the result of the Facebook OAuth dialog to the Facebook object.
     */
    public void onAuthrizationDone(int requestCode, int resultCode, Intent data) {
        // Must be called from the hosting activity's onActivityResult, otherwise the authorize
        // dialog started by makeAsyncRequest never reports back.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }
    
    /**
     * Performs Facebook api call
     * @param graphPath graphpath for performing api call
     * @param parameters parameters to be sent to Facebook api
     * @param requestType http method of the request - post, delete etc...
     * @param requestListener listener to request callbacks
     * @param postId the Facebook ID of the post that the user wants to perform action on
     * @param state state of the object that perfoms the request
     * @param activity The activity calling this request
     */
    private void makeAsyncRequest(String graphPath, Bundle parameters, final String requestType,
            final RequestListener requestListener, final String postId, final Object state, 
            Activity activity) {
        // With no Facebook object the listener gets onFacebookError with a null error, so
        // listeners must handle a null argument.
        if (mFacebook != null) {
            // If user is authorized
            if (mFacebook.isSessionValid()) {
                AsyncFacebookRunner asyncFacebookRunner = new AsyncFacebookRunner(mFacebook);
                asyncFacebookRunner.request(graphPath, parameters, requestType, requestListener, state);
            } else {
                // postId is stored in the pending request but not used when the request is
                // replayed.
                final PendingRequest pendingRequest = new PendingRequest(graphPath, parameters, requestType, requestListener, postId, state);
                final Activity mActivity = activity;
                Runnable runnable= new Runnable() {
                    @Override
                    public void run() {
                        mFacebook.authorize(mActivity, FACEBOOK_PREMISSIONS, new AuthorizeListener(FacebookRequest.this, pendingRequest, mActivity));
                    }
                };
                // The authorize dialog needs the UI thread, while makeAsyncRequest may be called
                // from a request callback on a background thread.
                activity.runOnUiThread(runnable);
            }
        } else {
            requestListener.onFacebookError(null, state);
        }
    }

    /**
     * Builds and shows a dialog with a text box and 2 options- Ok , Cancel.
     * @param postId post that the comment dialog is being opened for
     * @param requestListener listens to Facebook requests events
     * @param state the state of the request
     */
    public void showDialog(final String postId, final RequestListener requestListener, final Object state, final Activity activity) {  
        final EditText postMessage = new EditText(activity);  
        postMessage.setMinLines(3);
        postMessage.setGravity(Gravity.TOP);
        postMessage.setHint(LocalizationManager.getInstance().getTranslatedString("HtmlTextCommentDialogPlaceholder", null));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(postMessage);
        builder.setPositiveButton(LocalizationManager.getInstance().getTranslatedString("HtmlTextCommentDialogButtonOk", null), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {  
                String content = postMessage.getText().toString();
                ((RequestEntry)state).setComment(content);
                // An empty comment is not filtered out and is sent as is.
                FacebookRequest.getInstance().commentItem(postId, requestListener, state, postMessage.getText().toString(),
                        activity);

                dialog.dismiss();  
            }  
        });
        builder.setNegativeButton(LocalizationManager.getInstance().getTranslatedString("HtmlTextCommentDialogButtonCancel", null), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Displays a message to the user
     * @param activity the acitivity displaying the message
     * @param toastMessage the message to be displayed
     */
    public void showResultToast(final FragmentActivity activity, final String toastMessage) {
        // Request listeners call this on the runner's background thread, where a toast can't be
        // made, so it is shown on the UI thread. A listener whose page
        // the user has left has no activity, and shows nothing.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
