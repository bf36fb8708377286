/*
 * Runs one worker NPC per registered worker chest. A periodic chest scan registers worker chest
 * blocks found near online players, and the first item put in such a chest picks the block type to
 * gather. The worker then repeatedly finds a nearby block of that type, walks to it following a
 * shrunken marker NPC, removes it, and carries the count back into the chest. Two scheduled tasks
 * drive this, the chest scan and the worker tick; both hand block and entity work to each world's
 * thread through World.execute and share ChestData objects held in activeChests. Chest positions,
 * owners and targets are saved to chests.json, but carried items and NPC UUIDs are not.
 */
package de.fenmenex.worker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import it.unimi.dsi.fastutil.Pair;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * The plugin runs setup, then start, then shutdown: setup reads the config and writes or deletes
 * the recipe pack, start resolves NPC role and block indices, loads saved chests and schedules
 * both tasks, and shutdown stops the tasks, saves, and removes tracked NPCs.
 */
public class FenmenexWorker extends JavaPlugin {

    // ==================== Config ====================
    private static class WorkerConfig {
        /**
         * Written into config.json together with the other defaults; no code reads it back.
         */
        String _info = "FenmenexWorker v3.0.0 - Chest-based Worker NPC System";
        /**
         * Half-width in blocks of the cube that findNearestBlock searches around the worker; 16
         * gives a 33 by 33 grid of columns, each up to 33 blocks tall.
         */
        int scanRadius = 16;
        /**
         * Block radius around each player, turned into a range of chunks to scan for new chests;
         * 48 around a player at x=100 covers blocks 52 through 148.
         */
        int chestScanRadius = 48;
        /**
         * Used as both the initial delay and the period of the worker task; it is read only when
         * start schedules the task.
         */
        int workerTickMs = 2000;
        /**
         * Used as both the initial delay and the period of the chest scan task; the start-up sweep
         * and its skipped cycles are counted in these periods.
         */
        int chestScanTickMs = 5000;
        /**
         * Distance from the worker to the target block centre at which MOVING_TO_BLOCK becomes
         * MINING; the trip back to the chest allows this plus 1.0, so 4.5 blocks with the default.
         */
        float miningDistance = 3.5f;
        /**
         * Limit per owner, compared with the size of that owner's set in playerChestKeys; a chest
         * found beyond it is removed and returned as an item.
         */
        int maxActiveChests = 3;
        /**
         * Milliseconds a worker may spend in MOVING_TO_BLOCK before the target is dropped and a
         * new search runs.
         */
        int stuckTimeoutMs = 30000;
        /**
         * Milliseconds a worker may spend in MOVING_TO_CHEST before it is teleported next to the
         * chest and deposits anyway.
         */
        int returnTimeoutMs = 60000;
        /**
         * Number of mined blocks carried at which the worker heads back to the chest; below it,
         * each mined block is followed by another search.
         */
        int depositThreshold = 16;
        /**
         * Horizontal distance from the chest beyond which candidate columns are ignored, so
         * targets stay within 32 blocks of the chest however far the worker has walked.
         */
        int maxWorkRadius = 32;
        /**
         * Decides in setup whether the recipe pack is generated and registered or its directory
         * deleted.
         */
        boolean craftingEnabled = true;
    }

    // ==================== Chest Persistence ====================
    private static class ChestRecord {
        /**
         * One saved chest: Gson turns these field names into the keys of each entry in
         * chests.json.
         */
        int x, y, z;
        /**
         * Stored as the UUID's string form; a chest without owner keeps null here.
         */
        String ownerUuid;
        String targetBlock;
        String worldName;
    }
    /**
     * Wraps the list so chests.json holds an object with a single "chests" array.
     */
    private static class ChestDataFile {
        List<ChestRecord> chests = new ArrayList<>();
    }

    // Chest position keys registered per owner (used for the per-player chest limit)
    private final ConcurrentHashMap<UUID, Set<Long>> playerChestKeys = new ConcurrentHashMap<>();

