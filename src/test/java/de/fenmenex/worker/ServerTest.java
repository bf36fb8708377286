// Test helper: plays the server for one test through the stand-in in stubs/. Each test gets a world
// "default" with a dirt floor at y 64, the plugin loaded from its manifest.json with the test's own data
// folder and config.json, and a player online at (0.5, 65, -3.5); all of it is stopped after the test.
package de.fenmenex.worker;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInfo;

import static org.junit.jupiter.api.Assertions.fail;

abstract class ServerTest {
    /** Short ticks, so that a chest registers within a few tenths of a second. */
    static final String FAST = "\"workerTickMs\": 50, \"chestScanTickMs\": 50";

    World world;
    PlayerRef player;
    JavaPlugin plugin;
    Path data;

    @BeforeEach
    void makeWorld(TestInfo test) {
        AssetModule.get().registerPack("Hytale:Base", Path.of(System.getProperty("basePack")), null, AssetPack.PackSource.MODS);
        data = Path.of("data", getClass().getSimpleName(), test.getTestMethod().get().getName());
        deleteTree(data.toFile());
        world = Universe.get().addWorld("default");
        for (int x = -16; x < 16; x++)
            for (int z = -16; z < 16; z++) BlockAccess.setBlock(world, x, 64, z, "Soil_Dirt");
    }

    @AfterEach
    void stopAll() {
        if (plugin != null) PluginManager.unload(plugin);
        if (player != null) Universe.get().removePlayer(player);
        Universe.get().removeWorld(world);
    }

    /** Loads the plugin with config.json holding these settings (null: no config.json). */
    void load(String config) throws Exception {
        if (config != null) {
            Files.createDirectories(data);
            Files.writeString(data.resolve("config.json"), "{" + config + "}");
        }
        plugin = PluginManager.load(data);
    }

    void join() { player = Universe.get().addPlayer(world, new Vector3d(0.5, 65, -3.5)); }

    void start(String config) throws Exception { load(config); join(); }

    String block(int x, int y, int z) { return BlockType.getAssetMap().getAsset(BlockAccess.getBlock(world, x, y, z)).getId(); }

    SimpleItemContainer chest(int x, int y, int z) {
        return BlockModule.getComponent(ItemContainerBlock.getComponentType(), world, x, y, z).getItemContainer();
    }

    /** Places a Worker Chest at (0, 65, 0), waits until it is registered and puts the first item in. */
    SimpleItemContainer chestWith(String item) {
        BlockAccess.setBlock(world, 0, 65, 0, "Furniture_Worker_Chest");
        await("chest registered", () -> chestsJson().contains("\"worldName\""));
        SimpleItemContainer chest = chest(0, 65, 0);
        chest.addItemStack(new ItemStack(item, 1));
        return chest;
    }

    String chestsJson() {
        try { return Files.readString(data.resolve("chests.json")); } catch (Exception e) { return ""; }
    }

    <T extends Component> T get(Ref<EntityStore> ref, ComponentType<EntityStore, T> type) {
        return world.getEntityStore().getStore().getComponent(ref, type);
    }

    /** The NPCs of the role (FenmenexWorker or FenmenexMarker) in the world. */
    List<Ref<EntityStore>> npcs(World in, String role) {
        int index = NPCPlugin.get().getIndex(role);
        List<Ref<EntityStore>> found = new ArrayList<>();
        in.getEntityStore().getStore().forEachChunk((chunk, store) -> {
            for (int i = 0; i < chunk.size(); i++) {
                NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                if (npc != null && npc.getRole().getRoleIndex() == index) found.add(chunk.getReferenceTo(i));
            }
        });
        return found;
    }

    List<Ref<EntityStore>> npcs(String role) { return npcs(world, role); }

    Ref<EntityStore> spawn(World in, String role, double x, double y, double z) {
        Store<EntityStore> store = in.getEntityStore().getStore();
        return NPCPlugin.get().spawnEntity(store, NPCPlugin.get().getIndex(role), new Vector3d(x, y, z), null, null, null).first();
    }

    /** Runs the task on the world's thread, as the server's own code would, and waits for it. */
    void onWorld(Runnable task) { CompletableFuture.runAsync(task, world).join(); }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for: " + what);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static void deleteTree(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) deleteTree(f);
        dir.delete();
    }
}
