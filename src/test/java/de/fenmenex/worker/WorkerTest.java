// Tests of the worker: the first item (job 5), mining (job 6), deposit (job 7), duplicate workers (job 10),
// and the rules they rest on.
package de.fenmenex.worker;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Worker tests start from a registered chest at (0, 65, 0) and read NPC positions and components
 * from the default world.
 */
class WorkerTest extends ServerTest {

    /**
     * The position is the transform's vector and is compared with exact equals in these tests.
     */
    Vector3d position(Ref<EntityStore> ref) { return get(ref, TransformComponent.getComponentType()).getPosition(); }

    /** Waits for a marker at the position and removes it, so that its worker stops walking. */
    void removeMarkerAt(Vector3d at) {
        // The match is exact. The tests expect a marker at the block centre one above its target,
        // so a rock at (12, 65, 0) gives (12.5, 66, 0.5).
        await("marker at " + at, () -> npcs("FenmenexMarker").stream().anyMatch(m -> position(m).equals(at)));
        // This runs on the world's thread and waits; it removes every marker, not just the one at
        // the position.
        onWorld(() -> {
            for (Ref<EntityStore> m : npcs("FenmenexMarker"))
                world.getEntityStore().getStore().removeEntity(m, RemoveReason.REMOVE);
        });
    }

    @Test
    void firstItemSpawnsWorkerOnChest() throws Exception {
        start(FAST);
        BlockAccess.setBlock(world, 0, 65, 0, "Furniture_Worker_Chest");
        await("chest registered", () -> chestsJson().contains("\"worldName\""));
        // The stray marker is spawned after registration but before the first item, and the test
        // expects it to be gone once the worker spawns.
        Ref<EntityStore> stray = spawn(world, "FenmenexMarker", 10, 65, 10);
        chest(0, 65, 0).addItemStack(new ItemStack("Rock_Stone", 1));
        await("worker spawned", () -> npcs("FenmenexWorker").size() == 1);
        // (0.5, 66, 0.5) is the top centre of the chest block at (0, 65, 0).
        assertEquals(new Vector3d(0.5, 66, 0.5), position(npcs("FenmenexWorker").get(0)));
        await("stray marker removed", () -> !stray.isValid());
    }

    @Test
    void itemWithoutBlockLeavesChestWaiting() throws Exception {
        start(FAST);
        // A stick is an item with no block to mine, so no worker is expected.
        SimpleItemContainer chest = chestWith("Ingredient_Stick");
        Thread.sleep(300); // six worker ticks
        assertTrue(npcs("FenmenexWorker").isEmpty());
        // Replacing slot 0 with a rock is expected to wake the waiting chest.
        chest.setItemStackForSlot((short) 0, new ItemStack("Rock_Stone", 1));
        await("worker spawned", () -> npcs("FenmenexWorker").size() == 1);
    }

    @Test
    void workerWalksToMarkerAndMines() throws Exception {
        start(FAST);
        BlockAccess.setBlock(world, 8, 65, 0, "Rock_Stone");
        chestWith("Rock_Stone");
        await("marker", () -> npcs("FenmenexMarker").size() == 1);
        Ref<EntityStore> marker = npcs("FenmenexMarker").get(0);
        // The marker sits on top of the rock at (8, 65, 0).
        assertEquals(new Vector3d(8.5, 66, 0.5), position(marker));
        // The float 0.01 is compared exactly with the model's scale.
        assertEquals(0.01f, get(marker, ModelComponent.getComponentType()).getModel().getScale());
        Ref<EntityStore> worker = npcs("FenmenexWorker").get(0);
        // This is an identity check: the worker's "LockedTarget" must be this same marker
        // reference.
        assertSame(marker, get(worker, MarkedEntitySupport.getComponentType()).getMarkedEntity("LockedTarget"));
        await("rock mined", () -> block(8, 65, 0).equals("Empty"));
        // An x above 4 means the worker got more than halfway from the chest to the rock at x 8.
        assertTrue(position(worker).x > 4, "the worker walked to the rock");
        // With nothing left the chest idles and searches again on each tick.
        BlockAccess.setBlock(world, -5, 65, 0, "Rock_Stone");
        await("new rock mined", () -> block(-5, 65, 0).equals("Empty"));
    }

    @Test
    void searchTakesNearestReachableBlockInWorkRadius() throws Exception {
        // With a radius of 10, the rock at (0, 65, 12), 12 blocks from the chest, is out of reach.
        start(FAST + ", \"maxWorkRadius\": 10");
        BlockAccess.setBlock(world, 0, 65, -4, "Rock_Stone");
        BlockAccess.setBlock(world, -8, 65, 0, "Rock_Stone_Mossy"); // a child variant, further away
        BlockAccess.setBlock(world, 0, 65, 12, "Rock_Stone"); // beyond maxWorkRadius of the chest
        // The 3 × 5 × 3 dirt cube, x 5..7, y 64..68, z -1..1, fills every neighbour of the rock
        // set inside it next.
        for (int x = 5; x <= 7; x++)
            for (int y = 64; y <= 68; y++)
                for (int z = -1; z <= 1; z++) BlockAccess.setBlock(world, x, y, z, "Soil_Dirt");
        BlockAccess.setBlock(world, 6, 66, 0, "Rock_Stone"); // enclosed on every side
        chestWith("Rock_Stone");
        await("nearest rock mined", () -> block(0, 65, -4).equals("Empty"));
        // This is checked right after the nearest rock goes, so the farther mossy rock must still
        // be there: targets are taken one at a time, nearest first.
        assertEquals("Rock_Stone_Mossy", block(-8, 65, 0));
        await("child variant mined", () -> block(-8, 65, 0).equals("Empty"));
        // 300 ms is six ticks at 50 ms.
        Thread.sleep(300);
        assertTrue(npcs("FenmenexMarker").isEmpty(), "no target left: the chest idles");
        assertEquals("Rock_Stone", block(0, 65, 12));
        assertEquals("Rock_Stone", block(6, 66, 0));
    }

