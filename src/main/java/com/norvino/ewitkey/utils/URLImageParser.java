/*
 * Lets Html.fromHtml show remote pictures inside a TextView. getDrawable returns an empty
 * UrlDrawable at once and starts a Glide load for it. When the picture arrives, the callback sizes
 * it and hands it to the UrlDrawable. It then sets the TextView's text again so the layout takes
 * the new bounds. Until then the UrlDrawable has zero bounds and draws nothing.
 */
package com.norvino.ewitkey.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Loads the pictures of HTML content shown in a TextView: each img tag gets an empty drawable at
 * once, which the picture fills when it arrives, scaled down to the TextView's width.
 */
public class URLImageParser implements Html.ImageGetter {
    private final Context context;
    private final TextView textView;

    public URLImageParser(Context context, TextView textView) {
        this.context = context;
        this.textView = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        final UrlDrawable urlDrawable = new UrlDrawable();
        Glide.with(context).load(source).into(new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                int width = resource.getIntrinsicWidth();
                int height = resource.getIntrinsicHeight();
                // The room for the picture is the TextView's content width. Before the view is
                // laid out, getWidth is 0, so maxWidth is not positive and the picture keeps its
                // own size.
                int maxWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
                if (maxWidth > 0 && width > maxWidth) {
                    // Scales down and keeps the aspect ratio: 1200×800 fitted into 600 gives
                    // height 800*600/1200 = 400 and width 600. Multiplying before dividing keeps
                    // the integer result exact enough.
                    height = height * maxWidth / width;
                    width = maxWidth;
                }
                resource.setBounds(0, 0, width, height);
                // The wrapper gets the same bounds because the wrapper's size is what the text
                // layout reserves for the image.
                urlDrawable.setBounds(0, 0, width, height);
                urlDrawable.drawable = resource;
                // Setting the same text again lays it out with the picture's new size.
                textView.setText(textView.getText());
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
        return urlDrawable;
    }

    static class UrlDrawable extends Drawable {
        /**
         * Set by the load callback on the main thread and null until then, so draw does nothing
         * before the picture arrives.
         */
        Drawable drawable;

        @Override
        public void draw(@NonNull Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
