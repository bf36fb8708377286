// Stand-in for the Hytale server API (stubs/): a quantity of one item.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;

public final class ItemStack {
    private final String itemId;
    private final int quantity;

    public ItemStack(String itemId, int quantity) { this.itemId = itemId; this.quantity = quantity; }

    public String getItemId() { return itemId; }

    public int getQuantity() { return quantity; }

    /** The registered item of this id, or null. */
    public Item getItem() { return Item.get(itemId); }
}
