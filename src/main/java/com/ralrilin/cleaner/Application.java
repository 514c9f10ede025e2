package com.ralrilin.cleaner;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.b0;
import androidx.lifecycle.f_2;
import androidx.lifecycle.q;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;
import com.ralrilin.cleaner.data.dao.ClipboardMessageDatabase;
import com.ralrilin.cleaner.utils.ShutdownReceiver;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.metrica.push.YandexMetricaPush;

/**
 * Holds process-wide statics. appContext, database, packageName and appName stay null until
 * onCreate has run, so the getters return null before that.
 */
public class Application extends android.app.Application {
    public static String packageName;
    public static String appName;
    private static Context appContext;

    private static ClipboardMessageDatabase database;

    public boolean isActive = true;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static ClipboardMessageDatabase getDatabase() {
        return database;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        c.r.a.l(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        // isActive starts true, and only the two callbacks below change it: e sets it to false and
        // g sets it back to true.
        b0.i().getLifecycle().a(new f_2() {
            @Override
            public void e(q owner) {
                f_2.super.e(owner);
                isActive = false;
            }

            @Override
            public void g(q owner) {
                f_2.super.g(owner);
                isActive = true;
            }
        });

        // WorkManager.initialize may only be called once per process, and onCreate runs once per
        // process.
        WorkManager.initialize(
                this,
                new Configuration.Builder()
                        .build()
        );

        packageName = getApplicationContext().getPackageName();
        appName = getString(R.string.app_name);

        database = ClipboardMessageDatabase.getInstance(this);
        FirebaseApp.initializeApp(this);

        // The activate call must come before the auto-tracking and push calls below it.
        YandexMetricaConfig.Builder builderYandexMetricaConfig = YandexMetricaConfig
                .newConfigBuilder(getString(R.string.appmetrica_api_key));
        // Initializing the AppMetrica SDK.
        YandexMetrica.activate(getApplicationContext(), builderYandexMetricaConfig.build());
        // Automatic tracking of user activity.
        YandexMetrica.enableActivityAutoTracking(this);

        // Initializing AppMetrica Push.
        YandexMetricaPush.init(getApplicationContext());

        ShutdownReceiver.register(getBaseContext());
    }
}
