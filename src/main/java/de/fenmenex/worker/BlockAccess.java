package de.fenmenex.worker;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Block access for FenmenexWorker: reads and writes blocks through the world's chunks. A block in a
 * chunk that is not loaded reads as "Empty" (0).
 */
public final class BlockAccess {

    private BlockAccess() { }

    public static int getBlock(World world, int x, int y, int z) {
        WorldChunk chunk = getChunkIfLoaded(world, chunkIndex(x, z));
        return chunk != null ? chunk.getBlock(x, y, z) : 0;
    }

    @Nullable
    public static BlockType getBlockType(World world, Vector3i pos) {
        return BlockType.getAssetMap().getAsset(getBlock(world, pos.x, pos.y, pos.z));
    }

    /** Sets the block by its type name, loading its chunk; an unknown name changes nothing. */
    public static void setBlock(World world, int x, int y, int z, String blockTypeName) {
        int id = BlockType.getAssetMap().getIndex(blockTypeName);
        if (id < 0) return;
        world.getChunkStore().loadChunk(chunkIndex(x, z)).setBlock(x, y, z, id);
    }

    /** Whether the chunk holds the block anywhere. */
    public static boolean chunkContains(World world, Ref<ChunkStore> chunkRef, int blockId) {
        WorldChunk chunk = world.getChunkStore().getStore().getComponent(chunkRef, WorldChunk.getComponentType());
        return chunk != null && chunk.contains(blockId);
    }

    @Nullable
    public static WorldChunk getChunkIfLoaded(World world, long chunkIndex) {
        return world.getChunkStore().getChunk(chunkIndex);
    }

    private static long chunkIndex(int x, int z) {
        return ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z));
    }
}
