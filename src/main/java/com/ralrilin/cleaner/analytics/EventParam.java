/*
 * An immutable key/value pair for one analytics event; toString renders it as "key: value" for
 * YandexMetrica.
 */
package com.ralrilin.cleaner.analytics;

import java.util.Locale;

public class EventParam {
    public final String key;
    public final String value;

    public EventParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s: %s", key, value);
    }
}
