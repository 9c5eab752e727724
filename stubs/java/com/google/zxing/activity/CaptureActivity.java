// Stand-in for the QR code scanner screen (a camera device, not here): it ends at once, cancelled.
package com.google.zxing.activity;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ends at once with a cancelled result, whereas the real scanner opens the camera and
        // returns the decoded code.
        setResult(RESULT_CANCELED);
        finish();
    }
}
