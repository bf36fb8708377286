// Stand-in for the Hytale server API (stubs/): what the server hands a plugin's constructor.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public final class JavaPluginInit {
    final Path dataDirectory;
    final PluginManifest manifest;

    public JavaPluginInit(Path dataDirectory, PluginManifest manifest) {
        this.dataDirectory = dataDirectory; this.manifest = manifest;
    }
}
