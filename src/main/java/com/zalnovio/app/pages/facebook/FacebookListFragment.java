/*
 * Shows one tab of a Facebook page feed as a refreshable list. The list has a header row with the
 * page picture, title, category and like count, and then one row per post drawn by
 * FacebookPageAdapter. That adapter is wrapped in a ListPageAdapter that adds a loading footer
 * while more data remains. onCreate reads the page's layout style before onCreateView builds the
 * header and adapter. Tapping a post's like or comment text sends a request through
 * FacebookRequest with this fragment as listener; onComplete then finds the entry by object id,
 * updates its like state or comment count, and refreshes the list on the UI thread.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.fragments.PageListFragment;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.facebook.FacebookPageData.FacebookEntry;
import com.zalnovio.app.pages.facebook.FacebookPageData.FacebookHeaderEntry;
import com.zalnovio.app.pages.facebook.FacebookRequest.RequestEntry;
import com.zalnovio.app.views.PageTabs;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookListFragment extends PageListFragment implements AsyncFacebookRunner.RequestListener
{
  /**
   * Compared with mPageLayout, which comes from the page data; LAYOUT_BUBBLE is also the default
   * set in createLayoutsMap.
   */
  private static final int LAYOUT_BUBBLE =0;
  private static final int LAYOUT_CLASSIC =1;
	
	/**
	 * Bound to the header view in onCreateView and read by setFacebookHeader; it is null until the
	 * view has been created.
	 */
	private AQuery mHeaderAq;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mPageIndex picks this page's controller from the host activity; the casts assume a
		// ConduitFragAct host and FacebookPageData page data.
		BaseCmsPageController controller = (BaseCmsPageController)((ConduitFragAct)getActivity()).getController(mPageIndex);
		FacebookPageData pageData = (FacebookPageData)(controller.getPageData());
		// Read later in getView to choose bubble or classic styling for each new row.
		mPageLayout = pageData.getPageLayout();
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		PageTabs.addPageTabs(view.findViewById(R.id.page_tabs_view_stub), mPageIndex, getActivity(), mTabIndex);
		
    int layoutId;

		// Right-to-left apps get the mirrored header layout.
		if(AppData.getInstance().getAppLayout().getMeta().isRtl())
    {
      layoutId = R.layout.facebook_list_header_rtl;
    }
    else
    {
      layoutId = R.layout.facebook_list_header;
    }
    
		LayoutInflater lf = LayoutInflater.from(getActivity());
		
		View headerView = lf.inflate(layoutId, null);
		mHeaderAq= new AQuery(getActivity(), headerView);
	
		LayoutApplier.getInstance().applyColors(headerView);
		
		// The header is added as a non-selectable row before setListAdapter, since ListView on
		// older platform versions accepts header views only before an adapter is set.
		mList.getRefreshableView().addHeaderView(headerView, null, false);
		
		setFacebookHeader();	
    
    // The cast assumes the items are FacebookEntry objects; ArrayAdapter keeps this list object
    // itself, so items later added to it show after a data-set change.
    ArrayList<FacebookPageData.FacebookEntry> listData = (ArrayList<FacebookPageData.FacebookEntry>)(mPageListData.getItems());

    // The text view id only satisfies the ArrayAdapter constructor; getView below inflates and
    // binds its own rows.
    FacebookPageAdapter facebookPageAdapter = new FacebookPageAdapter(getActivity(), R.id.facebook_list_item_from_name, listData);
    // The last argument keeps the loading footer shown while the list has not reached the end of
    // its data.
    mAdapter = new ListPageAdapter(getActivity(), facebookPageAdapter, R.layout.list_footer_loading_indicator, !mPageListData.isEOF());
		
		setListAdapter(mAdapter);

		return view;
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		FacebookController fbController = ((FacebookController)((ConduitFragAct)getActivity()).getController(mPageIndex));
		fbController.onItemClicked(getActivity(), position - 2); //skip the header rows
	}
	
	
	/**
	 * Fills the header from the entry FeedData parsed from a header reply; while none has arrived
	 * it does nothing, and onDataChanged calls it again when data changes.
	 */
	private void setFacebookHeader() { 
		// Assumes the list data of this page is a FeedData.
		FacebookHeaderEntry facebookHeaderEntry = ((FacebookPageData.FeedData) mPageListData).getFacebookHeaderEntry(); 
		if (facebookHeaderEntry != null){ 
			//image
				Utils.setImage(mHeaderAq.id(R.id.facebook_list_header_picture).getImageView(), facebookHeaderEntry.getPicture(), 4);
			//title
				mHeaderAq.id(R.id.facebook_list_header_title).text(facebookHeaderEntry.getTitle());
				mHeaderAq.id(R.id.facebook_list_header_catagory).text(facebookHeaderEntry.getCategory());
				mHeaderAq.id(R.id.facebook_list_header_likes_count_text).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextFacebookPageLikesCount", null));
				// The count is formatted by LocalizationManager, so digit grouping follows its
				// locale rules.
				mHeaderAq.id(R.id.facebook_list_header_likes_count).text(LocalizationManager.getInstance().formatNumber(facebookHeaderEntry.getLikesCount()));
		} 
	}

	  @Override
	  public void onComplete(String response, Object state) {
	    // The state is the RequestEntry built in one of getView's click listeners, holding the
	    // target object id and request type.
	    final RequestEntry requestEntry = (RequestEntry) state;	  
	    boolean isSucceded = false;
	    
			try {
				JSONObject json = new JSONObject(response);
				// A JSON object succeeds only with an id (or "true"); an error body does not.
				if (!(json.optString("id", null) == null && json.optString("true", null) == null)){
					isSucceded = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    // A bare "true" body is not a JSON object, so the parse above throws and leaves
		    // isSucceded false; this test still accepts it. For example, "true" passes here, while
		    // a JSON body with neither key shows the failure toast.
		    if (!isSucceded && (response == null || !response.equals("true"))){
		    	FacebookRequest.getInstance().showResultToast(getActivity(), "unable to post");
		    	return;
		    }
		    
        FacebookEntry changedEntry = null;
        
        FacebookEntry entry = null;
        
        // Linear search for the entry the request targeted; the first entry with an equal object
        // id wins, and a reply for a post no longer in the list ends here with no toast.
        for (int i = 0; i < mAdapter.getCount(); i++){
          entry = (FacebookEntry)mAdapter.getItem(i);
          if( entry.getObjectId() != null && entry.getObjectId().equals(requestEntry.getObjectId())){
            changedEntry =  entry;
            break;
          }
        }
        
        if(changedEntry == null)
        {
          return;
        }
        
		    // Like adds one to the entry's like count, unlike takes one away, and comment adds one
		    // to its comment count; any other type changes nothing and shows no toast.
		    switch (requestEntry.getRequestType()){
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
			    	return;
		    }
		    
		    // The listener may be called off the UI thread, so the adapter refresh and the toast
		    // are posted to it; once the user has left the page there is nothing to show.
		    if (getActivity() == null) {
		    	return;
		    }
		    getActivity().runOnUiThread(new Runnable() {
		    	
		    	@Override
		    	public void run() {
		    		mAdapter.notifyDataSetChanged();
		    		// POST_ACTIONS_TEXT is indexed by request type, so only types that passed the
		    		// switch above reach this lookup.
		    		FacebookRequest.getInstance().showResultToast(getActivity(), RequestEntry.POST_ACTIONS_TEXT[requestEntry.getRequestType()] + " posted");
		    	  }
		    	});
		    
		}

		@Override
		public void onIOException(IOException e, Object state) {
			// All four error callbacks show the same toast and leave the entry unchanged.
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
      // Both styles map to one row layout; getView tells them apart by the color tags and padding
      // it sets.
      mDefaultLayout = LAYOUT_BUBBLE;
      mLayouts.put(LAYOUT_BUBBLE, R.layout.facebook_page_list_item);
      mLayouts.put(LAYOUT_CLASSIC, R.layout.facebook_page_list_item);    
    }
    
	@Override
	public void onDataChanged(int resultType, int requestType) {
		// setFacebookHeader changes views, so it is posted to the UI thread before the base class
		// handles the change.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setFacebookHeader();
			}
		});
		super.onDataChanged(resultType, requestType);
	}

	/**
	 * Binds each post row, reusing row views through a FacebookViewHolder stored on each view.
	 */
	class FacebookPageAdapter extends ArrayAdapter<FacebookEntry>
  {

		/**
		 * One AQuery is re-pointed at each row by recycle in getView instead of a new one per
		 * bind.
		 */
		private AQuery mListAq = new AQuery(getContext());

    public FacebookPageAdapter(Context context, int textViewResourceId, List<FacebookEntry> objects)
    {
      super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      FacebookViewHolder facebookViewHolder;
      
      final FacebookEntry facebookEntry = getItem(position);   
           
      // Inflation, view lookups and color styling run once per new row view; the binding further
      // down runs on every call, including for recycled rows.
      if (convertView == null)
      {
        LayoutInflater lf = LayoutInflater.from(getActivity());
        
        int layoutId;

        if(AppData.getInstance().getAppLayout().getMeta().isRtl())
        {
          layoutId = R.layout.facebook_page_list_item_rtl;
        }
        else
        {
          layoutId = R.layout.facebook_page_list_item;
        }
        
        convertView = lf.inflate(layoutId, parent, false);

        facebookViewHolder = new FacebookViewHolder();
        facebookViewHolder.fromPicture = (ImageView)convertView.findViewById(R.id.facebook_list_item_from_picture);
        facebookViewHolder.picture = (ImageView)convertView.findViewById(R.id.facebook_list_item_photo);
        facebookViewHolder.fromName = (TextView)convertView.findViewById(R.id.facebook_list_item_from_name);
        facebookViewHolder.message = (TextView)convertView.findViewById(R.id.facebook_list_item_message);
        facebookViewHolder.name = (TextView)convertView.findViewById(R.id.facebook_list_item_name);
        facebookViewHolder.likesCount = (TextView)convertView.findViewById(R.id.facebook_list_item_likes_count);
        facebookViewHolder.commentsCount = (TextView)convertView.findViewById(R.id.facebook_list_item_comment_count);            
        facebookViewHolder.time = (TextView)convertView.findViewById(R.id.facebook_list_item_time);
        facebookViewHolder.likeText = (TextView) convertView.findViewById(R.id.facebook_list_item_like_text);
        facebookViewHolder.commentText = (TextView) convertView.findViewById(R.id.facebook_list_item_comment_text);
        
        // Stored under a key so the holder can be fetched again when this view comes back as
        // convertView.
        convertView.setTag(R.id.facebook_list_item_root, facebookViewHolder);
              
        ViewGroup convertViewVg = (ViewGroup)convertView;
  
        if(mPageLayout == LAYOUT_BUBBLE)
        {
          // The first child gets its color keys as a tag before the colors are applied to the row
          // below.
          convertViewVg.getChildAt(0).setTag("clr_contTypeB_bubbleItem_bg clr_contTypeB_bubbleItem_brdr");
        }
        else
        {
        	// Classic rows also drop the row padding.
        	convertView.setPadding(0, 0, 0, 0);
            convertViewVg.getChildAt(0).setTag("clr_contTypeB_headerItem_bg clr_contTypeB_classicBrdr");
        }   
        
        LayoutApplier.getInstance().applyColors(convertView);
      }
      else
      {
        facebookViewHolder = (FacebookViewHolder)convertView.getTag(R.id.facebook_list_item_root);
      }

      AQuery aq = mListAq.recycle(convertView);

      
      Utils.setImage( facebookViewHolder.fromPicture, facebookEntry.getFromPicture(), 4);
      		  			
      		  // AQuery arguments: memory cache off, file cache on, no target width and no fallback
      		  // image; the callback replaces the default image handling.
      		  aq.id(facebookViewHolder.picture).image(facebookEntry.getPicture(), false, true, 0, 0, new BitmapAjaxCallback(){
					@Override
		        	protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
		        		Bitmap finalBitmap = bm;
		        		// Posts with a video URL get the play icon drawn over the loaded picture.
		        		if (!Utils.isBlankString(facebookEntry.getVideoUrl())){
		        			finalBitmap =  Utils.drawPlayOnBitmap(bm, ((BitmapDrawable)getResources().getDrawable(R.drawable.play_video)).getBitmap());
		        		}
		        		iv.setImageBitmap(finalBitmap);
		        	}
        	  }).clicked(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping the picture opens the video URL in a viewing app when there is one,
					// otherwise a one-item gallery of the picture with its message and share info.
					if (!Utils.isBlankString(facebookEntry.getVideoUrl())){
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(facebookEntry.getVideoUrl()));
						startActivity(intent);
					} else{
				        ConduitFragAct conduitFragAct = ((ConduitFragAct)getActivity());
				        conduitFragAct.showGallery(0,
				                new String[]{facebookEntry.getPicture()},
				                new String[]{facebookEntry.getMessage()},
				                new String[]{""}, //no need for description
				                new String[]{facebookEntry.getShareInfo().getTitle()},
                        new String[]{facebookEntry.getShareInfo().getEmailSubject()},
				                new String[]{facebookEntry.getShareInfo().getFbDesc()});
					}
				}
			});
          	  aq.id(facebookViewHolder.fromName).text(facebookEntry.getFromName());
          	  aq.id(facebookViewHolder.message).text(facebookEntry.getMessage());
            
             // The name view is made visible again when it has text, because a recycled row may
             // have hidden it for an earlier entry.
             if (Utils.isBlankString(facebookEntry.getName())){
              	aq.id(facebookViewHolder.name).gone();
              } else{
              	aq.id(facebookViewHolder.name).text(facebookEntry.getName());
              	aq.id(facebookViewHolder.name).visible();
              }
              aq.id(facebookViewHolder.likesCount).text(LocalizationManager.getInstance().formatNumber(facebookEntry.getLikeCount()));
              aq.id(facebookViewHolder.commentsCount).text(LocalizationManager.getInstance().formatNumber(facebookEntry.getCommentsCount()));
              // The time is divided by 1000 with integer division before formatting, e.g. 1500000
              // becomes 1500.
              aq.id(facebookViewHolder.time).text(Utils.timeAsText(facebookEntry.getTime() / 1000));
              aq.id(facebookViewHolder.commentText).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextFacebookAddCommentButton", null));
              
              LocalizationManager localizationManager = LocalizationManager.getInstance();
              
              String likeLabel;
              
              // The label follows the current wasLike, which onComplete changes before
              // notifyDataSetChanged rebinds the rows.
              if(facebookEntry.getWasLike() )
              {
                likeLabel = localizationManager.getTranslatedString("HtmlTextFacebookUnikeComment", null);
              }
              else
              {
                likeLabel = localizationManager.getTranslatedString("HtmlTextFacebookLikePostButton", null); 
              }
              
              aq.id(facebookViewHolder.likeText).text(likeLabel);
              
              // Like and comment actions need an object id; entries without one get no click
              // listeners here, and a recycled row drops those of the entry it showed before.
              facebookViewHolder.likeText.setOnClickListener(null);
              facebookViewHolder.commentText.setOnClickListener(null);
              if (facebookEntry.getObjectId() != null){
              	final FacebookRequest facebookRequest =  FacebookRequest.getInstance();
              	if (facebookEntry.getIslikeable()){
              		facebookViewHolder.likeText.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
	              			// wasLike is read at click time, not bind time, so a tap sends unlike
	              			// or like according to the state at that moment.
	              			if (facebookEntry.getWasLike()){
	              				RequestEntry requestEntry = new RequestEntry(facebookEntry.getObjectId(), RequestEntry.TYPE_UNLIKE);
	              				facebookRequest.unlikeItem(facebookEntry.getObjectId(),
	              						FacebookListFragment.this, requestEntry, getActivity());
	              			} else{
	              				RequestEntry requestEntry = new RequestEntry(facebookEntry.getObjectId(), RequestEntry.TYPE_LIKE);
		              			facebookRequest.likeItem(facebookEntry.getObjectId(),
		              					FacebookListFragment.this, requestEntry, getActivity());
	              			}
							
						}
					});
              	}
              	if (facebookEntry.getIscommentable()){
              		facebookViewHolder.commentText.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							RequestEntry requestEntry = new RequestEntry(facebookEntry.getObjectId(), RequestEntry.TYPE_COMMENT);
							// Opens the comment dialog; after a successful post, onComplete adds
							// one to this entry's comment count.
							FacebookRequest.getInstance().showDialog(facebookEntry.getObjectId(),
									FacebookListFragment.this, requestEntry, getActivity());
							
						}
					});
              	}
              }

      return convertView;
    }
  }

  /**
   * Row views looked up once per inflated row and reused when the row is recycled.
   */
  static class FacebookViewHolder
  {
    ImageView fromPicture;
    ImageView picture;
    TextView fromName;
    TextView message;
    TextView name;
    TextView likesCount;
    TextView commentsCount;
    TextView time;
    TextView likeText;
    TextView commentText;
  }
}
