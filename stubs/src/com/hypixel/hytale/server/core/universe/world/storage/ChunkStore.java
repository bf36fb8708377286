// Stand-in for the Hytale server API (stubs/): a world's loaded chunks, each an entity with a WorldChunk.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ChunkStore {
    private final Store<ChunkStore> store = new Store<>();
    private final Map<Long, Ref<ChunkStore>> loaded = new ConcurrentHashMap<>();

    public Store<ChunkStore> getStore() { return store; }

    /** The chunk's reference, or null when it is not loaded. */
    public Ref<ChunkStore> getChunkReference(long index) { return loaded.get(index); }

    public WorldChunk getChunk(long index) {
        Ref<ChunkStore> ref = loaded.get(index);
        return ref == null ? null : store.getComponent(ref, WorldChunk.getComponentType());
    }

    /** The chunk, loaded (empty) first when it is not. */
    public WorldChunk loadChunk(long index) {
        Ref<ChunkStore> ref = loaded.computeIfAbsent(index,
            i -> store.addEntity(Map.of(WorldChunk.getComponentType(), new WorldChunk())));
        return store.getComponent(ref, WorldChunk.getComponentType());
    }

    /** Unloads the chunk; its blocks are gone with it. */
    public void unloadChunk(long index) {
        Ref<ChunkStore> ref = loaded.remove(index);
        if (ref != null) store.removeEntity(ref, RemoveReason.UNLOAD);
    }
}
