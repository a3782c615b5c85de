// Stand-in for Google Mobile Ads (play-services-ads): no ad service here.
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;

    public LoadAdError(int code) { this.code = code; }

    public int getCode() { return code; }
}
