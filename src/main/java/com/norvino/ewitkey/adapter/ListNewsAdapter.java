/*
 * Feeds a ListView from a list of DBNews, inflating item_listview_news only when no recycled row
 * is offered and then filling it from the item at that position. The list is held by reference, so
 * changes to it show after notifyDataSetChanged.
 */
package com.norvino.ewitkey.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norvino.ewitkey.R;
import com.norvino.ewitkey.db.DBNews;

import java.util.List;

// A home news row: title, description and picture. The row's tag is the article URL, which
// the list's click handler opens.
public class ListNewsAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    List<DBNews> lstNews;
    Context context;

    public ListNewsAdapter(List<DBNews> lstNews, Context _context) {
        this.inflater = LayoutInflater.from(_context);
        this.lstNews = lstNews;
        context = _context;
    }

    @Override
    public int getCount() {
        // A null list shows as empty instead of failing.
        return lstNews == null ? 0 : lstNews.size();
    }

    @Override
    public Object getItem(int index) {
        return lstNews.get(index);
    }

    @Override
    public long getItemId(int index) {
        // Ids are positions, so they shift when items are inserted or removed.
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; every field is set again below, so no title, text or picture
        // is left over from the row's previous item.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_listview_news, parent, false);
        }
        DBNews news = lstNews.get(position);
        ((TextView) convertView.findViewById(R.id.newsTitle)).setText(news.getTitle());
        ((TextView) convertView.findViewById(R.id.newsDesc)).setText(news.getDesc());
        ImageView img = convertView.findViewById(R.id.newsImg);
        // Loads with the adapter's context rather than the row, so the request follows that
        // context's lifecycle.
        Glide.with(context).load(news.getImg()).into(img);
        // The tag is overwritten on each bind, so the click handler reads the url of the item now
        // shown.
        convertView.setTag(news.getUrl());
        return convertView;
    }
}
