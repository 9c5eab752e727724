/*
 * Makes a span of text look like a plain coloured link and, when tapped, opens ContentActivity
 * with a fixed page address passed in the "url" extra.
 */
package com.norvino.ewitkey.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.norvino.ewitkey.ContentActivity;

public class TextClick extends ClickableSpan {
    private Activity context;
    private int type;

    public TextClick(Activity context, int type) {
        this.context = context;
        this.type = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Removes the underline that ClickableSpan would normally draw and paints the span in a
        // fixed colour parsed from its hex string.
        ds.setUnderlineText(false);
        ds.setColor(Color.parseColor("#62839A"));
    }

    @Override
    public void onClick(View widget) {
        // Every span opens the same page, whatever type was given to the constructor.
        Intent intent = new Intent(context, ContentActivity.class);
        intent.putExtra("url", "https://www.taskhub.example/page/17.html?needAgree=1");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
