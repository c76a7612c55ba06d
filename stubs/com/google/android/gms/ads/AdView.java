// Stand-in for Google Mobile Ads' AdView, which no registry here serves: a plain view that
// holds the ad area; no ad service is reached, so the area stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * A plain View here, unlike the library's AdView, which is a ViewGroup holding the ad.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }
}
