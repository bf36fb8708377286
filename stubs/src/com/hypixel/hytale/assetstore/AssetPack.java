// Stand-in for the Hytale server API (stubs/): an asset pack that AssetModule has registered.
package com.hypixel.hytale.assetstore;

import java.nio.file.Path;

public final class AssetPack {
    public enum PackSource { MODS }

    private final Path root;

    public AssetPack(Path root) { this.root = root; }

    public Path getRoot() { return root; }
}
