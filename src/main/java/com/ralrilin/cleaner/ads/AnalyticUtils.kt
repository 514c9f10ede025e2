/*
 * Keeps two running ad-revenue totals in the "AnalyticUtils" shared preferences and reports them
 * to Firebase Analytics and YandexMetrica. logLtv adds each value to a lifetime total that is
 * never reset, and fires each threshold event only once, remembered by a boolean flag stored under
 * the event's name. logRevenue adds to a separate total and, once that total reaches 0.01, reports
 * it and sets it back to zero. Doubles are stored as their raw 64-bit patterns in Long slots, so
 * every reader and writer must convert with the same bit functions.
 */
package com.ralrilin.cleaner.ads

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.yandex.metrica.YandexMetrica
import timber.log.Timber

object AnalyticUtils {
    /**
     * Adds value to current as is, with no unit conversion, and persists the sum under
     * "value_ltv". The caller passes the value it just read, so the stored total is read and then
     * rewritten, not incremented in place.
     */
    private fun accumulateLtv(context: Context, value: Double, current: Double): Double {
        val sharedPreferences = context.getSharedPreferences("AnalyticUtils", Context.MODE_PRIVATE)
        val newValue = value + current
        Timber.tag("AnalyticUtils").d("currentValue=$current; newValue=$newValue")
        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // read in this process already sees the new sum.
        sharedPreferences.edit().putLong("value_ltv", newValue.toRawBits()).apply()
        return newValue
    }

    /**
     * Same read-then-rewrite as accumulateLtv but under "value_micros"; the value is added
     * unchanged with no scaling, e.g. current 0.004 plus value 0.003 stores 0.007.
     */
    private fun accumulateMicros(
        context: Context,
        value: Double,
        current: Double
    ): Double {
        val sharedPreferences = context.getSharedPreferences("AnalyticUtils", Context.MODE_PRIVATE)
        val newValue = value + current
        Timber.tag("AnalyticUtils").d("currentValue=$current; newValue=$newValue")
        sharedPreferences.edit().putLong("value_micros", newValue.toRawBits()).apply()
        return newValue
    }

    private fun readLtv(context: Context): Double {
        val sharedPreferences = context.getSharedPreferences("AnalyticUtils", Context.MODE_PRIVATE)
        // The default is the bit pattern of 0.0, so a key never written reads back as a total of
        // 0.0.
        return Double.fromBits(sharedPreferences.getLong("value_ltv", 0.0.toBits()))
    }

    private fun readMicros(context: Context): Double {
        val sharedPreferences = context.getSharedPreferences("AnalyticUtils", Context.MODE_PRIVATE)
        return Double.fromBits(sharedPreferences.getLong("value_micros", 0.0.toBits()))
    }

    /**
     * A missing key reads as false, so an event counts as unsent until setFlag stores true under
     * the same name.
     */
    private fun hasFlag(context: Context, key: String): Boolean {
        val sharedPreferences = context.getSharedPreferences("AnalyticUtils", Context.MODE_PRIVATE)
        return sharedPreferences.getBoolean(key, false)
    }

    private fun resetMicros(context: Context) {
        val sharedPreferences = context.getSharedPreferences("AnalyticUtils", Context.MODE_PRIVATE)
        // Writes 0.0 instead of removing the key; readMicros returns 0.0 in both cases.
        sharedPreferences.edit().putLong("value_micros", 0.0.toRawBits()).apply()
    }

    private fun setFlag(context: Context, key: String) {
        val sharedPreferences = context.getSharedPreferences("AnalyticUtils", Context.MODE_PRIVATE)
        sharedPreferences.edit().putBoolean(key, true).apply()
    }

