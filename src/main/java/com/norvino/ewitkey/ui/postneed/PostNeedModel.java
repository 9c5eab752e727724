/*
 * Keeps one fixed text string in LiveData for observers. getText exposes it read-only, and nothing
 * here updates it.
 */
package com.norvino.ewitkey.ui.postneed;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class PostNeedModel extends ViewModel {

    private MutableLiveData<String> mText;

    public PostNeedModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is gallery fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
