/*
 * Shows a list of files in a FileShareListActivity, one row per DBFile, and the activity also
 * handles row and download-button clicks. A file with an empty icon string is drawn as a
 * title-only row with no icon, button, size, price or click handling. Any other file shows all of
 * these and loads its icon with Glide. Rows are recycled, so each branch sets every view it
 * touches, and switching a row between the two kinds leaves nothing behind.
 */
package com.norvino.ewitkey.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.norvino.ewitkey.R;
import com.norvino.ewitkey.activity.FileShareListActivity;
import com.norvino.ewitkey.db.DBFile;

import java.util.List;

public class ListFilesListAdapter extends BaseAdapter {

    private FileShareListActivity context;
    private List<DBFile> data;

    public ListFilesListAdapter(List<DBFile> data, FileShareListActivity context) {
        this.data = data;
        this.context = context;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if(view == null) {
            view = View.inflate(context, R.layout.item_gridview_fileshare_cate_file2, null);
        }
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtSize = view.findViewById(R.id.txtSize);
        TextView txtPrice = view.findViewById(R.id.txtPrice);
        Button btnDown = view.findViewById(R.id.btnDown);
        ImageView icon = view.findViewById(R.id.icon);
        DBFile item = data.get(i);
        txtTitle.setText(item.getTitle());
        // getIcon must not be null here, since equals is called on its result.
        if(item.getIcon().equals("")) {
            icon.setVisibility(View.GONE);
            btnDown.setVisibility(View.GONE);
            // A recycled row drops what it showed for another file.
            txtSize.setText("");
            txtPrice.setText("");
            // Clearing the tag and listener and turning off clickable makes the row inert, so a
            // tap cannot reach the activity with a stale file id.
            view.setTag(null);
            view.setOnClickListener(null);
            view.setClickable(false);
        }
        else {
            // Visibility is restored because this row may last have shown a title-only file.
            icon.setVisibility(View.VISIBLE);
            btnDown.setVisibility(View.VISIBLE);
            txtSize.setText(item.getSize());
            txtPrice.setText(item.getPrice()+item.getPriceUnit());
            btnDown.setText(item.getTxtDown());
            btnDown.setTag("view_" + item.getId());
            btnDown.setOnClickListener(context);
            // The tag "view_" plus the file id, for example "view_7", is how the activity knows
            // which file a tap was for; the button carries the same tag.
            view.setTag("view_" + item.getId());
            view.setOnClickListener(context);

            Context mContext = view.getContext();
            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(10)).override(300, 300);
            Glide.with(mContext).load(item.getIcon()).apply(options).into(icon);
        }

        return view;
    }
}
