// Stand-in for the Google Mobile Ads SDK: an Ad Manager request (targeting and location).
package com.google.android.gms.ads.admanager;

import android.location.Location;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdManagerAdRequest {
    private final Map<String, List<String>> customTargeting;
    private final Location location;

    private AdManagerAdRequest(Builder builder) {
        this.customTargeting = builder.customTargeting;
        this.location = builder.location;
    }

    public Map<String, List<String>> getCustomTargeting() { return customTargeting; }

    public Location getLocation() { return location; }

    public static class Builder {
        private final Map<String, List<String>> customTargeting = new LinkedHashMap<>();
        private Location location;

        public Builder addCustomTargeting(String key, String value) {
            List<String> values = new ArrayList<>();
            values.add(value);
            customTargeting.put(key, values);
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            customTargeting.put(key, new ArrayList<>(values));
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdManagerAdRequest build() { return new AdManagerAdRequest(this); }
    }
}
