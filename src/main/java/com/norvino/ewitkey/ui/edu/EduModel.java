/*
 * Keeps one fixed text string in LiveData for observers. getText exposes it read-only, and nothing
 * here updates it.
 */
package com.norvino.ewitkey.ui.edu;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class EduModel extends ViewModel {

    private MutableLiveData<String> mText;

    public EduModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is gallery fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
