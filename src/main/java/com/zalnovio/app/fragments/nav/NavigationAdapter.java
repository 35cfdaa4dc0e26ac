/*
 * Binds each page to a row with an icon and an optional label, using the view-holder pattern. A
 * row's child views are looked up and coloured only when it is first inflated; recycled rows reuse
 * the holder stored in their tag. Every bind resets the icon, the text and the visibility, because
 * a recycled row may still show another page.
 */
package com.zalnovio.app.fragments.nav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.List;

public class NavigationAdapter extends ArrayAdapter<BasePageData> {

	/**
	 * Placement constant passed to Utils for both the icon URL and the icon size.
	 */
	private int mPlacement;
	private int mLayoutResourceId;
	
	public NavigationAdapter(Context context, int resource,
			int textViewResourceId, List<BasePageData> objects, int placement) {
		super(context, resource, textViewResourceId, objects);
		
		mPlacement = placement;
		// Kept because it is needed to inflate rows and also serves as the key for the holder tag.
		mLayoutResourceId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		NavItemHolder holder;
		
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(mLayoutResourceId, null);

			holder = new NavItemHolder();
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.list_item_img);
			holder.tvText = (TextView) convertView.findViewById(R.id.list_item_text);
			
			// setTag with an int key needs an application resource id, and a layout id meets that.
			// Colours are applied only here, since recycled rows keep them.
			convertView.setTag(mLayoutResourceId, holder);
			LayoutApplier.getInstance().applyColors(convertView);
		}else{
			// Reads the holder under the same key it was stored with at inflation.
			holder = (NavItemHolder)convertView.getTag(mLayoutResourceId);
		}

		BasePageData pageData = getItem(position);

		// Set Icon
		AQuery aq = new AQuery(holder.ivIcon);
		// Set on every bind so a recycled row never keeps the previous page's icon.
		aq.id(holder.ivIcon).image(Utils.getIconUrl(mPlacement, pageData.getIcon()));
		Utils.setIconSize(holder.ivIcon, mPlacement);
		
		// Set Text
		if (Utils.isBlankString(pageData.getLabel())){
			holder.tvText.setVisibility(View.GONE);
		}else{
			holder.tvText.setText(pageData.getLabel());
			// VISIBLE is restored explicitly because the recycled row may have been hidden for a
			// blank label.
			holder.tvText.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Caches findViewById results so binding a recycled row avoids repeated lookups.
	 */
	private static class NavItemHolder{
		private ImageView ivIcon;
		private TextView tvText;
	}

}