    /**
     * Rewrites all of chests.json from the current contents of activeChests on every call, so each
     * registration, removal or world fill-in writes every record again. Errors are printed and
     * otherwise ignored.
     */
    private void saveChests() {
        try {
            ChestDataFile data = new ChestDataFile();
            // Iterating the concurrent map while world threads add or remove chests does not
            // throw; entries changed meanwhile may or may not be included.
            for (var e : activeChests.entrySet()) {
                ChestData cd = e.getValue();
                ChestRecord rec = new ChestRecord();
                rec.x = cd.chestX; rec.y = cd.chestY; rec.z = cd.chestZ;
                // A null owner stays null; Gson built without serializeNulls leaves the key out of
                // the file.
                rec.ownerUuid = cd.ownerUuid != null ? cd.ownerUuid.toString() : null;
                rec.targetBlock = cd.targetBlockName;
                rec.worldName = cd.worldName;
                data.chests.add(rec);
            }
            Path path = getDataDirectory().resolve("chests.json");
            Files.createDirectories(getDataDirectory());
            // Written with the platform default charset, which loadChests also uses when it reads
            // the file.
            Files.write(path, gson.toJson(data).getBytes());
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Restores each saved chest with state WAITING_FOR_ITEM and no world object, NPC UUIDs or
     * target block IDs. scanForChests attaches the world by name later, and checkChestForFirstItem
     * picks the target again from the chest contents before any worker spawns.
     */
    private void loadChests() {
        Path path = getDataDirectory().resolve("chests.json");
        try {
            // No file means no saved chests, which is the normal case on the first run.
            if (!Files.exists(path)) return;
            ChestDataFile data = gson.fromJson(new String(Files.readAllBytes(path)), ChestDataFile.class);
            // An empty file makes Gson return null, treated like no chests.
            if (data == null || data.chests == null) return;
            for (ChestRecord rec : data.chests) {
                // The map key is not stored; it is rebuilt from the coordinates with the same
                // packing used during scanning.
                long key = posKey(rec.x, rec.y, rec.z);
                ChestData cd = new ChestData();
                cd.chestX = rec.x; cd.chestY = rec.y; cd.chestZ = rec.z;
                cd.worldName = rec.worldName;
                cd.ownerUuid = rec.ownerUuid != null ? UUID.fromString(rec.ownerUuid) : null;
                cd.targetBlockName = rec.targetBlock;
                // Carried items and NPC UUIDs are not saved, so every loaded chest starts over at
                // the first-item check.
                cd.state = ChestState.WAITING_FOR_ITEM;
                activeChests.put(key, cd);
                // Rebuilds the per-owner counts so the chest limit still holds after a restart.
                trackChestOwner(cd.ownerUuid, key);
            }
        } catch (Exception e) { }
    }

    // Owner tracking helpers
    private void trackChestOwner(UUID owner, long posKey) {
        // Ownerless chests count toward no player's limit.
        if (owner == null) return;
        // The sets are concurrent because registrations and removals for one owner can run on
        // different world threads.
        playerChestKeys.computeIfAbsent(owner, k -> ConcurrentHashMap.newKeySet())
                       .add(posKey);
    }
    /**
     * Dropping the set when its last key goes lets getPlayerChestCount answer 0 through its null
     * branch.
     */
    private void untrackChestOwner(UUID owner, long posKey) {
        if (owner == null) return;
        Set<Long> keys = playerChestKeys.get(owner);
        if (keys != null) {
            keys.remove(posKey);
            if (keys.isEmpty()) playerChestKeys.remove(owner);
        }
    }
    /**
     * Counts distinct chest positions, so registering the same key twice does not raise the count.
     */
    private int getPlayerChestCount(UUID owner) {
        if (owner == null) return 0;
        Set<Long> keys = playerChestKeys.get(owner);
        return keys != null ? keys.size() : 0;
    }

    // ==================== State Machine ====================
    private enum ChestState {
        /**
         * Normal cycle: WAITING_FOR_ITEM, SCANNING, MOVING_TO_BLOCK, MINING, then either SCANNING
         * again or MOVING_TO_CHEST and DEPOSITING, which leads to SCANNING or CHEST_FULL. IDLE
         * means no reachable block was found and the search repeats each tick.
         */
        WAITING_FOR_ITEM, SCANNING, MOVING_TO_BLOCK, MINING, MOVING_TO_CHEST, DEPOSITING, CHEST_FULL, IDLE
    }

    // ==================== Per-Chest Data ====================
    private static class ChestData {
        /**
         * Block position of the chest; posKey of these three values is the chest's key in
         * activeChests.
         */
        int chestX, chestY, chestZ;
        /**
         * Null until resolved by name or by a scan; every tick path skips chests without a world.
         */
        World world;
        String worldName;
        /**
         * Null means no such NPC is known; workerEntityUuid is filled in later by the queued spawn
         * task, not at the moment of the call.
         */
        UUID ownerUuid, workerEntityUuid, markerEntityUuid;
        String targetBlockName;
        /**
         * Stays -1 until the first item in the chest resolves to a block.
         */
        int targetBlockId = -1;
        /**
         * Primary target block plus its child variants; while empty, findNearestBlock returns null
         * and the worker only idles.
         */
        final Set<Integer> targetBlockIds = new HashSet<>();
        ChestState state = ChestState.WAITING_FOR_ITEM;
        /**
         * Only meaningful after a search in SCANNING or IDLE has found a block.
         */
        int targetX, targetY, targetZ;
        /**
         * Mined block IDs and their counts carried by the worker and not yet deposited.
         */
        Map<String, Integer> inventory = new HashMap<>();
        /**
         * Sum of the inventory counts, compared with depositThreshold after each mined block.
         */
        int totalItems = 0;
        /**
         * Millisecond timestamp of when the current trip started, used by both the stuck and the
         * return timeout.
         */
        long stuckSince = 0;
    }

    // ==================== State ====================
    private WorkerConfig config = new WorkerConfig();
    /**
     * One pretty-printing instance serves the config, the chest file and the recipe item JSON.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Keyed by posKey; the scheduler threads read it and world threads add and remove entries.
     */
    private final ConcurrentHashMap<Long, ChestData> activeChests = new ConcurrentHashMap<>();
    /**
     * Both role indices stay -1 until start looks them up; spawning code treats any negative index
     * as no role.
     */
    private int workerRoleIndex = -1;
    private int markerRoleIndex = -1;
    /**
     * workerChestBlockIds holds the chest block and its child variants; while it is empty
     * scanForChests does nothing.
     */
    private int workerChestBlockId = -1;
    private final Set<Integer> workerChestBlockIds = new HashSet<>();
    /**
     * Kept so shutdown can cancel both scheduled tasks.
     */
    private ScheduledFuture<?> workerTick, chestScanTick;
    /**
     * Set on the first scan that sees a player, which queues the one-time removal of leftover
     * worker and marker NPCs.
     */
    private volatile boolean cleanupDone = false;
    /**
     * Scan calls still to skip after that removal was queued.
     */
    private volatile int cleanupCyclesRemaining = 0;
    /**
     * Starts at 0, so the first worker tick already runs the duplicate check.
     */
    private long lastDuplicateCheck = 0;

    public FenmenexWorker(@Nonnull JavaPluginInit init) { super(init); }

    // ==================== Setup ====================
    @Override
    protected void setup() {
        // The config must be loaded first because craftingEnabled decides which branch runs.
        loadConfig();
        if (config.craftingEnabled) {
            generateRecipe();
        } else {
            // Crafting disabled: remove the generated recipe pack
            deleteDir(new File("mods/FenmenexWorkerCrafting"));
        }
    }

    /**
     * Generates an asset pack with a crafting recipe for the Worker Chest
     * and registers it so players can craft the block.
     */
    private void generateRecipe() {
        try {
            File modDir = new File("mods/FenmenexWorkerCrafting");
            // Relative to the server's working directory, not to the plugin data directory.
            modDir.mkdirs();

            // The manifest is overwritten on each setup.
            Files.writeString(new File(modDir, "manifest.json").toPath(),
                "{\"Group\":\"Fenmenex\",\"Name\":\"FenmenexWorkerCrafting\","
                + "\"Version\":\"1.0.0\",\"ServerVersion\":\"*\"}");

            // Read chest item JSON from JAR, replace Recipe section
            try (InputStream is = getClass().getClassLoader().getResourceAsStream("Server/Item/Items/Furniture/Worker/Furniture_Worker_Chest.json")) {
                // Without the bundled item JSON the method returns before registering, leaving
                // only the manifest on disk.
                if (is == null) return;
                // The whole bundled item definition is kept; JsonObject.add below replaces only
                // its Recipe property.
                JsonObject data = JsonParser.parseString(new String(is.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();

                JsonObject recipe = new JsonObject();
                // Recipe: one small crude chest plus one iron ore, taking 2 seconds.
                recipe.addProperty("TimeSeconds", 2);
                JsonArray inputs = new JsonArray();
                JsonObject crudeChest = new JsonObject();
                crudeChest.addProperty("ItemId", "Furniture_Crude_Chest_Small");
                crudeChest.addProperty("Quantity", 1);
                JsonObject ironOre = new JsonObject();
                ironOre.addProperty("ItemId", "Ore_Iron");
                ironOre.addProperty("Quantity", 1);
                inputs.add(crudeChest);
                inputs.add(ironOre);
                recipe.add("Input", inputs);

                // The recipe is offered at two benches: Fieldcraft under Tools and Workbench under
                // Workbench_Survival.
                JsonArray benchReqs = new JsonArray();
                JsonObject fieldcraft = new JsonObject();
                fieldcraft.addProperty("Id", "Fieldcraft");
                fieldcraft.addProperty("Type", "Crafting");
                JsonArray fcCategories = new JsonArray();
                fcCategories.add("Tools");
                fieldcraft.add("Categories", fcCategories);
                JsonObject workbench = new JsonObject();
                workbench.addProperty("Id", "Workbench");
                workbench.addProperty("Type", "Crafting");
                JsonArray wbCategories = new JsonArray();
                wbCategories.add("Workbench_Survival");
                workbench.add("Categories", wbCategories);
                benchReqs.add(fieldcraft);
                benchReqs.add(workbench);
                recipe.add("BenchRequirement", benchReqs);

                data.add("Recipe", recipe);

                // Written at the same relative path the resource has inside the jar.
                File chestFile = new File(modDir, "Server/Item/Items/Furniture/Worker/Furniture_Worker_Chest.json");
                chestFile.getParentFile().mkdirs();
                Files.writeString(chestFile.toPath(), gson.toJson(data));
            }

            // Register the generated pack if it is not registered yet
            if (AssetModule.get().getAssetPack("Fenmenex:FenmenexWorkerCrafting") == null) {
                AssetModule.get().registerPack("Fenmenex:FenmenexWorkerCrafting",
                    modDir.toPath(), getManifest(), AssetPack.PackSource.MODS);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Deletes the directory and everything in it.
     * @param dir the directory to delete
     */
    private void deleteDir(File dir) {
        if (dir == null || !dir.exists()) return;
        // listFiles returns null for a non-directory or on an I/O error, in which case only the
        // delete below is tried.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Depth-first, so each directory is empty by the time its own delete runs.
                if (file.isDirectory()) deleteDir(file);
                else file.delete();
            }
        }
        dir.delete();
    }

    // ==================== Start ====================
    @Override
    protected void start() {
        NPCPlugin npc = NPCPlugin.get();
        // Role indices are resolved by role name; worker and marker spawning both depend on them.
        workerRoleIndex = npc.getIndex("FenmenexWorker");
        markerRoleIndex = npc.getIndex("FenmenexMarker");

        // Get worker chest block ID plus the IDs of its child variants
        try {
            // If this lookup throws, the ID set stays empty and chest scanning is switched off for
            // the run.
            workerChestBlockId = BlockType.getAssetMap().getIndex("Furniture_Worker_Chest");
            workerChestBlockIds.add(workerChestBlockId);
            try {
                // Child assets of the chest block count as worker chests too; a failing child is
                // skipped without affecting the others.
                Set<String> children = BlockType.getAssetMap().getChildren("Furniture_Worker_Chest");
                if (children != null) {
                    for (String childId : children) {
                        try {
                            int childIdx = BlockType.getAssetMap().getIndex(childId);
                            workerChestBlockIds.add(childIdx);
                        } catch (Exception ignored) { }
                    }
                }
            } catch (Exception ignored) { }
        } catch (Exception ignored) { }

        // Chests are loaded before the tasks start, so the first ticks already see them.
        loadChests();
        // Each task body catches its own exceptions, since an exception escaping a
        // scheduleAtFixedRate task stops all its later runs.
        workerTick = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> { try { processWorkerTick(); } catch (Exception ignored) { } },
            config.workerTickMs, config.workerTickMs, TimeUnit.MILLISECONDS);
        chestScanTick = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
            () -> { try { scanForChests(); } catch (Exception ignored) { } },
            config.chestScanTickMs, config.chestScanTickMs, TimeUnit.MILLISECONDS);
    }

    // ==================== Shutdown ====================
    @Override
    protected void shutdown() {
        // cancel(false) lets a pass already running finish instead of interrupting it.
        if (workerTick != null) workerTick.cancel(false);
        if (chestScanTick != null) chestScanTick.cancel(false);
        // Saved before the map is cleared so the file keeps every chest.
        saveChests();
        for (ChestData cd : activeChests.values()) {
            // despawnEntity only queues the removal on the world thread and skips chests whose
            // world was never resolved.
            despawnEntity(cd.workerEntityUuid, cd.world);
            despawnEntity(cd.markerEntityUuid, cd.world);
        }
        activeChests.clear();
        playerChestKeys.clear();
    }

    // ==================== Worker Cleanup ====================

    /**
     * Removes NPCs of worker/marker role type within 40 blocks (horizontally) of this chest,
     * except those tracked by another chest.
     * Called before spawning a new worker to prevent duplicates.
     * @param data chest data
     * @param store entity store
     */
    private void cleanupWorkersNearChest(ChestData data, Store<EntityStore> store) {
        // 1600 is 40 squared; the range is horizontal only, so an NPC at dx 30 and dz 30 (1800)
        // survives while one at dx 30 and dz 20 (1300) is removed, whatever its height.
        final double chestCleanupRangeSq = 1600.0;
        // References are collected first and removed after forEachChunk returns, so the store is
        // not changed while its chunks are iterated.
        List<Ref<EntityStore>> toRemove = new ArrayList<>();

        store.forEachChunk((chunk, cb) -> {
            for (int idx = 0, sz = chunk.size(); idx < sz; idx++) {
                try {
                    NPCEntity npcEntity = chunk.getComponent(idx, NPCEntity.getComponentType());
                    if (npcEntity == null) continue;
                    Role role = npcEntity.getRole();
                    if (role == null) continue;
                    int ri = role.getRoleIndex();
                    // Both worker and marker roles are swept here, unlike the periodic duplicate
                    // check, which handles workers only.
                    if (ri != workerRoleIndex && ri != markerRoleIndex) continue;

                    // Skip NPCs tracked by another chest
                    UUIDComponent uuidT = chunk.getComponent(idx, UUIDComponent.getComponentType());
                    // An NPC without a UUID component cannot be matched to any chest and is
                    // treated as stray.
                    if (uuidT != null) {
                        UUID eu = uuidT.getUuid();
                        boolean isActive = false;
                        for (ChestData cd : activeChests.values()) {
                            // cd != data means this chest's own previous worker and marker are not
                            // protected and are removed before the new worker spawns.
                            if (cd != data && (eu.equals(cd.workerEntityUuid) || eu.equals(cd.markerEntityUuid))) {
                                isActive = true; break;
                            }
                        }
                        if (isActive) continue;
                    }

                    // Check distance to this chest
                    TransformComponent t = chunk.getComponent(idx, TransformComponent.getComponentType());
                    if (t == null) continue;
                    Vector3d pos = t.getPosition();
                    double dx = pos.x() - data.chestX, dz = pos.z() - data.chestZ;
                    if (dx * dx + dz * dz > chestCleanupRangeSq) continue;
                    Ref<EntityStore> er = chunk.getReferenceTo(idx);
                    if (er != null && er.isValid()) toRemove.add(er);
                } catch (Exception ignored) { }
            }
        });

        // A reference may have gone invalid between collection and removal, so it is checked
        // again.
        for (Ref<EntityStore> r : toRemove) {
            try { if (r.isValid()) store.removeEntity(r, RemoveReason.REMOVE); }
            catch (Exception ignored) { }
        }
    }

    // Periodic duplicate cleanup: remove workers that aren't tracked but are near an active chest
    private void removeDuplicateWorkers(ChestData data, Store<EntityStore> store) {
        final double chestCleanupRangeSq = 1600.0;
        List<Ref<EntityStore>> toRemove = new ArrayList<>();

        store.forEachChunk((chunk, cb) -> {
            for (int idx = 0, sz = chunk.size(); idx < sz; idx++) {
                try {
                    NPCEntity npcEntity = chunk.getComponent(idx, NPCEntity.getComponentType());
                    if (npcEntity == null) continue;
                    Role role = npcEntity.getRole();
                    if (role == null) continue;
                    // Markers are left alone here; they are removed through removeMarker when the
                    // state changes.
                    if (role.getRoleIndex() != workerRoleIndex) continue; // only workers

                    UUIDComponent uuidT = chunk.getComponent(idx, UUIDComponent.getComponentType());
                    if (uuidT != null) {
                        UUID eu = uuidT.getUuid();
                        // Unlike cleanupWorkersNearChest, the worker this chest currently tracks
                        // is kept.
                        if (eu.equals(data.workerEntityUuid)) continue; // tracked for this chest
                        boolean isTrackedByAnother = false;
                        for (ChestData cd : activeChests.values()) {
                            if (cd != data && eu.equals(cd.workerEntityUuid)) { isTrackedByAnother = true; break; }
                        }
                        if (isTrackedByAnother) continue;
                    }

                    // Untracked worker - check distance
                    TransformComponent t = chunk.getComponent(idx, TransformComponent.getComponentType());
                    if (t == null) continue;
                    Vector3d pos = t.getPosition();
                    double dx = pos.x() - data.chestX, dz = pos.z() - data.chestZ;
                    if (dx * dx + dz * dz > chestCleanupRangeSq) continue;
                    Ref<EntityStore> er = chunk.getReferenceTo(idx);
                    if (er != null && er.isValid()) toRemove.add(er);
                } catch (Exception ignored) { }
            }
        });

        for (Ref<EntityStore> r : toRemove) {
            try { if (r.isValid()) store.removeEntity(r, RemoveReason.REMOVE); }
            catch (Exception ignored) { }
        }
    }

    // ==================== Init: Remove Old Worker/Marker NPCs ====================
    private void cleanupOldEntities() {
        // With both indices negative no NPC could match, so no task is queued.
        if (workerRoleIndex < 0 && markerRoleIndex < 0) return;
        // Removes every worker and marker NPC in all worlds, wherever it stands. Because world
        // references are attached to chests only after the skipped scan cycles, no chest can have
        // spawned a worker of its own when this sweep is queued.
        for (World world : Universe.get().getWorlds().values()) {
            // Each world's sweep runs on that world's thread.
            world.execute(() -> {
                try {
                    Store<EntityStore> store = world.getEntityStore().getStore();
                    List<Ref<EntityStore>> toRemove = new ArrayList<>();

                    store.forEachChunk((chunk, cb) -> {
                        for (int idx = 0, sz = chunk.size(); idx < sz; idx++) {
                            try {
                                NPCEntity npcEntity = chunk.getComponent(idx, NPCEntity.getComponentType());
                                if (npcEntity == null) continue;
                                Role role = npcEntity.getRole();
                                if (role == null) continue;
                                int ri = role.getRoleIndex();
                                if (ri != workerRoleIndex && ri != markerRoleIndex) continue;

                                Ref<EntityStore> er = chunk.getReferenceTo(idx);
                                if (er != null && er.isValid()) toRemove.add(er);
                            } catch (Exception ignored) { }
                        }
                    });

                    for (Ref<EntityStore> r : toRemove) {
                        try {
                            if (r.isValid()) store.removeEntity(r, RemoveReason.REMOVE);
                        } catch (Exception ignored) { }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        }
    }

    // ==================== Config ====================
    private void loadConfig() {
        // Runs in setup before anything else reads config, so every radius and timing comes from
        // the object left here.
        Path path = getDataDirectory().resolve("config.json");
        try {
            if (Files.exists(path)) {
                // The file replaces the defaults. Gson keeps the default value for fields missing
                // from the file, but an existing file is never rewritten with new fields.
                // An empty or unreadable file leaves the defaults.
                WorkerConfig read = gson.fromJson(new String(Files.readAllBytes(path)), WorkerConfig.class);
                if (read != null) config = read;
            } else {
                Files.createDirectories(getDataDirectory());
                // First run: the defaults, including _info, are written so the file exists with
                // every key.
                Files.write(path, gson.toJson(config).getBytes());
            }
        } catch (Exception ignored) { }
    }

    // Encode x,y,z into compact long key for chest map (z: bits 0-25, y: bits 26-35, x: bits 36-61)
    private static long posKey(int x, int y, int z) {
        // The offsets make each part non-negative: x and z may range from -30000000 and y from
        // -512. For example posKey(0, 64, 0) is (30000000 << 36) | (576 << 26) | 30000000.
        return ((long)(x + 30000000) << 36) | (((long)(y + 512)) << 26) | (long)(z + 30000000);
    }

    // ==================== Chest Scanning (every 5s) ====================

    private void scanForChests() {
        // No worker chest block IDs were resolved, so there is nothing to look for.
        if (workerChestBlockIds.isEmpty()) return;
        // With no players online, neither the start-up sweep, the world resolution nor scanning
        // runs.
        if (Universe.get().getPlayers().isEmpty()) return;

        if (!cleanupDone && !Universe.get().getPlayers().isEmpty()) {
            cleanupDone = true;
            // Trace with the 5000 ms default: the call at 5 s queues the sweep and returns, the
            // call at 10 s returns, and the call at 15 s processes chests.
            cleanupCyclesRemaining = 2; // Skip the next 2 scan cycles after the initial cleanup
            cleanupOldEntities();
        }
        if (cleanupCyclesRemaining > 0) { cleanupCyclesRemaining--; return; } // Skip processing until cleanup has run for 2 cycles

        // Ensure all active chests have their world reference set
        for (ChestData cd : activeChests.values()) {
            if (cd.world == null && cd.worldName != null) {
                try {
                    for (World w : Universe.get().getWorlds().values()) {
                        if (cd.worldName.equals(w.getName())) { cd.world = w; break; }
                    }
                } catch (Exception ignored) { }
            }
        }

        // Validate existing chests: check if worker chest block still exists
        for (var entry : activeChests.entrySet()) {
            ChestData cd = entry.getValue();
            if (cd.world == null) continue;
            // The key is captured for the lambda because the entry may no longer be current when
            // the task runs.
            final Long k = entry.getKey();
            cd.world.execute(() -> {
                try {
                    Ref<ChunkStore> cr = cd.world.getChunkStore().getChunkReference(
                        ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(cd.chestX), ChunkUtil.chunkCoordinate(cd.chestZ)));
                    // A chest in an unloaded chunk is kept rather than treated as removed.
                    if (cr == null) return; // Chunk not loaded, skip
                    int bid = BlockAccess.getBlock(cd.world, cd.chestX, cd.chestY, cd.chestZ);
                    if (!workerChestBlockIds.contains(bid)) {
                        despawnEntity(cd.workerEntityUuid, cd.world);
                        despawnEntity(cd.markerEntityUuid, cd.world);
                        untrackChestOwner(cd.ownerUuid, k);
                        activeChests.remove(k);
                        saveChests();
                    }
                } catch (Exception ignored) { }
            });
        }

        // Scan for new chests around all players

        // Collect scanned chunk keys across all players of a world to avoid re-scanning; each
        // world's set is only used on that world's thread.
        Map<World, Set<Long>> scannedChunkKeys = new HashMap<>();

        // Player position and world are read on the scheduler thread, and only the chunk scan
        // itself is queued on the world thread.
        for (PlayerRef pr : Universe.get().getPlayers()) {
            try {
                Transform tr = pr.getTransform();
                UUID pw = pr.getWorldUuid();
                if (tr == null || pw == null) continue;
                World w = Universe.get().getWorld(pw);
                if (w == null) continue;

                Vector3d pp = tr.getPosition();
                // Math.floor rounds negative coordinates down, so x -0.5 becomes block -1 instead
                // of 0.
                int cx = (int) Math.floor(pp.x());
                int cy = (int) Math.floor(pp.y());
                int cz = (int) Math.floor(pp.z());
                // The set is created before queuing, so every player in the same world shares one
                // set for this cycle.
                Set<Long> scannedInWorld = scannedChunkKeys.computeIfAbsent(w, k -> new HashSet<>());

                w.execute(() -> {
                    try {
                        scanChestsAroundPosition(w, cx, cy, cz, pr, scannedInWorld);
                    } catch (Exception ignored) { }
                });
            } catch (Exception ignored) { }
        }
    }

    /**
     * Scan for chests around a specific position. Optimized:
     * - Only scans the blocks of chunks that contain chest blocks
     * - Uses ItemContainerBlock ECS Component for inventory-capable chests
     */
    private void scanChestsAroundPosition(World world, int cx, int cy, int cz, PlayerRef pr, Set<Long> scannedChunkKeys) {
        ChunkStore cs = world.getChunkStore();
        // The radius becomes an inclusive range of chunk coordinates around the player in x and z.
        int rad = config.chestScanRadius;
        int minCX = ChunkUtil.chunkCoordinate(cx - rad);
        int maxCX = ChunkUtil.chunkCoordinate(cx + rad);
        int minCZ = ChunkUtil.chunkCoordinate(cz - rad);
        int maxCZ = ChunkUtil.chunkCoordinate(cz + rad);

        for (int chx = minCX; chx <= maxCX; chx++) {
            for (int chz = minCZ; chz <= maxCZ; chz++) {
                long chunkKey = ChunkUtil.indexChunk(chx, chz);
                // add returns false for a chunk already handled this cycle, including one that
                // turned out unloaded or had no chest.
                if (!scannedChunkKeys.add(chunkKey)) continue; // Already scanned this cycle
                Ref<ChunkStore> chunkRef = cs.getChunkReference(chunkKey);
                if (chunkRef == null) continue;

                // Check if this chunk contains any chest block variant
                boolean hasChest = false;
                for (int chestBlockId : workerChestBlockIds) {
                    // chunkContains is a cheaper pre-check that avoids the full block loop over
                    // chunks without any worker chest.
                    if (BlockAccess.chunkContains(world, chunkRef, chestBlockId)) { hasChest = true; break; }
                }
                if (!hasChest) continue;

                // Chunk has chests - scan only this chunk's blocks
                int startX = chx * 32, startZ = chz * 32;
                // Only a band 10 blocks above and below the player's feet is scanned, clamped to
                // 0..319; a player at y 5 gives 0..15, so each chest chunk costs up to 32 x 32 x
                // 21 block lookups.
                int minY = Math.max(0, cy - 10), maxY = Math.min(319, cy + 10);

                for (int lx = 0; lx < 32; lx++) {
                    for (int lz = 0; lz < 32; lz++) {
                        int wx = startX + lx, wz = startZ + lz;
                        for (int y = minY; y <= maxY; y++) {
                            try {
                                int blockId = BlockAccess.getBlock(world, wx, y, wz);
                                if (!workerChestBlockIds.contains(blockId)) continue;
                                long key = posKey(wx, y, wz);
                                // A tracked chest only gets its missing world filled in and is
                                // saved again.
                                if (activeChests.containsKey(key)) {
                                    // Already tracked - just fill in world if null
                                    ChestData assigned = activeChests.get(key);
                                    if (assigned != null && assigned.world == null) {
                                        assigned.world = world;
                                        assigned.worldName = world.getName();
                                        saveChests();
                                    }
                                    continue;
                                }

                                // Check it's a container via ECS Component
                                try {
                                    // The block ID alone is not enough; the position must also
                                    // carry an item container component.
                                    ItemContainerBlock itemContainer = BlockModule.getComponent(
                                            ItemContainerBlock.getComponentType(), world, wx, y, wz);
                                    if (itemContainer == null) continue;
                                } catch (Exception e) { continue; }

                                // Per-player chest limit
                                UUID playerUuid = pr.getUuid();
                                // The owner is the player around whom the scan found the chest;
                                // over the limit the block is cleared and one chest item goes to
                                // that player's storage.
                                if (getPlayerChestCount(playerUuid) >= config.maxActiveChests) {
                                    BlockAccess.setBlock(world, wx, y, wz, "Empty");
                                    // Return one Worker Chest item to player's inventory
                                    try {
                                        Store<EntityStore> es = world.getEntityStore().getStore();
                                        Ref<EntityStore> playerEntityRef = world.getEntityRef(pr.getUuid());
                                        if (playerEntityRef != null && playerEntityRef.isValid()) {
                                            Player pl = es.getComponent(playerEntityRef, Player.getComponentType());
                                            if (pl != null) {
                                                Inventory inv = pl.getInventory();
                                                if (inv != null) inv.getStorage().addItemStack(new ItemStack("Furniture_Worker_Chest", 1));
                                            }
                                        }
                                    } catch (Exception ignored) { }
                                    pr.sendMessage(Message.raw("Maximum workers reached (" + config.maxActiveChests + "/" + config.maxActiveChests + ")! Worker chest returned to inventory."));
                                    continue;
                                }

                                // New chest registered (state=WAITING_FOR_ITEM)
                                ChestData cd = new ChestData();
                                cd.chestX = wx; cd.chestY = y; cd.chestZ = wz;
                                cd.world = world; cd.worldName = world.getName();
                                cd.ownerUuid = playerUuid;
                                cd.state = ChestState.WAITING_FOR_ITEM;
                                activeChests.put(key, cd);
                                trackChestOwner(playerUuid, key);

                                // Each registration rewrites the chest file.
                                saveChests();
                            } catch (Exception ignored) { }
                        }
                    }
                }
            }
        }
    }

    // ==================== Worker Tick (every 2s) ====================

    private void processWorkerTick() {
        if (Universe.get().getPlayers().isEmpty()) return;

        // One wall-clock time per tick serves the duplicate-check interval.
        long now = System.currentTimeMillis();

        // Periodic duplicate cleanup every 10s - remove workers not tracked near active chests
        if (now - lastDuplicateCheck >= 10000) {
            lastDuplicateCheck = now;
            for (ChestData cd : activeChests.values()) {
                // Only chests with a loaded chunk and a known worker are checked.
                if (cd.world != null && cd.workerEntityUuid != null && isChestChunkLoaded(cd)) {
                    cd.world.execute(() -> {
                        try { removeDuplicateWorkers(cd, cd.world.getEntityStore().getStore()); }
                        catch (Exception ignored) { }
                    });
                }
            }
        }

        // Each chest's work for its state is queued on the chest's world thread; this loop only
        // reads the state to choose which task to queue.
        for (var entry : activeChests.entrySet()) {
            ChestData cd = entry.getValue();
            if (cd.world == null) continue;

            // A waiting chest is checked for its first item on every tick.
            if (cd.state == ChestState.WAITING_FOR_ITEM) {
                cd.world.execute(() -> {
                    try { checkChestForFirstItem(cd); } catch (Exception ignored) { }
                });
                continue;
            }

            // A full chest resumes searching as soon as any slot is empty.
            if (cd.state == ChestState.CHEST_FULL) {
                cd.world.execute(() -> {
                    try {
                        if (!isChestFull(cd)) {
                            cd.state = ChestState.SCANNING;
                        }
                    } catch (Exception ignored) { }
                });
                continue;
            }

            // MINING has its own handler because it does not need the worker's position.
            if (cd.state == ChestState.MINING) {
                cd.world.execute(() -> {
                    try { processMiningState(cd); } catch (Exception ignored) { }
                });
                continue;
            }

            cd.world.execute(() -> {
                try { processChestWorker(cd); } catch (Exception ignored) { }
            });
        }
    }

    /**
     * Slots are read in order and the first non-empty one decides the target; later items are
     * ignored. If the name does not resolve to a block type the method returns with the state
     * unchanged, so the check repeats next tick.
     */
    private void checkChestForFirstItem(ChestData cd) {
        try {
            ItemContainerBlock cbc = BlockModule.getComponent(
                ItemContainerBlock.getComponentType(), cd.world, cd.chestX, cd.chestY, cd.chestZ);
            if (cbc == null) return;

            SimpleItemContainer ic = cbc.getItemContainer();
            int capacity = ic.getCapacity();
            for (short s = 0; s < capacity; s++) {
                var stack = ic.getItemStack(s);
                if (stack == null || stack.getItemId() == null || stack.getItemId().isEmpty()) {
                    continue; // Empty slot
                }
                // First filled slot - resolve item ID -> block ID
                // Use the item's block ID when it has one
                String itemId = stack.getItemId();
                try {
                    Item item = stack.getItem();
                    // An item that places a block targets that block; any other item's ID is tried
                    // as a block name directly.
                    if (item != null && item.getBlockId() != null) {
                        cd.targetBlockName = item.getBlockId();
                    } else {
                        cd.targetBlockName = itemId;
                    }
                } catch (Exception e) {
                    cd.targetBlockName = itemId;
                }

                // Get primary block ID
                try { cd.targetBlockId = BlockType.getAssetMap().getIndex(cd.targetBlockName); }
                catch (Exception e) { return; }
                // Both a negative index and Integer.MIN_VALUE count as not found.
                if (cd.targetBlockId < 0 || cd.targetBlockId == Integer.MIN_VALUE) return;

                // Expand targetBlockIds to cover all child variants
                cd.targetBlockIds.clear();
                cd.targetBlockIds.add(cd.targetBlockId);
                try {
                    Set<String> children = BlockType.getAssetMap().getChildren(cd.targetBlockName);
                    if (children != null) {
                        for (String childId : children) {
                            try {
                                int childIndex = BlockType.getAssetMap().getIndex(childId);
                                if (childIndex >= 0) cd.targetBlockIds.add(childIndex);
                            } catch (Exception ignored) { }
                        }
                    }
                } catch (Exception ignored) { }

                // The state changes before the spawn is queued; until the spawn task records the
                // worker UUID, processChestWorker returns at once.
                cd.state = ChestState.SCANNING;
                spawnWorkerAtChest(cd);
                return;
            }
        } catch (Exception ignored) { }
    }

    /**
     * Any exception counts as not loaded.
     */
    private boolean isChestChunkLoaded(ChestData cd) {
        try {
            long chunkKey = ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(cd.chestX), ChunkUtil.chunkCoordinate(cd.chestZ));
            return BlockAccess.getChunkIfLoaded(cd.world, chunkKey) != null;
        } catch (Exception e) { return false; }
    }

    private void processChestWorker(ChestData cd) {
        // No worker yet, most likely because the queued spawn has not run.
        if (cd.workerEntityUuid == null) return;

        Store<EntityStore> store = cd.world.getEntityStore().getStore();
        Ref<EntityStore> worker = cd.world.getEntityRef(cd.workerEntityUuid);
        // A missing or invalid worker is respawned only while the chest chunk is loaded, and the
        // cycle restarts at SCANNING.
        if (worker == null || !worker.isValid()) {
            if (!isChestChunkLoaded(cd)) return;
            spawnWorkerAtChest(cd);
            cd.state = ChestState.SCANNING;
            return;
        }

        TransformComponent tc = store.getComponent(worker, TransformComponent.getComponentType());
        if (tc == null) return;
        Vector3d wp = tc.getPosition();

        switch (cd.state) {
            case SCANNING -> {
                int[] found = findNearestBlock(cd.world, wp, cd.targetBlockIds, cd);
                // With no reachable block the worker idles and its marker is removed.
                if (found == null) { cd.state = ChestState.IDLE; removeMarker(cd, store); return; }
                cd.targetX = found[0]; cd.targetY = found[1]; cd.targetZ = found[2];
                // The marker goes one block above the target so the worker is led to the top of
                // it.
                spawnMarkerAt(cd, store, worker, cd.targetX, cd.targetY + 1, cd.targetZ);
                cd.state = ChestState.MOVING_TO_BLOCK;
                cd.stuckSince = System.currentTimeMillis();
            }
            case MOVING_TO_BLOCK -> {
                // Distance is measured to the target block's centre; see distance.
                if (distance(wp, cd.targetX, cd.targetY, cd.targetZ) <= config.miningDistance) {
                    cd.state = ChestState.MINING;
                } else if (System.currentTimeMillis() - cd.stuckSince > config.stuckTimeoutMs) {
                    removeMarker(cd, store); cd.state = ChestState.SCANNING;
                }
            }
            case MOVING_TO_CHEST -> {
                // The chest allows one extra block of distance compared to mining.
                if (distance(wp, cd.chestX, cd.chestY, cd.chestZ) <= config.miningDistance + 1.0f) {
                    cd.state = ChestState.DEPOSITING;
                } else if (System.currentTimeMillis() - cd.stuckSince > config.returnTimeoutMs) {
                    // A worker that cannot reach the chest in time is placed next to it and
                    // deposits in the same step.
                    teleportWorkerToChest(cd, store, worker); cd.state = ChestState.DEPOSITING;
                }
            }
            case DEPOSITING -> {
                // What does not fit stays carried; a full chest parks the worker in CHEST_FULL
                // until a slot is freed.
                depositItems(cd); removeMarker(cd, store);
                if (isChestFull(cd)) { cd.state = ChestState.CHEST_FULL; }
                else { cd.state = ChestState.SCANNING; }
            }
            case IDLE -> {
                // Same search as SCANNING, but a miss keeps the state IDLE and the search repeats
                // each tick.
                int[] nf = findNearestBlock(cd.world, wp, cd.targetBlockIds, cd);
                if (nf != null) {
                    cd.targetX = nf[0]; cd.targetY = nf[1]; cd.targetZ = nf[2];
                    spawnMarkerAt(cd, store, worker, cd.targetX, cd.targetY + 1, cd.targetZ);
                    cd.state = ChestState.MOVING_TO_BLOCK;
                    cd.stuckSince = System.currentTimeMillis();
                }
            }
            // WAITING_FOR_ITEM, MINING and CHEST_FULL are handled by processWorkerTick before this
            // method is reached.
            default -> { }
        }
    }

    /**
     * Mining happens in one step as soon as the state is MINING; there is no mining delay.
     */
    private void processMiningState(ChestData cd) {
        Store<EntityStore> store = cd.world.getEntityStore().getStore();
        Ref<EntityStore> worker = cd.world.getEntityRef(cd.workerEntityUuid);
        // Without a valid worker the state stays MINING and the next tick tries again.
        if (worker == null || !worker.isValid()) return;

        removeMarker(cd, store);
        // If the block is already gone nothing is counted, and the worker still goes back to
        // searching below.
        mineBlockDirect(cd.world, cd);

        // With the default of 16, the 16th mined block sends the worker back to the chest.
        boolean depositNeeded = cd.totalItems >= config.depositThreshold;
        if (depositNeeded) {
            // The marker goes one block above the chest, and stuckSince restarts the return
            // timeout.
            spawnMarkerAt(cd, store, worker, cd.chestX, cd.chestY + 1, cd.chestZ);
            cd.state = ChestState.MOVING_TO_CHEST;
            cd.stuckSince = System.currentTimeMillis();
        } else {
            cd.state = ChestState.SCANNING;
        }
    }

    // ==================== Block Finding ====================

    @Nullable
    private int[] findNearestBlock(World world, Vector3d wp, Set<Integer> ids, ChestData cd) {
        // An empty target set means no block type was resolved, so there is nothing to search for.
        if (ids.isEmpty()) return null;
        int wx = (int) Math.floor(wp.x()), wy = (int) Math.floor(wp.y()), wz = (int) Math.floor(wp.z());
        int r = config.scanRadius;
        int[] best = null; double bestD = Double.MAX_VALUE;
        ChunkStore chunkStore = world.getChunkStore();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int bx = wx + dx, bz = wz + dz;
                // The horizontal distance is from the chest, not the worker: with the worker 20
                // blocks east of the chest, the column at dx +16 lies 36 blocks from the chest and
                // is skipped.
                double chestDist = Math.sqrt(Math.pow(bx - cd.chestX, 2) + Math.pow(bz - cd.chestZ, 2));
                if (chestDist > config.maxWorkRadius) continue;
                // Skip entire column if chunk not loaded
                Ref<ChunkStore> chunk = chunkStore.getChunkReference(
                    ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(bx), ChunkUtil.chunkCoordinate(bz)));
                // Columns in unloaded chunks are skipped whole.
                if (chunk == null) continue;
                int minY = Math.max(0, wy - r), maxY = Math.min(319, wy + r);
                for (int y = minY; y <= maxY; y++) {
                    try {
                        int bid = BlockAccess.getBlock(world, bx, y, bz);
                        if (ids.contains(bid) && isReachable(world, bx, y, bz)) {
                            // Distance from the worker's block cell; the strict comparison keeps
                            // the first of equally near blocks in loop order of dx, then dz, then
                            // y.
                            double d = Math.sqrt(dx * dx + (y - wy) * (y - wy) + dz * dz);
                            if (d < bestD) { bestD = d; best = new int[]{bx, y, bz}; }
                        }
                    } catch (Exception ignored) { }
                }
            }
        }
        return best;
    }

    /**
     * A block counts as reachable if there is a two-high empty space beside it at its own level,
     * one lower or one higher, directly above it, beside it two lower, or directly below it. For
     * example, empty cells at x+1 on the block's level and the one above pass the first test.
     */
    private boolean isReachable(World world, int x, int y, int z) {
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] d : dirs) {
            int ax = x + d[0], az = z + d[1];
            if (isEmpty(world, ax, y, az) && isEmpty(world, ax, y + 1, az)) return true;
            if (isEmpty(world, ax, y - 1, az) && isEmpty(world, ax, y, az)) return true;
            if (isEmpty(world, ax, y + 1, az) && isEmpty(world, ax, y + 2, az)) return true;
        }
        if (isEmpty(world, x, y + 1, z) && isEmpty(world, x, y + 2, z)) return true;
        for (int[] d : dirs) {
            int ax = x + d[0], az = z + d[1];
            if (isEmpty(world, ax, y - 2, az) && isEmpty(world, ax, y - 1, az)) return true;
        }
        if (isEmpty(world, x, y - 2, z) && isEmpty(world, x, y - 1, z)) return true;
        return false;
    }

