// Stand-in for Google Mobile Ads (play-services-ads): no ad service here.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {}

    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
