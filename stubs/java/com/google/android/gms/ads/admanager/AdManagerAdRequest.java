// Stand-in for the Google Mobile Ads SDK: an Ad Manager request. The stand-in serves no ads, so
// targeting and location are taken and not kept.
package com.google.android.gms.ads.admanager;

import android.location.Location;

import java.util.List;

public class AdManagerAdRequest {
    public static class Builder {
        public Builder addCustomTargeting(String key, List<String> values) {
            return this;
        }

        public Builder setLocation(Location location) {
            return this;
        }

        public AdManagerAdRequest build() { return new AdManagerAdRequest(); }
    }
}
