/*
 * Declares an empty Thread subclass, the type SpeedTestManager keeps as its worker.
 */
package com.ralrilin.cleaner.favouriteTools.speedtest.client;

public class SpeedTestThread extends Thread {
}
