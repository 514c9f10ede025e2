/*
 * Passes a charging state and a list of apps to the UI through SingleLiveEvents, which are exposed
 * only as read-only LiveData. The setters call setValue, so they must run on the main thread. Each
 * value set is delivered once, to a single observer.
 */
package com.ralrilin.cleaner.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.ralrilin.cleaner.chargingState.ChargingState;
import com.ralrilin.cleaner.list.ListItem;

import java.util.List;

public class ChargingStateViewModel extends ViewModel {
    private final SingleLiveEvent<ChargingState> chargingState = new SingleLiveEvent<>();
    private final SingleLiveEvent<List<ListItem>> appList = new SingleLiveEvent<>();

    public LiveData<ChargingState> getChargingState() {
        return chargingState;
    }

    public LiveData<List<ListItem>> getAppList() {
        return appList;
    }

    public void setChargingState(ChargingState state) {
        chargingState.setValue(state);
    }

    public void setAppList(List<ListItem> list) {
        appList.setValue(list);
    }
}
