// Tests of the chests' lifecycle: registration (job 3), the per-player limit (job 4), removal (job 8)
// and restart (job 9).
package de.fenmenex.worker;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.joml.Vector3d;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each test gets the "default" world and its own data folder from ServerTest. load() leaves the
 * player offline and start() also joins, so a test can arrange blocks and NPCs before the player
 * arrives.
 */
class ChestTest extends ServerTest {

    @Test
    void chestNearPlayerIsRegisteredAndOldNpcsRemoved() throws Exception {
        // Only the plugin is loaded, so both chests and the old NPCs are in place before the
        // player joins.
        load(FAST);
        // The finally block removes this world; stopAll only removes "default" and the field's
        // player.
        World other = Universe.get().addWorld("other");
        PlayerRef second = null;
        try {
            // The worker is in the second world, far from any player, and the marker is 200 blocks
            // out in "default". The test expects both to be removed.
            Ref<EntityStore> oldWorker = spawn(other, "FenmenexWorker", 500, 65, 500);
            Ref<EntityStore> oldMarker = spawn(world, "FenmenexMarker", 200, 65, 200);
            BlockAccess.setBlock(world, 0, 65, 0, "Furniture_Worker_Chest");
            BlockAccess.setBlock(world, 3, 76, 0, "Furniture_Worker_Chest"); // 11 above the player
            join();
            // await gives up after 15 s.
            await("chest registered", () -> chestsJson().contains("\"worldName\": \"default\""));
            String json = chestsJson();
            // This matches the exact pretty-printed layout, newlines and six-space indent
            // included, so any change in formatting fails the test.
            assertTrue(json.contains("\"x\": 0,\n      \"y\": 65,\n      \"z\": 0,"), json);
            assertTrue(json.contains("\"ownerUuid\": \"" + player.getUuid() + "\""), json);
            // The chest 11 blocks above the player must not be in the file.
            assertFalse(json.contains("\"y\": 76"), json);
            await("old NPCs removed", () -> !oldWorker.isValid() && !oldMarker.isValid());

            // A player in a second world, whose thread is busy while the first world scans the same
            // chunk coordinates: its chest is still registered by the scans queued meanwhile.
            other.execute(() -> { try { Thread.sleep(400); } catch (InterruptedException ignored) { } });
            // The chest is placed while the other world's thread sleeps in the task queued just
            // before.
            BlockAccess.setBlock(other, 5, 65, 5, "Furniture_Worker_Chest");
            second = Universe.get().addPlayer(other, new Vector3d(0.5, 65, 0.5));
            // The first world gets time to scan while the other world is still blocked for its 400
            // ms.
            Thread.sleep(200);
            // Joins an empty task queued on the other world after the sleeping one, so it returns
            // only once that world has worked through what was queued ahead of it.
            CompletableFuture.runAsync(() -> { }, other).join();
            assertTrue(chestsJson().contains("\"worldName\": \"other\""), chestsJson());
        } finally {
            // This runs even when an assertion fails, so the extra player and world do not leak
            // into later tests.
            if (second != null) Universe.get().removePlayer(second);
            Universe.get().removeWorld(other);
        }
    }

    @Test
    void chestOverTheLimitIsReturned() throws Exception {
        // With a limit of 1, only one of the two chests placed below can be kept.
        load(FAST + ", \"maxActiveChests\": 1");
        BlockAccess.setBlock(world, 0, 65, 0, "Furniture_Worker_Chest");
        BlockAccess.setBlock(world, 2, 65, 0, "Furniture_Worker_Chest");
        // Both chests exist before the player joins.
        join();
        // This waits for any message to reach the player.
        await("player told", () -> !player.getMessages().isEmpty());
        // The test expects the chest at x 2 to be taken out and the one at x 0 to stay.
        assertEquals("Empty", block(2, 65, 0));
        assertEquals("Furniture_Worker_Chest", block(0, 65, 0));
        await("chest registered", () -> chestsJson().contains("\"x\": 0"));
        assertFalse(chestsJson().contains("\"x\": 2"));
        // The returned chest is expected in storage slot 0 as a single item.
        ItemStack returned = get(world.getEntityRef(player.getUuid()), Player.getComponentType())
            .getInventory().getStorage().getItemStack((short) 0);
        assertEquals("Furniture_Worker_Chest", returned.getItemId());
        assertEquals(1, returned.getQuantity());
        // The exact text, including the count "(1/1)", is compared.
        assertEquals("Maximum workers reached (1/1)! Worker chest returned to inventory.",
            player.getMessages().get(0).getRawText());
    }