    private boolean isEmpty(World world, int x, int y, int z) {
        // Cells outside 0..319 count as empty, so blocks at the world's height limits pass the gap
        // checks more easily.
        if (y < 0 || y > 319) return true;
        try {
            var bt = BlockAccess.getBlockType(world, new Vector3i(x, y, z));
            // Any block type whose ID contains "Empty" counts as empty, as do a missing type, a
            // null or blank ID and a failed lookup.
            return bt == null || bt.getId() == null
                || bt.getId().contains("Empty") || bt.getId().isEmpty();
        } catch (Exception e) { return true; }
    }

    // ==================== Mining ====================

    private boolean mineBlockDirect(World world, ChestData cd) {
        // The block now at the target is read again; whatever non-empty block is there is removed
        // and counted, without checking it against targetBlockIds.
        int x = cd.targetX, y = cd.targetY, z = cd.targetZ;
        try {
            var bt = BlockAccess.getBlockType(world, new Vector3i(x, y, z));
            if (bt == null || bt.getId() == null || bt.getId().contains("Empty")) return false;
            // The block type ID doubles as the item ID used later when depositing.
            String itemId = bt.getId();
            BlockAccess.setBlock(world, x, y, z, "Empty");
            cd.inventory.merge(itemId, 1, Integer::sum);
            cd.totalItems++;
            return true;
        } catch (Exception e) { return false; }
    }