    @Test
    void timeoutsRestartSearchAndBringWorkerBack() throws Exception {
        // A threshold of 1 sends the worker back after each mined block; both timeouts are cut to
        // 300 ms.
        start(FAST + ", \"stuckTimeoutMs\": 300, \"returnTimeoutMs\": 300, \"depositThreshold\": 1");
        BlockAccess.setBlock(world, 12, 65, 0, "Rock_Stone");
        SimpleItemContainer chest = chestWith("Rock_Stone");
        // With its marker gone, the worker has no target; the test expects the stuck timeout to
        // start a new search that still reaches this rock.
        removeMarkerAt(new Vector3d(12.5, 66, 0.5));
        await("rock mined after a new search", () -> block(12, 65, 0).equals("Empty"));
        // The marker on the chest top guides the way back; removing it leaves the return timeout
        // to bring the worker in.
        removeMarkerAt(new Vector3d(0.5, 66, 0.5));
        // 2 is the starting rock plus the one mined.
        await("deposited", () -> chest.getItemStack((short) 0).getQuantity() == 2);
        // The worker is expected one block east of the chest, standing on the floor.
        assertEquals(new Vector3d(1.5, 65, 0.5), position(npcs("FenmenexWorker").get(0)));
    }

    @Test
    void loadIsDepositedOneStackPerBlockType() throws Exception {
        // With a threshold of 2, both rocks are mined before the worker goes back.
        start(FAST + ", \"depositThreshold\": 2");
        BlockAccess.setBlock(world, 4, 65, 0, "Rock_Stone");
        BlockAccess.setBlock(world, -4, 65, 0, "Rock_Stone_Mossy");
        SimpleItemContainer chest = chestWith("Rock_Stone");
        await("deposited", () -> chest.getItemStack((short) 1) != null);
        // Slot 0 holds the starting rock plus the mined stone, 2 in all; the mossy rock is a
        // different item id, so it takes slot 1.
        assertEquals(2, chest.getItemStack((short) 0).getQuantity());
        assertEquals("Rock_Stone_Mossy", chest.getItemStack((short) 1).getItemId());
        assertEquals(1, chest.getItemStack((short) 1).getQuantity());
        // 4.5 blocks from the chest's base centre counts as having come back.
        assertTrue(position(npcs("FenmenexWorker").get(0)).distance(0.5, 65, 0.5) <= 4.5, "the worker came back");
    }

    @Test
    void fullChestStopsWorkerUntilSlotIsFree() throws Exception {
        start(FAST + ", \"depositThreshold\": 1");
        BlockAccess.setBlock(world, 4, 65, 0, "Rock_Stone");
        BlockAccess.setBlock(world, -4, 65, 0, "Rock_Stone_Mossy"); // found first, with no slot for it
        SimpleItemContainer chest = chestWith("Rock_Stone");
        // Filling slots 1 to capacity − 1 with iron leaves only slot 0, which holds Rock_Stone, so
        // the mossy rock has no slot.
        for (short s = 1; s < chest.getCapacity(); s++) chest.setItemStackForSlot(s, new ItemStack("Ore_Iron", 1));
        await("first rock mined", () -> block(-4, 65, 0).equals("Empty"));
        Thread.sleep(300);
        assertEquals("Rock_Stone", block(4, 65, 0), "the worker waits");
        // Freeing slot 5 gives the mossy rock somewhere to go.
        chest.setItemStackForSlot((short) 5, null);
        await("second rock mined", () -> block(4, 65, 0).equals("Empty"));
        // The load that found no room was kept and comes with the next one.
        await("both deposited", () -> chest.getItemStack((short) 0).getQuantity() == 2 && chest.getItemStack((short) 5) != null);
        // The kept mossy load lands in the freed slot 5.
        assertEquals("Rock_Stone_Mossy", chest.getItemStack((short) 5).getItemId());
    }

    @Test
    void untrackedWorkersGoAndVanishedWorkerComesBack() throws Exception {
        start(FAST);
        chestWith("Rock_Stone");
        await("worker spawned", () -> npcs("FenmenexWorker").size() == 1);
        Ref<EntityStore> worker = npcs("FenmenexWorker").get(0);
        // The stray worker is spawned directly and belongs to no chest.
        Ref<EntityStore> stray = spawn(world, "FenmenexWorker", 10, 65, 10);
        // await's 15 s limit covers the 10 s period.
        await("untracked worker removed (every 10 s)", () -> !stray.isValid());
        assertTrue(worker.isValid());
        // The tracked worker is removed on the world's thread; a replacement is expected.
        onWorld(() -> world.getEntityStore().getStore().removeEntity(worker, RemoveReason.REMOVE));
        await("new worker", () -> npcs("FenmenexWorker").size() == 1);
    }
}
