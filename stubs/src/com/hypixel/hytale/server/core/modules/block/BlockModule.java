// Stand-in for the Hytale server API (stubs/): block components by world position.
package com.hypixel.hytale.server.core.modules.block;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class BlockModule {
    private BlockModule() { }

    /** The component of that type at the position, or null; container blocks are the only ones with one. */
    @SuppressWarnings("unchecked")
    public static <T extends Component> T getComponent(ComponentType<ChunkStore, T> type, World world, int x, int y, int z) {
        if (type != ItemContainerBlock.getComponentType()) return null;
        WorldChunk chunk = world.getChunkStore().getChunk(
            ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z)));
        return chunk == null ? null : (T) chunk.getContainer(x, y, z);
    }
}
