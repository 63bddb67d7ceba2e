/*
 * Builds analytics hits as insertion-ordered maps from plain field names to string values, leaving
 * out nulls; build returns a copy.
 */
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics v3's hit builder: a hit is the map of its named fields; null
 * fields are left out.
 */
public class MapBuilder {

    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    private MapBuilder set(String name, Object value) {
        if (value != null) {
            fields.put(name, String.valueOf(value));
        }
        return this;
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().set("type", "event").set("category", category).set("action", action)
                .set("label", label).set("value", value);
    }

    public static MapBuilder createItem(String transactionId, String name, String sku, String category,
                                        Double price, Long quantity, String currencyCode) {
        return new MapBuilder().set("type", "item").set("transactionId", transactionId).set("name", name)
                .set("sku", sku).set("category", category).set("price", price).set("quantity", quantity)
                .set("currency", currencyCode);
    }

    public Map<String, String> build() {
        return new LinkedHashMap<String, String>(fields);
    }
}
