package com.norvino.ewitkey.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norvino.ewitkey.R;
import com.norvino.ewitkey.db.DBNews;

import java.util.List;

/**
 * Rows of the detail screen's recommended links. A row's view tag is its url, which the click reads.
 */
public class ListRefererAdapter extends BaseAdapter {
    private Context context;
    private List<DBNews> data;

    public ListRefererAdapter(List<DBNews> data, Context context) {
        this.data = data;
        this.context = context;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if (view == null) {
            view = View.inflate(context, R.layout.item_list_referer, null);
        }
        DBNews item = data.get(i);
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        txtTitle.setText(item.getTitle());
        ImageView pic = view.findViewById(R.id.pic);
        Glide.with(context).load(item.getImg()).into(pic);
        view.setTag(item.getUrl());
        return view;
    }
}
