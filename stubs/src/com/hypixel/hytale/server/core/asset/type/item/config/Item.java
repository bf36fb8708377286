// Stand-in for the Hytale server API (stubs/): an item asset; one that is also a block names that block.
package com.hypixel.hytale.server.core.asset.type.item.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Item {
    private static final Map<String, Item> ITEMS = new ConcurrentHashMap<>();

    private final String blockId;

    private Item(String blockId) { this.blockId = blockId; }

    /** Registers the item; blockId is null for an item that is no block. */
    public static void register(String id, String blockId) { ITEMS.put(id, new Item(blockId)); }

    public static Item get(String id) { return ITEMS.get(id); }

    public String getBlockId() { return blockId; }
}
