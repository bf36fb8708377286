// Stand-in for the Hytale server API (stubs/): an NPC's role.
package com.hypixel.hytale.server.npc.role;

public final class Role {
    private final int roleIndex;

    public Role(int roleIndex) { this.roleIndex = roleIndex; }

    public int getRoleIndex() { return roleIndex; }
}
