// Stand-in for the Hytale server API (stubs/): the player component of a player's entity.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class Player implements Component {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>();

    private final Inventory inventory;

    public Player(Inventory inventory) { this.inventory = inventory; }

    public static ComponentType<EntityStore, Player> getComponentType() { return TYPE; }

    public Inventory getInventory() { return inventory; }
}
