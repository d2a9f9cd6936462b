// Stand-in for the Facebook Audience Network ad type that the listeners report: implemented by the
// placeholder InterstitialAd and NativeAd of this folder.
package com.facebook.ads;

public interface Ad {
}
