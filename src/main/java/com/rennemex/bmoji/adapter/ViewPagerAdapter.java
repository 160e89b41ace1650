/*
 * Pages a fixed list of ready-made views: each page adds its view to the container, destroy
 * removes it, and the view itself serves as the page key.
 */
package com.rennemex.bmoji.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager适配器
 *
 */
public class ViewPagerAdapter extends PagerAdapter {
	private List<View> views;
	
	/**
	 * The list is stored as given, not copied.
	 */
	public ViewPagerAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(views.get(position));
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Holds because instantiateItem returns the view itself as the key.
		return view == object;
	}
}