    @Test
    void chestInUnloadedChunkStaysRegistered() throws Exception {
        start(FAST);
        // The test takes x 40 to fall in chunk (1, 0), the chunk it unloads below.
        BlockAccess.setBlock(world, 40, 65, 0, "Furniture_Worker_Chest");
        await("chest registered", () -> chestsJson().contains("\"x\": 40"));
        // Once unloaded, getBlock reads the chest as 0, yet the registration is expected to stay
        // in chests.json.
        world.getChunkStore().unloadChunk(ChunkUtil.indexChunk(1, 0));
        Thread.sleep(500); // ten scans
        assertTrue(chestsJson().contains("\"x\": 40"));
    }

    @Test
    void removedChestLosesItsWorkerAndCount() throws Exception {
        // The limit of 1 makes the later chest at (2, 65, 2) a check that the owner's count went
        // down.
        start(FAST + ", \"maxActiveChests\": 1");
        // The rock gives the worker a target, so both a worker and a marker appear.
        BlockAccess.setBlock(world, 10, 65, 0, "Rock_Stone");
        chestWith("Rock_Stone");
        await("worker and marker", () -> npcs("FenmenexWorker").size() == 1 && npcs("FenmenexMarker").size() == 1);
        // Setting the block to "Empty" removes the chest.
        BlockAccess.setBlock(world, 0, 65, 0, "Empty");
        await("worker and marker despawned", () -> npcs("FenmenexWorker").isEmpty() && npcs("FenmenexMarker").isEmpty());
        await("chest unregistered", () -> chestsJson().contains("\"chests\": []"));
        // The owner's count dropped, so a new chest is within the limit of 1.
        BlockAccess.setBlock(world, 2, 65, 2, "Furniture_Worker_Chest");
        await("new chest registered", () -> chestsJson().contains("\"x\": 2"));
        // The new chest is still in the world and was not handed back.
        assertEquals("Furniture_Worker_Chest", block(2, 65, 2));
    }

    @Test
    void workerVanishingAsItsChestGoesIsNotRespawned() throws Exception {
        start(FAST);
        chestWith("Rock_Stone");
        await("worker", () -> npcs("FenmenexWorker").size() == 1);
        // get(0) is the only worker, since the await above saw exactly one.
        Ref<EntityStore> worker = npcs("FenmenexWorker").get(0);
        // The world's thread is held while both ticks queue their work for the chest.
        world.execute(() -> {
            // The worker and its chest go in one task, so no tick can run between the two
            // removals.
            world.getEntityStore().getStore().removeEntity(worker, RemoveReason.REMOVE);
            BlockAccess.setBlock(world, 0, 65, 0, "Empty");
            try { Thread.sleep(300); } catch (InterruptedException ignored) { }
        });
        await("chest unregistered", () -> chestsJson().contains("\"chests\": []"));
        Thread.sleep(300); // six ticks
        // The vanished worker of a chest that is gone must not be replaced.
        assertTrue(npcs("FenmenexWorker").isEmpty());
    }

    @Test
    void restartSavesAndResumesTheChest() throws Exception {
        start(FAST);
        // Five rocks, x 4..8, in a row east of the chest.
        for (int x = 4; x <= 8; x++) BlockAccess.setBlock(world, x, 65, 0, "Rock_Stone");
        chestWith("Rock_Stone");
        // Waiting for the first rock means the chest is already working when the plugin stops.
        await("first rock mined", () -> block(4, 65, 0).equals("Empty"));
        // Deleting the file first makes its presence after unload proof that unload wrote it.
        Files.delete(data.resolve("chests.json"));
        PluginManager.unload(plugin);
        assertTrue(chestsJson().contains("\"targetBlock\": \"Rock_Stone\""), chestsJson());
        await("NPCs despawned", () -> npcs("FenmenexWorker").isEmpty() && npcs("FenmenexMarker").isEmpty());

        // A player far away: only chests.json brings the chest back.
        Universe.get().removePlayer(player);
        // The player is put far from the chest, and the field is reassigned so stopAll removes the
        // new player.
        player = Universe.get().addPlayer(world, new Vector3d(300, 65, 300));
        // The field is reassigned so stopAll unloads the reloaded plugin.
        plugin = PluginManager.load(data);
        await("new worker", () -> npcs("FenmenexWorker").size() == 1);
        // The rock at x 8 is the last of the row.
        await("rocks mined", () -> block(8, 65, 0).equals("Empty"));
    }
}
