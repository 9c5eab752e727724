/*
 * Adapts a list of prebuilt views to a ViewPager: each page's view is added to the container when
 * instantiated, returned as its own key, and removed when destroyed.
 */
package com.norvino.ewitkey.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
    private List<View> data;
    //构造方法，参数是我们的页卡，这样比较方便。
    private Context context;
    public ViewPagerAdapter(Context context, List<View>datas) {
        this.data=datas;
        this.context=context;
    }
    /**
     * Replaces the page list; the pager picks up the change only after notifyDataSetChanged is
     * called.
     */
    public void setDates(List datas) {
        this.data=datas;
    }
    @Override
    public int getCount() {
        Log.i("ViewPagerAdapter","eeee"+data.size());
        return data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Keys are the page views themselves, so an identity comparison matches a view to its
        // page.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(data.get(position));
        Log.i("ViewPagerAdapter","3232323232323");
        return data.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    public int getDatasSize() {
        return data.size();
    }

}
