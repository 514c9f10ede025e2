/*
 * Holds, in final fields set once at construction, the settings for one cleaning-completion
 * screen: the titles, the counter kind, a path and size, both ad placements, an end icon and the
 * completion details. The fields are package-private, so code in this package reads them directly.
 */
package com.ralrilin.cleaner.completion;

import com.ralrilin.cleaner.ads.AdPlacement;

public class CleanRequest {

  final int counterType;
  final String path;
  final long size;
  final AdPlacement interstitialPlacement;
  final AdPlacement nativePlacement;
  final int endIcon;
  final boolean showCounter;
  final CompletionData completionData;
  final String title;
  final String label;

  public CleanRequest(String title, int counterType, String path, long size, AdPlacement interstitialPlacement, AdPlacement nativePlacement, int endIcon, CompletionData completionData) {
    // The short form uses an empty label and always sets showCounter to true.
    this(title, "", counterType, path, size, true, interstitialPlacement, nativePlacement, endIcon, completionData);
  }

  /**
   * Copies each argument into its field as given, with no checks, so null placements, an empty
   * title or a negative size pass through unchanged.
   */
  public CleanRequest(String title, String label, int counterType, String path, long size, boolean showCounter, AdPlacement interstitialPlacement, AdPlacement nativePlacement, int endIcon, CompletionData completionData) {
    this.title = title;
    this.counterType = counterType;
    this.path = path;
    this.size = size;
    this.completionData = completionData;
    this.showCounter = showCounter;
    this.endIcon = endIcon;
    this.interstitialPlacement = interstitialPlacement;
    this.nativePlacement = nativePlacement;
    this.label = label;
  }
}
