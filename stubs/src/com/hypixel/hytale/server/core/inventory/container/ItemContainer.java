// Stand-in for the Hytale server API (stubs/): slots of item stacks.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public abstract class ItemContainer {
    public abstract int getCapacity();

    public abstract ItemStack getItemStack(short slot);

    /** Puts the stack on a slot of the same item, else on the first empty slot; returns what found no slot, or null. */
    public abstract ItemStack addItemStack(ItemStack stack);

    /** Replaces a slot's stack; null empties it. */
    public abstract void setItemStackForSlot(short slot, ItemStack stack);
}
