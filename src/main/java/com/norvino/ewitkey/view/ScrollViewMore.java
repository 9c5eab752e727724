/*
 * A ScrollView that tells a listener when scrolling reaches the end of its content, once per load
 * cycle; setLoadFinish re-arms it.
 */
package com.norvino.ewitkey.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

//带滑动监听的scrollview
public class ScrollViewMore extends ScrollView {
    static final String TAG = "ScrollViewMore";
    /**
     * Set on reaching the bottom and cleared only by setLoadFinish, so repeated scroll events at
     * the bottom send no second request.
     */
    private boolean isLoading = false;
    private OnScrollToBottomListener onScrollToBottom;

    public ScrollViewMore(Context context) {

        super(context);
    }

    /**
     * 加载完成
     */
    public void setLoadFinish() {
        this.isLoading = false;
    }

    public ScrollViewMore(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScrollViewMore(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View mChildView = getChildAt(0);
        int getHeight = getHeight();
        int measured = mChildView.getMeasuredHeight();

        // Bottom test is child height at most visible height plus scroll offset, e.g. height 800,
        // child 2000, t 1200 gives 2000 <= 2000; it expects the single child to be attached.
        if (measured <= (getHeight + t) && !isLoading) {
            isLoading = true;

            Log.i(TAG,	"measured="+computeVerticalScrollRange()+"getHeight()="+getHeight+"=Y"+t+"getHeight()+Y="+(getHeight+t));
            Log.i(TAG,	"开始加载更多");

            // 滑动到底部
            if (onScrollToBottom != null) {
                onScrollToBottom.onScrollBottomListener(true);
            }
        }
    }

    //设置监听
    public void setOnScrollToBottomLintener(OnScrollToBottomListener listener) {

        onScrollToBottom = listener;
    }

    //回调接口
    public interface OnScrollToBottomListener {

        public void onScrollBottomListener(boolean isBottom);
    }

}
