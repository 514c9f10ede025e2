/*
 * Holds three one-shot integer signals for a result code, access permission and app exit. Each is
 * set through a method and observed through a read-only LiveData getter.
 */
package com.ralrilin.cleaner.ViewModels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.ralrilin.cleaner.viewmodel.SingleLiveEvent;

public class SharedExitViewModel extends ViewModel {

    private final SingleLiveEvent<Integer> resultCode = new SingleLiveEvent<>();
    private final SingleLiveEvent<Integer> allowAccess = new SingleLiveEvent<>();
    private final SingleLiveEvent<Integer> appExit = new SingleLiveEvent<>();

    /**
     * Stores the enum's ordinal rather than the enum, so observers get 0 or 1.
     */
    public void resultCode(ResultCodes code) {
        resultCode.setValue(code.ordinal());
    }

    public LiveData<Integer> getResultCode() {
        return resultCode;
    }

    public void setAllowAccess(int isAllow) {
        allowAccess.setValue(isAllow);
    }

    public LiveData<Integer> getAllowAccess() {
        return allowAccess;
    }

    public void setAppExit(int isAppExit) {
        appExit.setValue(isAppExit);
    }

    public LiveData<Integer> getAppExit() {
        return appExit;
    }

}
