// Stand-in for the Hytale server API (stubs/): an asset pack that AssetModule has registered.
package com.hypixel.hytale.assetstore;

import java.nio.file.Path;

public final class AssetPack {
    public enum PackSource { MODS }

    private final String name;
    private final Path root;

    public AssetPack(String name, Path root) { this.name = name; this.root = root; }

    public String getName() { return name; }

    public Path getRoot() { return root; }
}
