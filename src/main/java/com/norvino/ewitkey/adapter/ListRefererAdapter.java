/*
 * Adds nothing to ListNewsAdapter: rows, counts and url tags work the same way, so any change
 * there changes this list too.
 */
package com.norvino.ewitkey.adapter;

import android.content.Context;

import com.norvino.ewitkey.db.DBNews;

import java.util.List;

/**
 * Rows of the detail screen's recommended links, shown as news rows: title and picture, with the
 * row's view tag its url, which the click reads.
 */
public class ListRefererAdapter extends ListNewsAdapter {

    public ListRefererAdapter(List<DBNews> data, Context context) {
        super(data, context);
    }
}
