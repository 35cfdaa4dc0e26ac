/*
 * Connects a blog page to its screens: a list fragment for the page, a details fragment for one
 * entry, and a fresh feed list for each tab.
 */
package com.zalnovio.app.pages.blog;

import android.support.v4.app.Fragment;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.pages.BaseCmsPageController;

public class BlogController extends BaseCmsPageController {

	public BlogController(BasePageData pageData) {
		super(pageData);
	}
	
	@Override
	public Fragment getPageFragment() {
		return new BlogListFragment();
	}
	
	@Override
	public Fragment getPageDetailFragment() {
		return new BlogDetailsFragment();
	}

    /**
     * Every tab gets its own new FeedData, so all tabs parse their entries the same way.
     */
    @Override
    protected ItemData createItemData(int tabIdx) {
        return new BlogPageData.FeedData();
    }

}