    // ==================== Chest Deposit ====================

    private boolean depositItems(ChestData cd) {
        // With nothing carried the chest is not touched and totalItems is left as it is.
        if (cd.inventory.isEmpty()) return false;
        try {
            ItemContainerBlock cbc = BlockModule.getComponent(
                ItemContainerBlock.getComponentType(), cd.world, cd.chestX, cd.chestY, cd.chestZ);
            // Without a container component everything stays carried.
            if (cbc == null) return false;
            SimpleItemContainer ic = cbc.getItemContainer();
            int deposited = 0, kept = 0;
            for (var e : cd.inventory.entrySet()) {
                try {
                    // One stack per block type, holding the full carried count. What finds no
                    // room stays carried.
                    ItemStack rest = ic.addItemStack(new ItemStack(e.getKey(), e.getValue()));
                    // A null remainder means everything fit. Carrying 20 stone with room for 15
                    // gives a remainder of 5, so 15 are deposited and 5 stay carried.
                    int left = rest != null ? rest.getQuantity() : 0;
                    deposited += e.getValue() - left;
                    e.setValue(left);
                } catch (Exception ignored) { }
                // kept is added after the try, so an entry whose add throws stays carried in full.
                kept += e.getValue();
            }
            // Emptied entries are removed and totalItems is reset to what is still carried.
            cd.inventory.values().removeIf(n -> n == 0); cd.totalItems = kept;
            return deposited > 0;
        } catch (Exception e) { return false; }
    }

