package com.obvara.android.speed.util;

import java.util.Set;

/**
 * Stand-in for Google Play in-app billing's inventory: the SKUs owned.
 */
public class Inventory {

    private final Set<String> ownedSkus;

    Inventory(Set<String> ownedSkus) {
        this.ownedSkus = ownedSkus;
    }

    public boolean hasPurchase(String sku) {
        return ownedSkus.contains(sku);
    }
}
