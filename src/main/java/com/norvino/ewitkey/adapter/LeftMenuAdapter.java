/*
 * Lists the left menu entries, each in a row 45 dip tall with a name and, when the entry has a
 * positive tip count, a number beside it. Rows are recycled, but their views are looked up with
 * findViewById on every bind. The count view is shown or hidden on each call, so a reused row does
 * not keep another entry's number.
 */
package com.norvino.ewitkey.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvino.ewitkey.R;
import com.norvino.ewitkey.db.DBLeftMenuItem;
import com.norvino.ewitkey.utils.Util;

import java.util.List;

public class LeftMenuAdapter  extends BaseAdapter {

    private Context context;
    private List<DBLeftMenuItem> data;

    public LeftMenuAdapter(List<DBLeftMenuItem> data, Context context) {
        this.data = data;
        this.context = context;
    }

    @Override
    public int getCount() {
        // data must not be null, since its size is read directly.
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return this.data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = View.inflate(context, R.layout.item_left_menu, null);
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Util.dip2px(context, 45f)));
        }
        TextView txt = view.findViewById(R.id.txtLeftMenuItem);
        DBLeftMenuItem item = this.data.get(position);
        txt.setText(item.getName());
        /* 判断是否有提示数字需要显示 */
        if(item.getTipsNum() > 0) {
            TextView txtTips = view.findViewById(R.id.txtLeftMenuTipsNum);
            if (txtTips != null) {
                txtTips.setText(String.valueOf(item.getTipsNum()));
                txtTips.setVisibility(TextView.VISIBLE);
            }
        }
        else {
            TextView txtTips = view.findViewById(R.id.txtLeftMenuTipsNum);
            txtTips.setVisibility(TextView.INVISIBLE);
        }
        return view;
    }
}