    /**
     * A chest is full only when every slot holds something, whatever the stack sizes; a missing
     * component or any error also counts as full, which leaves the chest in CHEST_FULL.
     */
    private boolean isChestFull(ChestData cd) {
        try {
            ItemContainerBlock cbc = BlockModule.getComponent(
                ItemContainerBlock.getComponentType(), cd.world, cd.chestX, cd.chestY, cd.chestZ);
            if (cbc == null) return true;
            SimpleItemContainer ic = cbc.getItemContainer();
            for (short s = 0; s < ic.getCapacity(); s++) {
                var stack = ic.getItemStack(s);
                if (stack == null || stack.getItemId() == null || stack.getItemId().isEmpty())
                    return false;
            }
            return true;
        } catch (Exception e) { return true; }
    }

    private void spawnWorkerAtChest(ChestData cd) {
        if (workerRoleIndex < 0) return;
        // Queued on the world thread even when called from it, so the spawn runs after the current
        // task finishes.
        cd.world.execute(() -> {
            try {
                // A chest removed since the spawn was queued gets no worker, which nothing would despawn.
                if (!activeChests.containsValue(cd)) return;
                Store<EntityStore> store = cd.world.getEntityStore().getStore();

                // Cleanup stray workers near this chest before spawning a new one
                cleanupWorkersNearChest(cd, store);

                // The worker appears centred on top of the chest block.
                Vector3d spawnPos = new Vector3d(cd.chestX + 0.5, cd.chestY + 1.0, cd.chestZ + 0.5);
                Rotation3f rot = new Rotation3f(0f, 0f, 0f);
                Pair<Ref<EntityStore>, NPCEntity> result = NPCPlugin.get().spawnEntity(
                    store, workerRoleIndex, spawnPos, rot, null, null);
                if (result == null) return;
                UUIDComponent uuidComp = store.getComponent(result.first(), UUIDComponent.getComponentType());
                // Recording the UUID is what lets processChestWorker find the worker on later
                // ticks.
                if (uuidComp != null) cd.workerEntityUuid = uuidComp.getUuid();
            } catch (Exception ignored) { }
        });
    }

