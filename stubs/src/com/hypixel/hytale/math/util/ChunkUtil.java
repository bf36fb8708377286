// Stand-in for the Hytale server API (stubs/): chunk coordinates of 32 x 32-block columns.
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    private ChunkUtil() { }

    public static int chunkCoordinate(int block) { return Math.floorDiv(block, 32); }

    /** Packs chunk x into the high and chunk z into the low 32 bits. */
    public static long indexChunk(int chunkX, int chunkZ) { return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL); }
}
