// Example: plays the Hytale server's part for FenmenexWorker, through the stand-in in stubs/. It registers
// the base pack, makes a world with a floor, rocks and a player, loads the plugin from its manifest.json as
// the server does, places a Worker Chest with one rock in it, and prints what happens up to the first
// deposit. Run it with the README's start command; its server folder is target/example-server.

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import de.fenmenex.worker.BlockAccess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class WorkerExample {

    public static void main(String[] args) throws Exception {
        // args[0] must name the base pack's folder, or main throws ArrayIndexOutOfBoundsException
        // before anything else runs. The pack is registered before any block is set because
        // setBlock quietly does nothing for a name that BlockType's asset map does not know.
        AssetModule.get().registerPack("Hytale:Base", Path.of(args[0]), null, AssetPack.PackSource.MODS);

        World world = Universe.get().addWorld("default");
        // The floor covers x and z from -8 to 8 inclusive, so it is 17 by 17, or 289 blocks at y
        // 64.
        for (int x = -8; x <= 8; x++)
            for (int z = -8; z <= 8; z++) BlockAccess.setBlock(world, x, 64, z, "Soil_Dirt");
        // A LinkedHashMap keeps insertion order, so removeIf below reports rocks in placement
        // order within each pass. The rocks are 5 columns (x 3..7) by 4 rows (z -2..1), 20 in all,
        // and the z 1 row of 5 is mossy.
        Map<Vector3i, String> rocks = new LinkedHashMap<>();
        for (int x = 3; x <= 7; x++)
            for (int z = -2; z <= 1; z++) rocks.put(new Vector3i(x, 65, z), z == 1 ? "Rock_Stone_Mossy" : "Rock_Stone");
        rocks.forEach((p, name) -> BlockAccess.setBlock(world, p.x, p.y, p.z, name));
        // The player stands on the floor about 3.5 blocks north of where the chest goes.
        PlayerRef player = Universe.get().addPlayer(world, new Vector3d(0.5, 65, -3.5));
        System.out.println("World 'default': a dirt floor, " + rocks.size() + " rocks, player " + player.getUuid());

        // The path is relative to the working directory, and chests.json is looked for inside it.
        Path data = Path.of("mods/Fenmenex_FenmenexWorker");
        Path chests = data.resolve("chests.json");
        Files.deleteIfExists(chests); // the world is new on every run
        // The chest is placed only after the plugin is loaded and the player is online.
        JavaPlugin plugin = PluginManager.load(data);
        System.out.println("Plugin loaded: setup() and start() done; config in " + data.resolve("config.json"));

        BlockAccess.setBlock(world, 0, 65, 0, "Furniture_Worker_Chest");
        SimpleItemContainer chest = BlockModule.getComponent(
            ItemContainerBlock.getComponentType(), world, 0, 65, 0).getItemContainer();
        // With this one rock the chest's total is 1, so the exit test total > 1 below waits until
        // a deposit adds at least one more item.
        chest.addItemStack(new ItemStack("Rock_Stone", 1));
        System.out.println("Worker Chest placed at (0, 65, 0) with 1 Rock_Stone in it");

        // Each flag makes its message print only once over the whole loop.
        boolean registered = false, spawned = false;
        // The deadline is 10 × 60,000 ms, which is ten minutes; if no deposit comes by then, the
        // loop ends and the plugin is unloaded anyway.
        long end = System.currentTimeMillis() + 10 * 60_000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            // The file was deleted before the load, so its first appearance is taken as the sign
            // that the chest was registered.
            if (!registered && Files.exists(chests)) {
                registered = true;
                System.out.println("Chest registered (chests.json written)");
            }
            if (!spawned) {
                // Every worker found on the first pass that finds any gets its own line; later
                // passes skip the search.
                for (Vector3d pos : workers(world)) {
                    spawned = true;
                    System.out.println("Worker spawned at " + pos.toString(java.text.NumberFormat.getInstance()));
                }
            }
            rocks.entrySet().removeIf(e -> {
                Vector3i p = e.getKey();
                // Id 0 reads as "Empty", but getBlock also returns 0 for a chunk that is not
                // loaded, so such a rock would be reported as mined too.
                if (BlockAccess.getBlock(world, p.x, p.y, p.z) != 0) return false;
                // Returning true drops the entry, so each rock is reported only once.
                System.out.println("Mined " + e.getValue() + " at (" + p.x + ", " + p.y + ", " + p.z + ")");
                return true;
            });
            // The sum covers every slot and skips empty slots (null). For example, the starting
            // rock plus a deposit of 2 gives 3.
            int total = 0;
            for (short s = 0; s < chest.getCapacity(); s++) {
                ItemStack stack = chest.getItemStack(s);
                if (stack != null) total += stack.getQuantity();
            }
            if (total > 1) {
                System.out.println("Deposited; the chest holds:");
                for (short s = 0; s < chest.getCapacity(); s++) {
                    ItemStack stack = chest.getItemStack(s);
                    if (stack != null) System.out.println("  slot " + s + ": " + stack.getItemId() + " x" + stack.getQuantity());
                }
                // Without this break the loop would keep polling until the deadline.
                break;
            }
        }

        PluginManager.unload(plugin);
        System.out.println("Plugin shut down; chests.json:");
        // Files.readString throws NoSuchFileException here if the plugin never wrote chests.json.
        System.out.println(Files.readString(chests));
    }

    /**
     * Collects the positions of every NPC whose role index matches FenmenexWorker's by walking
     * each entity chunk. The list is empty when none exists.
     */
    private static List<Vector3d> workers(World world) {
        int role = NPCPlugin.get().getIndex("FenmenexWorker");
        List<Vector3d> found = new ArrayList<>();
        world.getEntityStore().getStore().forEachChunk((chunk, store) -> {
            for (int i = 0; i < chunk.size(); i++) {
                NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                // Entities without an NPCEntity component give null and are skipped.
                if (npc != null && npc.getRole().getRoleIndex() == role)
                    found.add(chunk.getComponent(i, TransformComponent.getComponentType()).getPosition());
            }
        });
        return found;
    }
}