    // ==================== Marker Management ====================

    private void spawnMarkerAt(ChestData cd, Store<EntityStore> store, Ref<EntityStore> worker, int x, int y, int z) {
        // Each chest keeps at most one marker, so the previous one is removed first.
        if (cd.markerEntityUuid != null) removeMarker(cd, store);
        if (markerRoleIndex < 0) return;
        try {
            // x and z are centred on the block; y is used as given, which callers set one block
            // above the target.
            Vector3d pos = new Vector3d(x + 0.5, y, z + 0.5);
            Rotation3f rot = new Rotation3f(0f, 0f, 0f);
            Pair<Ref<EntityStore>, NPCEntity> result = NPCPlugin.get().spawnEntity(
                store, markerRoleIndex, pos, rot, null, null);
            if (result != null) {
                Ref<EntityStore> marker = result.first();
                UUIDComponent uc = store.getComponent(marker, UUIDComponent.getComponentType());
                if (uc != null) cd.markerEntityUuid = uc.getUuid();
                try {
                    // The model component is reached through reflection by class name; any failure
                    // leaves the marker at its normal size but still set as the worker's target.
                    Class<?> modelComponentClass = Class.forName("com.hypixel.hytale.server.core.modules.entity.component.ModelComponent");
                    @SuppressWarnings("rawtypes")
                    ComponentType ct = (ComponentType) modelComponentClass.getMethod("getComponentType").invoke(null);
                    @SuppressWarnings("unchecked")
                    Component mc = store.getComponent(marker, ct);
                    if (mc != null) {
                        Object model = modelComponentClass.getMethod("getModel").invoke(mc);
                        Field scaleField = model.getClass().getDeclaredField("scale");
                        scaleField.setAccessible(true);
                        // The marker is shrunk to 1% of its model scale.
                        scaleField.setFloat(model, 0.01f);
                        Field netField = modelComponentClass.getDeclaredField("isNetworkOutdated");
                        netField.setAccessible(true);
                        netField.setBoolean(mc, true);
                        // The changed component, with isNetworkOutdated set to true, is written
                        // back to the marker.
                        store.putComponent(marker, ct, mc);
                    }
                } catch (Exception ignored) { }
                // The worker may have been removed while the marker was spawned.
                if (worker.isValid()) {
                    setLockedTarget(worker, store, marker);
                }
            }
        } catch (Exception ignored) { }
    }

