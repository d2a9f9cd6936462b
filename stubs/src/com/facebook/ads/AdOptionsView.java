// Stand-in for the Facebook Audience Network ad options view that the word lists put in a native
// ad's choices container: a small "Ad" label.
package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

public class AdOptionsView extends TextView {

    public AdOptionsView(Context context, NativeAd nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
        setText("Ad");
    }
}
