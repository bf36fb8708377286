// Stand-in for the Hytale server API (stubs/): the item container of a container block.
package com.hypixel.hytale.server.core.modules.block.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class ItemContainerBlock implements Component {
    private static final ComponentType<ChunkStore, ItemContainerBlock> TYPE = new ComponentType<>();

    private final SimpleItemContainer itemContainer;

    public ItemContainerBlock(int capacity) { itemContainer = new SimpleItemContainer(capacity); }

    public static ComponentType<ChunkStore, ItemContainerBlock> getComponentType() { return TYPE; }

    public SimpleItemContainer getItemContainer() { return itemContainer; }
}
