/*
 * Serves the activity's ready-made page views to a ViewPager: a page's view is added to the
 * container when shown and removed when dropped, and the count and titles are read live from the
 * activity's lists.
 */
package com.gallalio.android.EasyTCP;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Shows the activity's pages, titled by its pageTitles.
 */
class TabPagerAdapter extends PagerAdapter {
    final EasyTCPActivity context;

    TabPagerAdapter(EasyTCPActivity context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return context.pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are their own keys, since instantiateItem returns the view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View page = context.pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.pageTitles.get(position);
    }
}
