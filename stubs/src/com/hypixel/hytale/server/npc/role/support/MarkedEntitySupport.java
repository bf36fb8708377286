// Stand-in for the Hytale server API (stubs/): the entities an NPC has marked, by name and by slot.
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MarkedEntitySupport implements Component {
    private static final ComponentType<EntityStore, MarkedEntitySupport> TYPE = new ComponentType<>();

    private final Map<String, Ref<EntityStore>> byName = new ConcurrentHashMap<>();
    private final Map<Integer, Ref<EntityStore>> bySlot = new ConcurrentHashMap<>();

    public static ComponentType<EntityStore, MarkedEntitySupport> getComponentType() { return TYPE; }

    public void setMarkedEntity(String name, Ref<EntityStore> ref) { byName.put(name, ref); }

    public void setMarkedEntity(int slot, Ref<EntityStore> ref) { bySlot.put(slot, ref); }

    public Ref<EntityStore> getMarkedEntity(String name) { return byName.get(name); }
}
