// Stand-in for Google's User Messaging Platform ConsentRequestParameters: carries nothing here.
package com.google.android.ump;

public class ConsentRequestParameters {

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