    private void removeMarker(ChestData cd, Store<EntityStore> store) {
        // Without a marker UUID there is nothing to remove.
        if (cd.markerEntityUuid == null) return;
        try {
            Ref<EntityStore> marker = cd.world.getEntityRef(cd.markerEntityUuid);
            if (marker != null && marker.isValid()) store.removeEntity(marker, RemoveReason.REMOVE);
        } catch (Exception ignored) { }
        // The UUID is cleared even when the entity was already gone or its removal threw.
        cd.markerEntityUuid = null;
    }

    // ==================== Worker Teleport (runs on world thread) ====================

    private void teleportWorkerToChest(ChestData cd, Store<EntityStore> store, Ref<EntityStore> worker) {
        try {
            TransformComponent tc = store.getComponent(worker, TransformComponent.getComponentType());
            if (tc != null) {
                // The worker is placed one block east of the chest's centre at the chest's height.
                tc.setPosition(new Vector3d(cd.chestX + 1.5, cd.chestY, cd.chestZ + 0.5));
                // Write back to store so the teleport persists
                store.putComponent(worker, TransformComponent.getComponentType(), tc);
            }
        } catch (Exception ignored) { }
    }

    // ==================== Utilities ====================

    /**
     * Removes an entity by UUID from the world.
     * The removal runs on the world thread.
     */
    private void despawnEntity(UUID entityUuid, World world) {
        if (entityUuid == null || world == null) return;
        try {
            // The reference is looked up on the calling thread, and its validity is checked again
            // on the world thread because the entity may be removed in between.
            Ref<EntityStore> entityRef = world.getEntityRef(entityUuid);
            if (entityRef != null && entityRef.isValid()) {
                world.execute(() -> {
                    try {
                        if (entityRef.isValid())
                            world.getEntityStore().getStore().removeEntity(entityRef, RemoveReason.REMOVE);
                    } catch (Exception ignored) { }
                });
            }
        } catch (Exception ignored) { }
    }

