package io.vinci.android.ui.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A base {@link PagerAdapter} whose pages are plain views created by
 * {@link #createPageView(int, ViewPager)} and added directly to the {@link ViewPager}.
 */

public abstract class PageViewAdapter extends PagerAdapter {

    /**
     * Method is called internally to instantiate a page view
     *
     * @param position Page position to instantiate
     * @param parent ViewPager parent
     * @return View with given page position
     */
    public abstract View createPageView(int position, ViewPager parent);

    /**
     * The created view itself is the page key that isViewFromObject compares by identity.
     */
    @Override
    public Object instantiateItem(ViewGroup viewPager, int position) {
        var view = createPageView(position, (ViewPager) viewPager);
        ((ViewPager) viewPager).addView(view);
        return view;
    }

    /**
     * Removes the same view instance returned by instantiateItem.
     */
    @Override
    public void destroyItem(ViewGroup viewPager, int position, Object objectView) {
        ((ViewPager) viewPager).removeView((View) objectView);
    }

    @Override
    public boolean isViewFromObject(View view, Object objectView) {
        return view == objectView;
    }
}
