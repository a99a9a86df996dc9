// Stand-in for Google Analytics' hit builders: each builds the map of fields a Tracker sends.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public ScreenViewBuilder addProduct(com.google.android.gms.analytics.ecommerce.Product product) {
            // Each call replaces the last product, where the real builder keeps every product
            // added.
            hit.put("product", product.toString());
            return this;
        }

        public ScreenViewBuilder setProductAction(com.google.android.gms.analytics.ecommerce.ProductAction action) {
            hit.put("productAction", action.toString());
            return this;
        }

        public ScreenViewBuilder addImpression(com.google.android.gms.analytics.ecommerce.Product product, String list) {
            hit.put("impression", list + ":" + product);
            return this;
        }

        public Map<String, String> build() {
            // Keys are plain names here, not the real builder's &-prefixed protocol parameters.
            hit.put("type", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }

        public EventBuilder set(String name, String value) {
            hit.put(name, value);
            return this;
        }

        public Map<String, String> build() {
            hit.put("type", "event");
            return hit;
        }
    }
}
