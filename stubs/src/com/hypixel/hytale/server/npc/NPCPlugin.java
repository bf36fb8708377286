// Stand-in for the Hytale server API (stubs/): NPC roles by index, and spawning NPCs.
package com.hypixel.hytale.server.npc;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import it.unimi.dsi.fastutil.Pair;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joml.Vector3d;

public final class NPCPlugin {
    private static final NPCPlugin INSTANCE = new NPCPlugin();

    private final List<String> roles = new CopyOnWriteArrayList<>();

    public static NPCPlugin get() { return INSTANCE; }

    /** The role's index, or Integer.MIN_VALUE for an unknown role. */
    public int getIndex(String roleName) {
        int index = roles.indexOf(roleName);
        return index >= 0 ? index : Integer.MIN_VALUE;
    }

    public synchronized void registerRole(String roleName) {
        if (!roles.contains(roleName)) roles.add(roleName);
    }

    /** Spawns an NPC of the role at the position; the last two arguments are not used by the stand-in. */
    public Pair<Ref<EntityStore>, NPCEntity> spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position,
                                                         Rotation3f rotation, Object model, Object onSpawn) {
        NPCEntity npc = new NPCEntity(new Role(roleIndex));
        Ref<EntityStore> ref = store.addEntity(Map.of(
            NPCEntity.getComponentType(), npc,
            UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()),
            TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position)),
            MarkedEntitySupport.getComponentType(), new MarkedEntitySupport(),
            ModelComponent.getComponentType(), new ModelComponent()));
        return Pair.of(ref, npc);
    }
}
