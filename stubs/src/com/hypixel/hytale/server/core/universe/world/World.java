// Stand-in for the Hytale server API (stubs/): a world with its own thread, its chunks and its entities.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3d;

public final class World implements Executor {
    /** Blocks an NPC walks each tick; this stands for the roles' AI. */
    private static final double NPC_STEP = 0.5;
    private static final long TICK_MS = 50;

    private final String name;
    private final UUID uuid = UUID.randomUUID();
    private final ChunkStore chunkStore = new ChunkStore();
    private final EntityStore entityStore = new EntityStore();
    private final ScheduledExecutorService thread;

    public World(String name) {
        this.name = name;
        thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "World-" + name);
            t.setDaemon(true);
            return t;
        });
        thread.scheduleAtFixedRate(this::moveNpcs, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    public String getName() { return name; }

    public UUID getUuid() { return uuid; }

    /** Queues the task onto the world's thread. */
    @Override public void execute(Runnable task) { thread.execute(task); }

    public ChunkStore getChunkStore() { return chunkStore; }

    public EntityStore getEntityStore() { return entityStore; }

    public Ref<EntityStore> getEntityRef(UUID entityUuid) {
        List<Ref<EntityStore>> found = new ArrayList<>();
        entityStore.getStore().forEachChunk((chunk, store) -> {
            for (int i = 0; i < chunk.size(); i++) {
                UUIDComponent id = chunk.getComponent(i, UUIDComponent.getComponentType());
                if (id != null && id.getUuid().equals(entityUuid)) found.add(chunk.getReferenceTo(i));
            }
        });
        return found.isEmpty() ? null : found.get(0);
    }

    public void stop() { thread.shutdownNow(); }

    /** Each NPC walks a fixed step toward the entity marked as its "LockedTarget". */
    private void moveNpcs() {
        Store<EntityStore> store = entityStore.getStore();
        store.forEachChunk((chunk, s) -> {
            for (int i = 0; i < chunk.size(); i++) {
                MarkedEntitySupport marks = chunk.getComponent(i, MarkedEntitySupport.getComponentType());
                Ref<EntityStore> target = marks == null ? null : marks.getMarkedEntity("LockedTarget");
                TransformComponent to = target == null ? null : store.getComponent(target, TransformComponent.getComponentType());
                TransformComponent self = chunk.getComponent(i, TransformComponent.getComponentType());
                if (to == null || self == null) continue;
                Vector3d way = new Vector3d(to.getPosition()).sub(self.getPosition());
                double length = way.length();
                // Moves in a straight line through any block and snaps onto the target within one
                // step; Hytale NPCs are steered by their role and collide with blocks.
                self.setPosition(length <= NPC_STEP ? new Vector3d(to.getPosition())
                    : new Vector3d(self.getPosition()).add(way.mul(NPC_STEP / length)));
            }
        });
    }
}
