// Stand-in for the Hytale server (stubs/): how the server loads, starts and stops a plugin.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.asset.AssetModule;

import java.nio.file.Path;

public final class PluginManager {
    private PluginManager() { }

    /**
     * Reads the manifest.json on the class path, registers the plugin's asset pack when the manifest says
     * IncludesAssetPack, builds the class named by Main with the data folder, then calls setup() and start().
     */
    public static JavaPlugin load(Path dataDirectory) throws Exception {
        Path root = Path.of(PluginManager.class.getClassLoader().getResource("manifest.json").toURI()).getParent();
        PluginManifest manifest = PluginManifest.read(root.resolve("manifest.json"));
        if (manifest.includesAssetPack) {
            AssetModule.get().registerPack(manifest.group + ":" + manifest.name, root, manifest, AssetPack.PackSource.MODS);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(manifest.main)
            .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(dataDirectory, manifest));
        plugin.setup();
        plugin.start();
        return plugin;
    }

    public static void unload(JavaPlugin plugin) { plugin.shutdown(); }
}
