// Stand-in for Play services' Google+ API entry (com.google.android.gms.plus.Plus): the API and
// scope handed to GoogleApiClient.Builder. The stand-in client accepts them and does nothing more.
package com.google.android.gms.plus;

public final class Plus {

    /**
     * The Google+ service, for GoogleApiClient.Builder.addApi.
     */
    public static final Object API = new Object();

    /**
     * The Google+ sign-in scope (obfuscated name), for GoogleApiClient.Builder.a.
     */
    public static final String e = "plus.login";

    private Plus() {
    }

    public static final class PlusOptions {

        private PlusOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }
}
