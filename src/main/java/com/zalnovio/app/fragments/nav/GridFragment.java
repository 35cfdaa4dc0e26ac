package com.zalnovio.app.fragments.nav;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.layout.LayoutApplier;

/**
 * Shows the pages as a grid of icons with labels. Each cell position is the page's index in
 * AppData's page list, so a click reports that index to the hosting activity.
 */
public class GridFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Not attached here, because the fragment manager adds the returned view to container.
		View root = inflater.inflate(R.layout.grid_layout, container, false);
		GridView grid = (GridView) root.findViewById(R.id.grid_view);

		// The adapter gets AppData's whole page list in order, which keeps each cell position
		// equal to its page index.
		NavigationAdapter adapter = new NavigationAdapter(getActivity(), R.layout.grid_item_view,
				R.id.list_item_text, AppData.getInstance().getPages(), Utils.GRID_PLACEMENT);

		// Colors are applied to the container only; each cell gets its own colors when the adapter
		// inflates it.
		LayoutApplier.getInstance().applyColors(root);

		grid.setAdapter(adapter);
		// The hosting activity must implement NavigationListener.
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// The cast runs on each click, so an activity without NavigationListener fails only
			// when a cell is tapped.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((NavigationListener) getActivity()).onPageClicked(position);
			}
		});

		return root;
	}

}
