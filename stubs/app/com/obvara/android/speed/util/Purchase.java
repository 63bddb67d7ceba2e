package com.obvara.android.speed.util;

/**
 * Stand-in for Google Play in-app billing's purchase. The billing stand-in makes none, as it
 * answers every purchase unpaid.
 */
public class Purchase {

    private final String sku;
    private final String orderId;

    public Purchase(String sku, String orderId) {
        this.sku = sku;
        this.orderId = orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }
}
