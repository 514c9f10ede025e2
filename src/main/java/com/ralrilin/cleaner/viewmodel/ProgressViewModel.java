/*
 * Reports the progress of a long task as count and total, plus a final result code, through
 * SingleLiveEvents that are exposed only as read-only LiveData. Each value reaches one observer
 * once.
 */
package com.ralrilin.cleaner.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

public class ProgressViewModel extends ViewModel {

    private final SingleLiveEvent<Integer> resultCode = new SingleLiveEvent<>();
    private final SingleLiveEvent<Integer> count = new SingleLiveEvent<>();
    private final SingleLiveEvent<Integer> total = new SingleLiveEvent<>();

    public LiveData<Integer> getCount() {
        return count;
    }

    public LiveData<Integer> getTotal() {
        return total;
    }

    public LiveData<Integer> getResultCode() {
        return resultCode;
    }

    public void setResultCode(ActivityResult result) {
        // Stores the ordinal, so observers receive 0 for RESULT_CANCELED and 1 for RESULT_OK.
        resultCode.setValue(result.ordinal());
    }

    public void setCount(int counter) {
        count.setValue(counter);
    };

    public void setTotal(int num) {
        total.setValue(num);
    }
}
