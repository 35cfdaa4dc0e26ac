/*
 * Shows one Facebook post with its comments: a header built from the tapped post and a list of
 * comment rows below it, with like, unlike and comment actions. getPageData finds the post from
 * the fragment arguments and returns the controller's comment list; onViewCreated then builds the
 * header and the adapter from them. Actions go through FacebookRequest with a RequestEntry as
 * state. onComplete uses that state to find the changed entry, update it and redraw the rows or
 * the header on the UI thread.
 */
package com.zalnovio.app.pages.facebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.BaseListData;
import com.zalnovio.app.fragments.PageListFragment;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.facebook.FacebookPageData.FacebookCommentsEntry;
import com.zalnovio.app.pages.facebook.FacebookPageData.FacebookEntry;
import com.zalnovio.app.pages.facebook.FacebookRequest.RequestEntry;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookDetailsFragment extends PageListFragment implements AsyncFacebookRunner.RequestListener {

    /**
     * The tapped post shown in the header; only getHeaderData sets it, so createHeader and
     * onComplete need getPageData to have run first.
     */
    private FacebookEntry mHeaderEntry;
    /** Holds the header, so it can be built again when the header post changes. */
    private FrameLayout mHeaderFrame;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // With no comments yet, the empty-state view is taken out of the root so it does not show
        // under the post; the cast requires the root to be a ViewGroup.
        if (mPageListData.getItems().size() == 0) {
            ViewGroup root = (ViewGroup) view;
            root.removeView(view.findViewById(android.R.id.empty));
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View headerView = createHeader();
        if (headerView != null) {
            mHeaderFrame = new FrameLayout(getActivity());
            mHeaderFrame.addView(headerView);
            // The header is added as not selectable and before setListAdapter, because older
            // platform versions reject header views added after an adapter is set.
            getListView().addHeaderView(mHeaderFrame, null, false);
        }

        // The cast requires the page data's list to be an ArrayList; ArrayAdapter works on that
        // same list, so later changes to it show once the adapter is notified.
        ArrayList<FacebookEntry> listData = (ArrayList<FacebookEntry>) mPageListData.getItems();
        FacebookCommentPageAdapter adapter = new FacebookCommentPageAdapter(getActivity(), R.id.facebook_page_comments_list_message, listData);
        // The comment adapter is wrapped with a loading-indicator footer, which is requested only
        // while the list data has not reached its end.
        mAdapter = new ListPageAdapter(getActivity(), adapter, R.layout.list_footer_loading_indicator, !mPageListData.isEOF());

        setListAdapter(mAdapter);
    }

    /**
     * Reads the indices that FacebookController.onItemClicked put in the arguments and fetches the
     * same post from that page's controller; a missing key reads as 0.
     */
    private void getHeaderData(Bundle args) {
        int pageIndex = args.getInt(BaseCmsPageController.KEY_PAGE_INDEX);
        int tabIndex = args.getInt(BaseCmsPageController.KEY_TAB_INDEX);
        int itemIndex = args.getInt(BaseCmsPageController.KEY_ITEM_INDEX);
        ConduitFragAct activity = (ConduitFragAct) getActivity();
        BaseCmsPageController controller = (BaseCmsPageController) activity.getController(pageIndex);
        mHeaderEntry = (FacebookEntry) controller.getTabData(tabIndex).getItem(itemIndex);

    }

    private View createHeader() {

        // Each call builds the header from scratch, so onComplete can call it again to show a new
        // like state; mIsRtl selects the right-to-left layout.
        int headerId = mIsRtl ? R.layout.facebook_page_comments_list_header_rtl : 
            R.layout.facebook_page_comments_list_header;

        View headerView = LayoutInflater.from(getActivity()).inflate(headerId, null);
        AQuery aq = new AQuery(getActivity(), headerView);

        Utils.setImage(aq.id(R.id.facebook_list_comments_header_from_picture).getImageView(), mHeaderEntry.getFromPicture(), 4);
        aq.id(R.id.facebook_list_comments_header_message).text(mHeaderEntry.getMessage());
        aq.id(R.id.facebook_list_comments_header_from_name).text(mHeaderEntry.getFromName());
        aq.id(R.id.facebook_list_comments_header_name).text(mHeaderEntry.getName());
        // The post time is divided by 1000 before formatting, so 90000 becomes 90.
        aq.id(R.id.facebook_list_comments_header_likes_time).text(Utils.timeAsText(mHeaderEntry.getTime() / 1000L));
        HashMap<String,String> parameters = new HashMap<String, String>();
        // The locale-formatted count fills the number placeholder of the translated template; for
        // example, 12 comments give number=12.
        parameters.put("number", LocalizationManager.getInstance().formatNumber(mHeaderEntry.getCommentsCount()));
        aq.id(R.id.facebook_list_comments_header_comments_count)
        .text(LocalizationManager.getInstance()
                .getTranslatedString("HtmlTextFacebookPostCommentsCount", parameters));

        // AQuery loads the photo with memory caching off and file caching on; once it loads, a
        // play icon is drawn over it if the post has a video URL.
        aq.id(R.id.facebook_list_comments_header_photo).image(mHeaderEntry.getPicture(), false, true, 0, 0, 
                new BitmapAjaxCallback() {
            @Override
            protected void callback(String url, ImageView iv, Bitmap bm,
                    AjaxStatus status) {
                if(!Utils.isBlankString(mHeaderEntry.getVideoUrl())){
                    bm = Utils.drawPlayOnBitmap(bm, ((BitmapDrawable)getResources().getDrawable(R.drawable.play_video)).getBitmap());
                }
                iv.setImageBitmap(bm);
            }
        }).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With a video URL, a tap opens it in another app. Otherwise the single picture
                // opens in the gallery at position 0, with one-element arrays for the caption, an
                // empty entry, the share title, the email subject and the description.
                if(!Utils.isBlankString(mHeaderEntry.getVideoUrl())){
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mHeaderEntry.getVideoUrl()));
                    startActivity(i);
                } else {
                    ConduitFragAct activity = (ConduitFragAct) getActivity();
                    activity.showGallery(0, 
                            new String[] { mHeaderEntry.getPicture() } , 
                            new String[] { mHeaderEntry.getMessage() },
                            new String[] { "" },
                            new String[] { mHeaderEntry.getShareInfo().getTitle() },
                            new String[] { mHeaderEntry.getShareInfo().getEmailSubject() },
                            new String[] { mHeaderEntry.getShareInfo().getFbDesc() });
                }
            }
        });

        Utils.UI.addShareButton(mHeaderEntry.getShareInfo(), aq, getActivity());

        // Like and comment controls are wired only for posts with an object id, because every
        // request is addressed by it.
        if (mHeaderEntry.getObjectId() != null) {

            final FacebookRequest facebookRequest = FacebookRequest.getInstance();

            if (mHeaderEntry.getIslikeable()) {
                aq.id(R.id.facebook_list_comments_header_like_button_container)
                .clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the like state: a liked post sends an unlike, any other sends a
                        // like. The RequestEntry comes back to onComplete as state and names the
                        // object and the action the reply is for.
                        if (mHeaderEntry.getWasLike()) {
                            RequestEntry paramsEntry = new RequestEntry(
                                    mHeaderEntry.getObjectId(), RequestEntry.TYPE_UNLIKE);
                            facebookRequest.unlikeItem(mHeaderEntry.getObjectId(),
                                    FacebookDetailsFragment.this, paramsEntry, getActivity());
                        } else {
                            RequestEntry paramsEntry = new RequestEntry(
                                    mHeaderEntry.getObjectId(), RequestEntry.TYPE_LIKE);
                            facebookRequest.likeItem(mHeaderEntry.getObjectId(),
                                    FacebookDetailsFragment.this, paramsEntry, getActivity());
                        }
                    }
                });
            } else {
                aq.id(R.id.facebook_list_comments_header_like_button_container).gone();
            }

            AQuery commentContainer = aq.id(R.id.facebook_list_comments_header_comment_button_container);
                if (mHeaderEntry.getIscommentable()) {
                commentContainer.id(R.id.facebook_list_comments_header_comment_button_text).text(LocalizationManager
                        .getInstance().getTranslatedString("HtmlTextFacebookAddCommentButton", null));
                commentContainer.clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The comment dialog sends TYPE_COMMENT, which onComplete maps to
                        // updateComment on the matching entry.
                        RequestEntry paramsEntry = new RequestEntry(mHeaderEntry.getObjectId(), RequestEntry.TYPE_COMMENT);
                        facebookRequest.showDialog(mHeaderEntry.getObjectId(),
                                FacebookDetailsFragment.this, paramsEntry, getActivity());
                    }
                });
            } else {
                commentContainer.gone();
            }
        }

        String likeTextKey;
        int likeIconRes;
        // The label and icon follow the current like state, so after a successful like the rebuilt
        // header offers unlike.
        if (mHeaderEntry.getWasLike()) {
            likeIconRes = R.drawable.unlike_icon; 
            likeTextKey = "HtmlTextFacebookUnikeComment";
        } else {
            likeIconRes = R.drawable.like_icon ;
            likeTextKey = "HtmlTextFacebookLikeComment";
        }
        aq.id(R.id.facebook_list_comments_header_like_button_text)
        .text(LocalizationManager.getInstance().getTranslatedString(likeTextKey, null));
        aq.id(R.id.facebook_list_comments_header_like_button_icon).image(likeIconRes);

        HashMap<String, String> numberParameter = new HashMap<String, String>();
        numberParameter.put("number", LocalizationManager.getInstance().formatNumber(mHeaderEntry.getLikeCount()));
        // A liked post uses the template that counts the user in; the number itself is
        // getLikeCount as stored.
        if (mHeaderEntry.getWasLike()) {
            likeTextKey = "HtmlTextFacebookPostLikesCountIncludeYou";
        } else {
            likeTextKey = "HtmlTextFacebookPostLikesCount";
        }
        aq.id(R.id.facebook_page_comments_list_header_like_count)
        .text(LocalizationManager.getInstance().getTranslatedString(likeTextKey, numberParameter));

        // Colors are applied last so they reach every view set above.
        LayoutApplier.getInstance().applyColors(headerView);
        return headerView;
    }

    @Override
    protected BaseListData getPageData() {

        Bundle args = getArguments();

        // Besides returning the list, this fills mHeaderEntry, which the header and onComplete
        // depend on.
        getHeaderData(args);

        int tabIndex = args.getInt(BaseCmsPageController.KEY_TAB_INDEX);
        FacebookController controller = (FacebookController)((ConduitFragAct)getActivity()).getController(mPageIndex);

        CallbackContext context = controller.getTabData(tabIndex).getCallbackContext();
        // Returns the comment list that FacebookController.onItemClicked created for this post.
        return controller.getCommentPageData(context, mHeaderEntry.getObjectId());
    }

    @Override
    public void onComplete(String responseStr, Object state) {
        // The state is the RequestEntry that this fragment passes with each like, unlike or
        // comment request.
        final RequestEntry action = (RequestEntry) state;

        boolean postResultOK = false;

        try {
            JSONObject json = new JSONObject(responseStr);
            // A JSON reply with an id (or "true") counts as success; a plain "true" reply is not
            // JSON and is caught by the check below.
            if (json.optString("id", null) != null || json.optString("true", null) != null) {
                postResultOK = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (postResultOK || (responseStr != null && responseStr.equals("true"))) {
            FacebookCommentsEntry changedEntry = null;
            // The header post is checked first; otherwise the adapter is scanned for the comment
            // with the same object id. If none matches, nothing is updated and no toast is shown.
            if (mHeaderEntry.getObjectId().equals(action.getObjectId())) {
                changedEntry = mHeaderEntry;
            } else {
                for (int i = 0; i < mAdapter.getCount(); i++) {
                        FacebookCommentsEntry entry = (FacebookCommentsEntry) mAdapter.getItem(i);
                        if (action.getObjectId().equals(entry.getObjectId())) {
                            changedEntry = entry;
                            break;
                        }
                    
                }
            }
            
            if (changedEntry != null) {
                switch(action.getRequestType()) {
                case RequestEntry.TYPE_LIKE:
                    changedEntry.setWasLike(true);
                    break;
                case RequestEntry.TYPE_COMMENT:
                    changedEntry.updateComment();
                    break;
                case RequestEntry.TYPE_UNLIKE:
                    changedEntry.setWasLike(false);
                    break;
                default:
                    // Unknown request types end here, with no refresh and no toast.
                    return;
                }

                // The reply may come on a background thread, so the list refresh and toast are
                // sent to the UI thread; once the user has left the page there is nothing to show.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                        // Rows refresh through the adapter, but the header is inflated once, so it
                        // is rebuilt inside its frame when the header post was the one changed.
                        if (action.getObjectId().equals(mHeaderEntry.getObjectId())) {
                            mHeaderFrame.removeAllViews();
                            mHeaderFrame.addView(createHeader());
                        }
                        // The toast text is looked up by request type, so each type handled above
                        // must be a valid index into POST_ACTIONS_TEXT.
                        FacebookRequest.getInstance()
                        .showResultToast(getActivity(),
                                RequestEntry.POST_ACTIONS_TEXT[action.getRequestType()] + " posted");
                    }

                });
            }
        } else {
            // Replies that fail both checks, such as a JSON object without an id, end in this
            // toast and change no entry.
            FacebookRequest.getInstance().showResultToast(getActivity(), "unable to post");
        }

    }

    @Override
    public void onIOException(IOException e, Object state) {
        FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");
    }

    @Override
    public void onFileNotFoundException(FileNotFoundException e, Object state) {
        FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");

    }

    @Override
    public void onMalformedURLException(MalformedURLException e, Object state) {
        FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");

    }

    @Override
    public void onFacebookError(FacebookError e, Object state) {
        FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");

    }

    @Override
    protected void createLayoutsMap() {
        // A single row layout is registered under key 1 and used as the default.
        mDefaultLayout = 1;
        mLayouts.put(1, R.layout.facebook_page_comments_list_item);
    }

    /**
     * Builds the comment rows straight from the page data's list and gives each row its own like
     * toggle.
     */
    private class FacebookCommentPageAdapter extends ArrayAdapter<FacebookEntry> {

        public FacebookCommentPageAdapter(Context context, int textViewResourceId,
                List<FacebookEntry> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            final FacebookCommentsEntry facebookCommentsEntry = getItem(position);

            final FacebookViewHolder viewHolder;

            // New rows are inflated in the layout for the current text direction and get a holder
            // and colors. Recycled rows reuse their holder, so colors are applied once per row
            // view.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                view = inflater.inflate(mIsRtl ?
                        R.layout.facebook_page_comments_list_item_rtl :
                            R.layout.facebook_page_comments_list_item, parent, false);

                viewHolder = new FacebookViewHolder();
                viewHolder.fromPicture = (ImageView) view.findViewById(R.id.facebook_page_comments_list_from_picture);
                viewHolder.fromName = (TextView) view.findViewById(R.id.facebook_page_comments_list_from_name);
                viewHolder.message = (TextView) view.findViewById(R.id.facebook_page_comments_list_message);
                viewHolder.time = (TextView) view.findViewById(R.id.facebook_page_comments_list_time);
                viewHolder.likeText = (TextView) view.findViewById(R.id.facebook_page_comments_list_like_text);

                // The holder is stored under a keyed tag, which must use an app resource id as its
                // key.
                view.setTag(R.id.facebook_list_header_root, viewHolder);

                LayoutApplier.getInstance().applyColors(view);
            } else {
                view = convertView;
                viewHolder = (FacebookViewHolder) view.getTag(R.id.facebook_list_header_root);
            }

            Utils.setImage(viewHolder.fromPicture, facebookCommentsEntry.getFromPicture(), 4);
            Utils.setText(viewHolder.fromName, facebookCommentsEntry.getFromName());
            Utils.setText(viewHolder.message, facebookCommentsEntry.getMessage());
            Utils.setText(viewHolder.time, Utils.timeAsText(facebookCommentsEntry.getTime() / 1000L));
            // Rows whose comment has no object id get no like listener, and a recycled row drops
            // the one of the comment it showed before.
            viewHolder.likeText.setOnClickListener(null);
            if (facebookCommentsEntry.getObjectId() != null) {
                viewHolder.likeText.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        FacebookRequest facebookRequest = FacebookRequest.getInstance();
                        if (facebookCommentsEntry.getWasLike()) {
                            RequestEntry paramsEntry = new RequestEntry(
                                    facebookCommentsEntry.getObjectId(), RequestEntry.TYPE_UNLIKE);
                            facebookRequest.unlikeItem(facebookCommentsEntry.getObjectId(),
                                    FacebookDetailsFragment.this, paramsEntry, getActivity());
                        } else {
                            RequestEntry paramsEntry = new RequestEntry(
                                    facebookCommentsEntry.getObjectId(), RequestEntry.TYPE_LIKE);
                            facebookRequest.likeItem(facebookCommentsEntry.getObjectId(),
                                    FacebookDetailsFragment.this, paramsEntry, getActivity());
                        }
                    }
                });
            }

            // The like text names the action a tap would send, which is the opposite of the
            // current state.
            if (facebookCommentsEntry.getWasLike()) {
                Utils.setText(viewHolder.likeText, LocalizationManager.getInstance()
                        .getTranslatedString("HtmlTextFacebookUnikeComment", null));
            } else {
                Utils.setText(viewHolder.likeText, LocalizationManager.getInstance()
                        .getTranslatedString("HtmlTextFacebookLikeComment", null));

            }

            return view;
        }

    }

    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    private static class FacebookViewHolder {
        ImageView fromPicture;
        TextView fromName;
        TextView message;
        TextView time;
        TextView likeText;
    }

}
