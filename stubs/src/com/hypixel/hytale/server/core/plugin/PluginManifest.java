// Stand-in for the Hytale server API (stubs/): a plugin's manifest.json.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class PluginManifest {
    /**
     * Other keys that Hytale's manifest carries are ignored here.
     */
    String group, name, version, main;
    boolean includesAssetPack;

    static PluginManifest read(Path file) throws IOException {
        return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create()
            .fromJson(Files.readString(file), PluginManifest.class);
    }
}
