// Stand-in for the Hytale server API (stubs/): the blocks of one 32 x 32-column chunk, heights 0..319.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WorldChunk implements Component {
    private static final ComponentType<ChunkStore, WorldChunk> TYPE = new ComponentType<>();

    /** Block ids by position in the chunk; a position never set is "Empty" (0). */
    private final Map<Integer, Integer> blocks = new ConcurrentHashMap<>();
    private final Map<Integer, ItemContainerBlock> containers = new ConcurrentHashMap<>();

    public static ComponentType<ChunkStore, WorldChunk> getComponentType() { return TYPE; }

    private static int key(int x, int y, int z) { return (y * 32 + Math.floorMod(z, 32)) * 32 + Math.floorMod(x, 32); }

    public int getBlock(int x, int y, int z) { return y < 0 || y > 319 ? 0 : blocks.getOrDefault(key(x, y, z), 0); }

    /** Sets the block; a container block gets a new, empty container, which any other block drops. */
    public void setBlock(int x, int y, int z, int blockId) {
        if (y < 0 || y > 319) return;
        int key = key(x, y, z);
        if (blockId == 0) blocks.remove(key); else blocks.put(key, blockId);
        BlockType type = BlockType.getAssetMap().getAsset(blockId);
        if (type != null && type.getContainerCapacity() > 0) containers.put(key, new ItemContainerBlock(type.getContainerCapacity()));
        else containers.remove(key);
    }

    public boolean contains(int blockId) { return blocks.containsValue(blockId); }

    public ItemContainerBlock getContainer(int x, int y, int z) { return containers.get(key(x, y, z)); }
}
