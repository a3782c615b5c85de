// Stand-in for Google Mobile Ads (play-services-ads): no ad server, so no ad ever loads or shows.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class RewardedAd {
    private static final int NO_AD = 3;

    public RewardedAd(Context context, String adUnitId) {}

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        callback.onRewardedAdFailedToLoad(new LoadAdError(NO_AD));
    }

    public boolean isLoaded() { return false; }

    public void show(Activity activity, RewardedAdCallback callback) {
        callback.onRewardedAdFailedToShow(NO_AD);
    }
}
