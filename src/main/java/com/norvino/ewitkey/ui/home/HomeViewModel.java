/*
 * Sets its one value in the constructor with setValue, which must run on the main thread, and
 * never changes it afterwards; observers get that string as soon as they subscribe.
 */
package com.norvino.ewitkey.ui.home;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Holds one fixed placeholder string; callers see it only as read-only LiveData.
 */
public class HomeViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public HomeViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
