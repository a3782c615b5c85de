// Stand-in for Google Mobile Ads (play-services-ads): no ad service here.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {}
