/*
 * Holds the settings for one intermediate completion screen: counter type and value, whether the
 * running counter shows, description text, animation asset, final icon, ad placements and the
 * CompletionData for the next screen. The fields are final and package-private, and each is set
 * once in a constructor.
 */
package com.ralrilin.cleaner.fragmentWrapper;

import com.ralrilin.cleaner.ads.AdPlacement;
import com.ralrilin.cleaner.completion.CompletionData;

public class IntermediateFragmentData {
    final AdPlacement interstitialID;
    final AdPlacement nativeID;
    final int typeOfCounter;
    final long enumeratedValue;
    final boolean canShowEnumerated;
    final String cleanDescription;
    final String animationAssetName;
    final CompletionData data;
    final int endAnimIcon;

    /**
     * Shorter form that always shows the running counter, passing canShowEnumerated as true to the
     * full constructor.
     */
    public IntermediateFragmentData(String cleanDescription, int typeOfCounter, String animationAssetName,
                                    long enumeratedValue, AdPlacement interstitialID, AdPlacement nativeID,
                                    int endAnimIcon, CompletionData completionFragmentData)
    {
        this(cleanDescription, typeOfCounter, animationAssetName, enumeratedValue,
                true, interstitialID, nativeID, endAnimIcon, completionFragmentData);
    }

    /**
     * No argument is checked; nulls are stored as given.
     */
    public IntermediateFragmentData(String cleanDescription, int typeOfCounter, String animationAssetName,
                                    long enumeratedValue, boolean canShowEnumerated, AdPlacement interstitialID,
                                    AdPlacement nativeID, int endAnimIcon, CompletionData completionFragmentData)
    {
        this.cleanDescription = cleanDescription;
        this.typeOfCounter = typeOfCounter;
        this.animationAssetName = animationAssetName;
        this.enumeratedValue = enumeratedValue;
        this.data = completionFragmentData;
        this.canShowEnumerated = canShowEnumerated;
        this.endAnimIcon = endAnimIcon;
        this.interstitialID = interstitialID;
        this.nativeID = nativeID;
    }
}