    fun logLtv(context: Context, value: Double, currencyCode: String) {
        Timber.tag("AnalyticUtils").d("logLtv: value=$value")
        val current = readLtv(context)
        val newValue = accumulateLtv(context, value, current)
        // One bundle and one map serve every threshold event fired in this call, and both carry
        // the cumulative total, not the single value just added.
        val bundle = Bundle().apply {
            putDouble(FirebaseAnalytics.Param.VALUE, newValue)
            putString(FirebaseAnalytics.Param.CURRENCY, currencyCode)
        }
        val map = hashMapOf<String, Any>(
            "value" to newValue,
            "currency" to currencyCode
        )

        // Each threshold is checked on its own, in ascending order, so one call can fire several
        // events: a total rising from 0.02 to 0.09 fires ad_ltv_003, ad_ltv_005 and ad_ltv_008 in
        // that order. The flag is set only after both reports, so each event is sent at most once
        // while the preferences last.
        if (newValue >= 0.03 && !hasFlag(context, "ad_ltv_003")) {
            Firebase.analytics.logEvent("ad_ltv_003", bundle)
            YandexMetrica.reportEvent("ad_ltv_003", map)
            setFlag(context, "ad_ltv_003")
        }

        if (newValue >= 0.05 && !hasFlag(context, "ad_ltv_005")) {
            Firebase.analytics.logEvent("ad_ltv_005", bundle)
            YandexMetrica.reportEvent("ad_ltv_005", map)
            setFlag(context, "ad_ltv_005")
        }

        if (newValue >= 0.08 && !hasFlag(context, "ad_ltv_008")) {
            Firebase.analytics.logEvent("ad_ltv_008", bundle)
            YandexMetrica.reportEvent("ad_ltv_008", map)
            setFlag(context, "ad_ltv_008")
        }

        if (newValue >= 0.1 && !hasFlag(context, "ad_ltv_01")) {
            Firebase.analytics.logEvent("ad_ltv_01", bundle)
            YandexMetrica.reportEvent("ad_ltv_01", map)
            setFlag(context, "ad_ltv_01")
        }

        if (newValue >= 0.2 && !hasFlag(context, "ad_ltv_02")) {
            Firebase.analytics.logEvent("ad_ltv_02", bundle)
            YandexMetrica.reportEvent("ad_ltv_02", map)
            setFlag(context, "ad_ltv_02")
        }

        if (newValue >= 0.3 && !hasFlag(context, "ad_ltv_03")) {
            Firebase.analytics.logEvent("ad_ltv_03", bundle)
            YandexMetrica.reportEvent("ad_ltv_03", map)
            setFlag(context, "ad_ltv_03")
        }

        if (newValue >= 0.4 && !hasFlag(context, "ad_ltv_04")) {
            Firebase.analytics.logEvent("ad_ltv_04", bundle)
            YandexMetrica.reportEvent("ad_ltv_04", map)
            setFlag(context, "ad_ltv_04")
        }

        if (newValue >= 0.5 && !hasFlag(context, "ad_ltv_05")) {
            Firebase.analytics.logEvent("ad_ltv_05", bundle)
            YandexMetrica.reportEvent("ad_ltv_05", map)
            setFlag(context, "ad_ltv_05")
        }

        if (newValue >= 0.6 && !hasFlag(context, "ad_ltv_06")) {
            Firebase.analytics.logEvent("ad_ltv_06", bundle)
            YandexMetrica.reportEvent("ad_ltv_06", map)
            setFlag(context, "ad_ltv_06")
        }

        if (newValue >= 0.7 && !hasFlag(context, "ad_ltv_07")) {
            Firebase.analytics.logEvent("ad_ltv_07", bundle)
            YandexMetrica.reportEvent("ad_ltv_07", map)
            setFlag(context, "ad_ltv_07")
        }

        if (newValue >= 0.8 && !hasFlag(context, "ad_ltv_08")) {
            Firebase.analytics.logEvent("ad_ltv_08", bundle)
            YandexMetrica.reportEvent("ad_ltv_08", map)
            setFlag(context, "ad_ltv_08")
        }

        if (newValue >= 0.9 && !hasFlag(context, "ad_ltv_09")) {
            Firebase.analytics.logEvent("ad_ltv_09", bundle)
            YandexMetrica.reportEvent("ad_ltv_09", map)
            setFlag(context, "ad_ltv_09")
        }

        // This is the highest threshold; after 1.0 the total keeps growing, but no further events
        // are sent.
        if (newValue >= 1.0 && !hasFlag(context, "ad_ltv_1")) {
            Firebase.analytics.logEvent("ad_ltv_1", bundle)
            YandexMetrica.reportEvent("ad_ltv_1", map)
            setFlag(context, "ad_ltv_1")
        }
    }

    fun logRevenue(context: Context, value: Double, currencyCode: String) {
        Timber.tag("AnalyticUtils").d("logRevenue: value=$value")
        val current = readMicros(context)
        val newValue = accumulateMicros(context, value, current)
        // Below 0.01 nothing is sent and the total carries over: values of 0.004 and then 0.007
        // give 0.011 on the second call, which is reported.
        if (newValue >= 0.01) {
            val bundle = Bundle().apply {
                putDouble(FirebaseAnalytics.Param.VALUE, newValue)
                putString(FirebaseAnalytics.Param.CURRENCY, currencyCode)
            }
            Firebase.analytics.logEvent("ad_revenue_001", bundle)
            val map = hashMapOf<String, Any>(
                "value" to newValue,
                "currency" to currencyCode
            )
            YandexMetrica.reportEvent("ad_revenue_001", map)
            // The whole total is cleared, so any amount above 0.01 that was just reported is not
            // carried into the next round.
            resetMicros(context)
        }
    }
}
