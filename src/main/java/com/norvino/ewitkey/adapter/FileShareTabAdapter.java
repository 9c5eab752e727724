/*
 * Feeds a grid of file-share tab cells from a list of DBHomeTabItem. getCount sizes the grid from
 * the list, and getView builds or recycles each cell and binds its title, icon and optional badge.
 * Cells are reused, so getView sets every part of a cell on each call. A ViewHolder kept in the
 * view's tag saves the findViewById lookups. The icon comes from a drawable resource when the item
 * has one, and otherwise Glide loads it from the item's URL.
 */
package com.norvino.ewitkey.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.norvino.ewitkey.R;
import com.norvino.ewitkey.db.DBHomeTabItem;
import com.norvino.ewitkey.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class FileShareTabAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list appear once
     * the grid redraws.
     */
    public FileShareTabAdapter(ArrayList<DBHomeTabItem> lstImageItem, Context _context) {
        this.inflater = LayoutInflater.from(_context);
        this.lstImageItem = lstImageItem;
        context = _context;
    }

    List<DBHomeTabItem> lstImageItem = new ArrayList<DBHomeTabItem>();
    Context context;
    //获得需要进行数据绑定的数目

    @Override
    public int getCount(){
        // A null list counts as empty, so the grid shows no cells instead of failing.
        if(lstImageItem == null) {
            return 0;
        }
        return lstImageItem.size();
    }
    //获得绑定的对象
    @Override
    public Object getItem(int index){
        System.out.println("--" + index);
        return lstImageItem.get(index);
    }
    //获得当前对象的id
    @Override
    public long getItemId(int index){
        System.out.println("--1---"+index);
        return index;
    }

    //创建一个View对象，并在里面定制
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            // Inflating with no parent drops the layout's root params, so the next line gives the
            // cell full width and a fixed height of 100 dip, converted by Util.dip2px.
            convertView = inflater.inflate(R.layout.item_gridview_fileshare_tabmenu, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Util.dip2px(context,100f)));
            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.homeTabMenuItemText);
            holder.image = convertView.findViewById(R.id.homeTabMenuItemIcon);
            holder.imageTips = convertView.findViewById(R.id.homeTabMenuItemTips);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.title.setText(lstImageItem.get(position).getName());
        // A non-zero icon resource wins; an icon of 0 means the picture is loaded from the item's
        // URL instead.
        if(lstImageItem.get(position).getImageIcon() != 0) {
            // Cancels a remote load still pending from the item this cell showed before.
            Glide.with(convertView.getContext()).clear(holder.image);
            holder.image.setImageResource(lstImageItem.get(position).getImageIcon());
        }
        else {
            Context mContext=convertView.getContext();
            // The loaded picture is scaled to 300 by 300 pixels and its corners are rounded by 10
            // pixels.
            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(10)).override(300,300);
            Glide.with(mContext).load(lstImageItem.get(position).getUrl()).apply(options).into(holder.image);

        }

        /* 设置标注图标 */
        if(lstImageItem.get(position).getImageTips() != -1) {
            holder.imageTips.setImageResource(lstImageItem.get(position).getImageTips());
            if(lstImageItem.get(position).getImageTipsLayoutParams() != null) {
                holder.imageTips.setLayoutParams(lstImageItem.get(position).getImageTipsLayoutParams());
            }
            holder.imageTips.setVisibility(ImageView.VISIBLE);
        }
        else {
            holder.imageTips.setVisibility(ImageView.GONE);
        }
        return convertView;
    }
    /**
     * Caches the cell's three child views; it is stored with setTag when the cell is inflated and
     * read back with getTag when the cell is reused.
     */
    class ViewHolder {
        public TextView title;//标题
        public ImageView image;//图片
        public ImageView imageTips;
    }
}
