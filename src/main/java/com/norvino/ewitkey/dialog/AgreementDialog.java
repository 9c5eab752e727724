/*
 * Builds its view in onCreate, so the texts passed to the constructor are fixed by the time it
 * shows; only the click listener can be set later. Confirm and cancel clicks only call the
 * listener and never dismiss the dialog, so the caller decides whether and when to close it.
 * Without a listener both buttons do nothing.
 */
package com.norvino.ewitkey.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.norvino.ewitkey.R;

/** The first-run privacy prompt: a title, a text with a link span, agree and disagree. */
public class AgreementDialog extends Dialog {

    private final String title;
    private final SpannableStringBuilder content;
    private final String confirmText;
    private final SpannableStringBuilder cancelText;
    /**
     * May stay null; each click checks it before calling.
     */
    private ClickInterface clickInterface;

    public interface ClickInterface {
        void doCofirm();

        void doCancel();
    }

    public AgreementDialog(Context context, String title, SpannableStringBuilder content,
                           String confirmText, SpannableStringBuilder cancelText) {
        super(context);
        this.title = title;
        this.content = content;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
    }

    public void setClickListener(ClickInterface clickInterface) {
        this.clickInterface = clickInterface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since a window feature can't be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_agreement);
        ((TextView) findViewById(R.id.agreementTitle)).setText(title);
        TextView txtContent = findViewById(R.id.agreementContent);
        txtContent.setText(content);
        // Without LinkMovementMethod, clickable spans in the text would show but not react to
        // taps.
        txtContent.setMovementMethod(LinkMovementMethod.getInstance());
        Button btnConfirm = findViewById(R.id.agreementConfirm);
        btnConfirm.setText(confirmText);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickInterface != null) {
                    clickInterface.doCofirm();
                }
            }
        });
        TextView txtCancel = findViewById(R.id.agreementCancel);
        txtCancel.setText(cancelText);
        // The whole cancel view takes the click, so any tap on it reaches doCancel.
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickInterface != null) {
                    clickInterface.doCancel();
                }
            }
        });
    }
}
