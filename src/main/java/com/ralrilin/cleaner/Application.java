/*
 * Startup for the whole process. onCreate stores the application context, package name, app name
 * and clipboard database in static fields, then starts WorkManager, Firebase, AppMetrica with
 * push, and a shutdown receiver. A process lifecycle observer keeps isActive in step with whether
 * the app is in the foreground. Other code reads the statics through getAppContext, getDatabase
 * and the public name fields, which stay null until onCreate has run. isActive is an instance
 * field, so reading it needs the Application object itself, not the class.
 */
package com.ralrilin.cleaner;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;
import com.ralrilin.cleaner.data.dao.ClipboardMessageDatabase;
import com.ralrilin.cleaner.utils.ShutdownReceiver;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.metrica.push.YandexMetricaPush;

public class Application extends android.app.Application {
    public static String packageName;
    public static String appName;
    private static Context appContext;

    private static ClipboardMessageDatabase database;

    public boolean isActive = true;

    static {
        // Runs once when the class loads, before any activity exists, so compat views can inflate
        // vector resources from the first screen on.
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
        // Done in attachBaseContext because it runs before onCreate, so classes in secondary dex
        // files can load during the rest of startup.
        androidx.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        // isActive starts true, and only the two callbacks below change it: onStop sets it to false
        // and onStart sets it back to true.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onStop(LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStop(owner);
                isActive = false;
            }

            @Override
            public void onStart(LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStart(owner);
                isActive = true;
            }
        });

        // Initialized explicitly with an empty builder, which gives the default settings; this
        // must happen before any WorkManager.getInstance call.
        WorkManager.initialize(
                this,
                new Configuration.Builder()
                        .build()
        );

        packageName = getApplicationContext().getPackageName();
        appName = getString(R.string.app_name);

        // Set after appContext, so code that uses the database from here on can also reach the
        // context.
        database = ClipboardMessageDatabase.getInstance(this);
        FirebaseApp.initializeApp(this);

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
