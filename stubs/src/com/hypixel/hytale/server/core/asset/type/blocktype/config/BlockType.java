// Stand-in for the Hytale server API (stubs/): block types by index; "Empty" is index 0.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BlockType {
    private static final AssetMap ASSETS = new AssetMap();

    private final String id;
    private final String parent;
    private final int containerCapacity;

    public BlockType(String id, String parent, int containerCapacity) {
        this.id = id; this.parent = parent; this.containerCapacity = containerCapacity;
    }

    public static AssetMap getAssetMap() { return ASSETS; }

    public String getId() { return id; }

    /** Slots of the item container that the block gets where it is set; 0 for no container. */
    public int getContainerCapacity() { return containerCapacity; }

    public static final class AssetMap {
        private final List<BlockType> byIndex = new ArrayList<>();
        private final Map<String, Integer> indices = new ConcurrentHashMap<>();

        private AssetMap() { register(new BlockType("Empty", null, 0)); }

        /** Adds the block type, or replaces the one of the same name under its index. */
        public synchronized void register(BlockType type) {
            Integer index = indices.get(type.id);
            if (index != null) { byIndex.set(index, type); return; }
            indices.put(type.id, byIndex.size());
            byIndex.add(type);
        }

        public int getIndex(String name) { return indices.getOrDefault(name, Integer.MIN_VALUE); }

        public synchronized BlockType getAsset(int index) {
            return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null;
        }

        public synchronized Set<String> getChildren(String name) {
            Set<String> children = new LinkedHashSet<>();
            for (BlockType type : byIndex) if (name.equals(type.parent)) children.add(type.id);
            return children;
        }
    }
}
