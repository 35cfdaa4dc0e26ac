/*
 * Balloon shown over a map point, with the item's title and a snippet. setData shows or hides the
 * title and takes the snippet from the item, or, when the snippet is blank, looks up an address in
 * the background through MapsActivity.DecodeAddress. setData also records the point and address
 * that the close image's click hands to MapsActivity.sendNavigationIntent. The view's context must
 * be a MapsActivity, because both the click and the lookup cast it.
 */
package com.zalnovio.app.pages.map;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class BalloonOverlayView extends FrameLayout {
    private static final int SNIPPET_TEXT_SIZE = 16;

    private LinearLayout layout;
    private TextView title;
    private TextView snippet;
    private GeoPoint mGeoPoint;
    private String mAddress;

    /**
     * Create a new BalloonOverlayView.
     * 
     * @param context
     *            - The activity context.
     * @param balloonBottomOffset
     *            - The bottom padding (in pixels) to be applied when rendering
     *            this view.
     */
    public BalloonOverlayView(Context context, int balloonBottomOffset) {

        super(context);
        // Ten pixels of padding on each side; the bottom padding is the offset that the caller
        // passes in.
        setPadding(10, 0, 10, balloonBottomOffset);

        layout = new LinearLayout(context);
        layout.setVisibility(VISIBLE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root the inflated views are attached to layout, and layout itself is
        // returned, so the lookups below search the balloon's children.
        View v = inflater.inflate(R.layout.balloon_overlay, layout);
        title = (TextView) v.findViewById(R.id.balloon_item_title);
        snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);

        ImageView close = (ImageView) v.findViewById(R.id.close_img_button);
        // Despite its id, tapping this image starts navigation to the current point. A blank
        // address there makes MapsActivity look the address up itself.
        close.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MapsActivity) layout.getContext()).sendNavigationIntent(mGeoPoint, mAddress);


            }
        });

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;
        addView(layout, params);
    }

    /**
     * Sets the view data from a given overlay item.
     * 
     * @param item
     *            - The overlay item containing the relevant view data (title
     *            and snippet).
     */
    public void setData(final OverlayItem item) {
        layout.setVisibility(VISIBLE);
        // The title row is hidden whenever Utils.isBlankString reports the title blank.
        if (!Utils.isBlankString(item.getTitle())) {
            title.setVisibility(VISIBLE);
            title.setText(item.getTitle());
        } else {
            title.setVisibility(GONE);
        }

        if (Utils.isBlankString(item.getSnippet())) {
            // get address with map service and set snippet text

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    MapsActivity mapsActivity = (MapsActivity)layout.getContext() ;
                    return mapsActivity.DecodeAddress(item.getPoint());
                }
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    // A lookup that ends after another item was shown is left unused.
                    if (mGeoPoint != item.getPoint()) {
                        return;
                    }
                    if (result != null) {
                        snippet.setText(result);
                        snippet.setVisibility(VISIBLE);
                        snippet.invalidate();
                        // Keeping the found address lets a later navigation tap use it without a
                        // second lookup.
                        mAddress = result;
                    } else {
                        snippet.setVisibility(GONE);
                    }
                };
            }.execute();
        } else {
            snippet.setText(item.getSnippet());
            snippet.setVisibility(VISIBLE);
            setSnippetSize();
        }

        mGeoPoint = item.getPoint();
        // When the snippet was blank, this first stores that blank snippet; a matching lookup
        // replaces it once it returns.
        mAddress = item.getSnippet();
    }

    private void setSnippetSize() {
        // The snippet's larger text size is applied only when the title row is gone.
        if (title.getVisibility() == GONE) {
            snippet.setTextSize(SNIPPET_TEXT_SIZE);
        }
    }

}
