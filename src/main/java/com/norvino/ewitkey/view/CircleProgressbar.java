/*
 * Declares only the callback interface through which a countdown reports its progress.
 */
package com.norvino.ewitkey.view;

/** The countdown ring of the splash screen; only its progress listener is used. */
public class CircleProgressbar {

    public interface OnCountdownProgressListener {
        void onProgress(int what, int progress);
    }
}
