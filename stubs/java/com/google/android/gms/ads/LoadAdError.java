// Stand-in for the Google Mobile Ads SDK: the error a failed request reports.
package com.google.android.gms.ads;

/**
 * Carries no code or message here, unlike the SDK's error.
 */
public class LoadAdError {
}
