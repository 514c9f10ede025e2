package com.ralrilin.cleaner.completion;

import com.ralrilin.cleaner.ads.AdPlacement;

/**
 * Immutable set of parameters for one cleaning run: what to clean, its size, the ad placements and
 * the completion data. Fields are package-private.
 */
public class CleanRequest {

  final int count;
  final String path;
  final long size;
  final AdPlacement primaryType;
  final AdPlacement secondaryType;
  final int requestType;
  final boolean silent;
  final CompletionData completionData;
  final String title;
  final String label;

  public CleanRequest(String title, int count, String path, long size, AdPlacement primaryType, AdPlacement secondaryType, int requestType, CompletionData completionData) {
    // The short form uses an empty label and always sets silent to true.
    this(title, "", count, path, size, true, primaryType, secondaryType, requestType, completionData);
  }

  public CleanRequest(String title, String label, int count, String path, long size, boolean silent, AdPlacement primaryType, AdPlacement secondaryType, int requestType, CompletionData completionData) {
    this.title = title;
    this.count = count;
    this.path = path;
    this.size = size;
    this.completionData = completionData;
    this.silent = silent;
    this.requestType = requestType;
    this.primaryType = primaryType;
    this.secondaryType = secondaryType;
    this.label = label;
  }
}
