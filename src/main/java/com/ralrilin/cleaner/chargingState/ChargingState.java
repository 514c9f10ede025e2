/*
 * Immutable value object: all three fields are final and set once by the constructor, so a new
 * state replaces an old one instead of updating it.
 */
package com.ralrilin.cleaner.chargingState;

/**
 * The battery values the charging screen shows, as ChargingStateActivity reads them from the
 * battery broadcast. Empty texts make the dialog show its fallback.
 */
public class ChargingState {
    public final String chargingType;
    public final String health;
    public final int percentage;

    public ChargingState(String chargingType, String health, int percentage) {
        this.chargingType = chargingType;
        this.health = health;
        this.percentage = percentage;
    }
}
