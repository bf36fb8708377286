// Stand-in for the Hytale server API (stubs/): an item container of a fixed number of slots.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class SimpleItemContainer extends ItemContainer {
    private final ItemStack[] slots;

    public SimpleItemContainer(int capacity) { slots = new ItemStack[capacity]; }

    @Override public int getCapacity() { return slots.length; }

    @Override public synchronized ItemStack getItemStack(short slot) { return slots[slot]; }

    /**
     * Merges into one same-item slot with no stack limit; Hytale caps each stack at the item's
     * maximum and spills the rest into further slots.
     */
    @Override public synchronized ItemStack addItemStack(ItemStack stack) {
        int empty = -1;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) { if (empty < 0) empty = i; }
            else if (slots[i].getItemId().equals(stack.getItemId())) {
                slots[i] = new ItemStack(stack.getItemId(), slots[i].getQuantity() + stack.getQuantity());
                return null;
            }
        }
        if (empty < 0) return stack;
        slots[empty] = stack;
        return null;
    }

    @Override public synchronized void setItemStackForSlot(short slot, ItemStack stack) { slots[slot] = stack; }
}
