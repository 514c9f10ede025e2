package com.ralrilin.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    @Test
    public void onCreateSetsUpTheProcess() {
        assertEquals("com.ralrilin.cleaner", Application.packageName);
        assertEquals(RuntimeEnvironment.getApplication(), Application.getAppContext());
        assertNotNull(Application.getDatabase());
        assertNotNull(WorkManager.getInstance(Application.getAppContext()));
    }
}