    /**
     * Sets the marker as the worker's locked target via {@link MarkedEntitySupport}.
     * <p>
     * Checks whether the worker is an NPCEntity with MarkedEntitySupport and marks
     * the marker as its {@code LockedTarget} as well as in marked entity slot 0.
     *
     * @param workerRef The worker's reference.
     * @param store ECS store.
     * @param markerRef The marker's reference.
     */
    private void setLockedTarget(Ref<EntityStore> workerRef, Store<EntityStore> store, Ref<EntityStore> markerRef) {
        try {
            // Only NPCs with MarkedEntitySupport
            NPCEntity npc = store.getComponent(workerRef, NPCEntity.getComponentType());
            // Entities that are not NPCs cannot be given a target, so the method returns.
            if (npc == null) return;
            MarkedEntitySupport markedEntitySupport = store.getComponent(workerRef, MarkedEntitySupport.getComponentType());
            if (markedEntitySupport == null) return;
            // Assign markerRef to the "LockedTarget" slot
            markedEntitySupport.setMarkedEntity("LockedTarget", markerRef);
            // Assign markerRef to first marked entity slot (index 0)
            markedEntitySupport.setMarkedEntity(0, markerRef);
        } catch (Exception ignored) { }
    }

    private double distance(Vector3d wp, int x, int y, int z) {
        // Measures to the block's centre in x and z and to its bottom face in y: a worker at
        // (10.5, 64, 12.5) is 2.0 from block (10, 64, 10).
        double dx = wp.x() - (x + 0.5), dy = wp.y() - y, dz = wp.z() - (z + 0.5);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
