/*
 * Binds each banner page on demand: Glide loads the DBBanner's image into the holder's view and a
 * click listener captures that item's url. The pages come from the list handed to the base
 * adapter.
 */
package com.norvino.ewitkey.adapter;

import android.content.Intent;
import android.view.View;

import com.bumptech.glide.Glide;
import com.norvino.ewitkey.ContentActivity;
import com.norvino.ewitkey.db.DBBanner;
import com.youth.banner.holder.BannerImageHolder;

import java.util.List;

// A banner page shows the DBBanner's picture; a tap opens its url in ContentActivity.
public class BannerImageAdapter extends com.youth.banner.adapter.BannerImageAdapter<DBBanner> {

    public BannerImageAdapter(List<DBBanner> lst) {
        super(lst);
    }

    @Override
    public void onBindView(BannerImageHolder holder, DBBanner data, int position, int size) {
        // Glide is tied to the item view, and a new load into the same image view replaces any
        // earlier one.
        Glide.with(holder.itemView).load(data.getImgUrl()).into(holder.imageView);
        // A new listener on each bind replaces the old one, so a recycled page opens the current
        // item's url, not a previous one's.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same intent shape as BaseActivity.toPage, with the url in the "url" extra.
                Intent intent = new Intent(v.getContext(), ContentActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("url", data.getUrl());
                v.getContext().startActivity(intent);
            }
        });
    }
}
