// Stand-in for the Hytale server API (stubs/): the server's worlds and online players.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joml.Vector3d;

public final class Universe {
    private static final Universe INSTANCE = new Universe();

    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();

    public static Universe get() { return INSTANCE; }

    public Map<String, World> getWorlds() { return worlds; }

    public World getWorld(UUID uuid) {
        for (World world : worlds.values()) if (world.getUuid().equals(uuid)) return world;
        return null;
    }

    public List<PlayerRef> getPlayers() { return players; }

    public World addWorld(String name) {
        World world = new World(name);
        worlds.put(name, world);
        return world;
    }

    public void removeWorld(World world) {
        worlds.remove(world.getName());
        world.stop();
    }

    /** Puts a player online: a player entity (36 storage slots) in the world at the position. */
    public PlayerRef addPlayer(World world, Vector3d position) {
        UUID uuid = UUID.randomUUID();
        world.getEntityStore().getStore().addEntity(Map.of(
            UUIDComponent.getComponentType(), new UUIDComponent(uuid),
            TransformComponent.getComponentType(), new TransformComponent(position),
            Player.getComponentType(), new Player(new Inventory(new SimpleItemContainer(36)))));
        PlayerRef player = new PlayerRef(uuid, world.getUuid(), new Transform(position));
        players.add(player);
        return player;
    }

    /**
     * Only drops the player from the online list; the player's entity stays in its world's store,
     * while in Hytale a leaving player's entity is removed.
     */
    public void removePlayer(PlayerRef player) { players.remove(player); }
}
