// Stand-in for the Google Mobile Ads SDK's AdRequest: a request carries nothing in the stand-in.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
