// Stand-in for Google Mobile Ads (play-services-ads): no ad service here.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {}
    public void onRewardedAdFailedToLoad(int errorCode) {}
    public void onRewardedAdFailedToLoad(LoadAdError error) { onRewardedAdFailedToLoad(error.getCode()); }
}
