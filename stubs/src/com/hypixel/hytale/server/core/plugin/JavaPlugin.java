// Stand-in for the Hytale server API (stubs/): the base class of a plugin; PluginManager calls its steps.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public abstract class JavaPlugin {
    private final JavaPluginInit init;

    public JavaPlugin(JavaPluginInit init) { this.init = init; }

    public Path getDataDirectory() { return init.dataDirectory; }

    public PluginManifest getManifest() { return init.manifest; }

    protected void setup() { }

    protected void start() { }

    protected void shutdown() { }
}
