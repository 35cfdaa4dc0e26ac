/*
 * Shows the albums of one audio page in a grid. onCreate finds the page's AudioPageData by the
 * index in the arguments, then requests album data with itself as the listener. Until the reply
 * arrives, the grid shows the page's own items. When onDataChanged fires, the adapter's contents
 * are replaced on the UI thread with the album list. Tapping a tile hands its position to the
 * page's AudioController.
 */
package com.zalnovio.app.pages.audio;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.fragments.DataObserver;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BasePageController;

import java.util.List;

public class AudioPageFragment extends Fragment implements DataObserver {

    /**
     * Request code sent with the album request; onDataChanged does not check it.
     */
    private static final int GET_ALBUMS_DATA = 1000;

    private AudioPageData mPageData;
    private int mPageIndex;

    private AudioPageData.AlbumsData mAlbumsData;
    private AlbumsArrayAdapter mDataAdapter;

    public AudioPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The arguments must carry KEY_PAGE_INDEX; the same index selects both the page data here
        // and the controller on click.
        mPageIndex = args.getInt(BasePageController.KEY_PAGE_INDEX);

        // The cast assumes that the page stored at this index is an audio page.
        mPageData = (AudioPageData) AppData.getInstance().getPages().get(mPageIndex);

        // request data for albums ---------------------------------
        mAlbumsData = new AudioPageData.AlbumsData();
        // Registered before the request is sent, so the reply finds this fragment as a listener.
        mAlbumsData.addListener(this);
        PagesManager.getInstance()
                .requestPageInitialData(GET_ALBUMS_DATA, mPageData.getId(), mAlbumsData);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.audio_page, container, false);
        // A view recreated from the back stack still takes a reply that comes later.
        mAlbumsData.addListener(this);

        // Before the album reply, getData is null and the grid falls back to the page's own items;
        // after it, a recreated view starts straight from the album list.
        List<AudioPageData.AudioItemData> itemsData =
                (mAlbumsData.getData() == null) ? mPageData.getItems() :
                        (List<AudioPageData.AudioItemData>) mAlbumsData.getData();
        // getView inflates its own tile layout, so the resource and text view id given here are
        // only passed to the base class.
        mDataAdapter = new AlbumsArrayAdapter(getActivity(), R.layout.audio_page_album, 0, itemsData);

        GridView albumsContainer = (GridView) rootView.findViewById(R.id.audio_page_albums_container);

        albumsContainer.setAdapter(mDataAdapter);
        albumsContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The activity must be a ConduitFragAct that holds an AudioController for this
                // page index; the tapped grid position is passed on as the album index.
                AudioController audioController =
                        (AudioController) ((ConduitFragAct) getActivity()).getController(mPageIndex);
                audioController.onAlbumClick(getActivity(), position);
            }
        });

        LayoutApplier.getInstance().applyColors(rootView);

        return rootView;
    }

    @Override
    public void onDataChanged(int resultType, int requestType) {
        // data arrived
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Contents are replaced, not merged: the adapter is cleared, every album from the
                // reply is added again, and one notify redraws the grid.
                mDataAdapter.clear();
                List<AudioPageData.AudioItemData> itemsData =
                        (List<AudioPageData.AudioItemData>) mAlbumsData.getData();
                for (AudioPageData.AudioItemData audioItemData : itemsData) {
                    mDataAdapter.add(audioItemData);
                }
                mDataAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removed with the view; onCreateView adds it again for the recreated view.
        mAlbumsData.removeListener(this);
    }

    /**
     * Caches the two child views of a tile, so recycled views skip findViewById.
     */
    private static class AlbumViewHolder {
        ImageView ivAlbumImg;
        TextView tvAlbumName;
    }

    private static class AlbumsArrayAdapter extends ArrayAdapter<AudioPageData.AudioItemData> {

        /**
         * The list given to the constructor, which ArrayAdapter also keeps and changes on add and
         * clear, so getView reads the current items.
         */
        private List<AudioPageData.AudioItemData> mItems;

        public AlbumsArrayAdapter(Context context,
                                  int resource,
                                  int textViewResourceId,
                                  List<AudioPageData.AudioItemData> objects) {
            super(context, resource, textViewResourceId, objects);
            mItems = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            AlbumViewHolder viewHolder;

            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) getContext()
                        .getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.audio_page_album, null);
                viewHolder = new AlbumViewHolder();
                viewHolder.ivAlbumImg = (ImageView)
                        convertView.findViewById(R.id.audio_page_album_image);
                viewHolder.tvAlbumName = (TextView)
                        convertView.findViewById(R.id.audio_page_album_title);

                // Stored under a keyed tag, whose key must be a resource id; the layout id serves
                // as one.
                convertView.setTag(R.layout.audio_page_album, viewHolder);
                LayoutApplier.getInstance().applyColors(convertView);
            } else {
                viewHolder = (AlbumViewHolder) convertView.getTag(R.layout.audio_page_album);
            }

            // The image is then loaded with memory and file caching on, no target width, and the
            // default album cover as the fallback.
            AudioPageData.AudioItemData albumData = mItems.get(position);

            // load image
            new AQuery(viewHolder.ivAlbumImg).id(viewHolder.ivAlbumImg).image(albumData.getImageUrl(),
                    true, true, 0, R.drawable.audio_album_default_cover);

            // load album name if any
            if (Utils.isBlankString(albumData.getTitle())) {
                // Both branches set visibility because a recycled view may still carry the state
                // of a previous tile; a blank title hides the label entirely.
                viewHolder.tvAlbumName.setVisibility(View.GONE);
            } else {
                viewHolder.tvAlbumName.setText(albumData.getTitle());
                viewHolder.tvAlbumName.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

}
