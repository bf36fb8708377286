// Stand-in for the Hytale server API (stubs/): a player's inventory; only its storage section.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

public final class Inventory {
    private final ItemContainer storage;

    public Inventory(ItemContainer storage) { this.storage = storage; }

    public ItemContainer getStorage() { return storage; }
}
