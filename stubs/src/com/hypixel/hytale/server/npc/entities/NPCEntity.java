// Stand-in for the Hytale server API (stubs/): the NPC component of an NPC's entity.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

public final class NPCEntity implements Component {
    private static final ComponentType<EntityStore, NPCEntity> TYPE = new ComponentType<>();

    private final Role role;

    public NPCEntity(Role role) { this.role = role; }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() { return TYPE; }

    public Role getRole() { return role; }
}
