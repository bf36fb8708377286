// Stand-in for the Hytale server API (stubs/): a position in a world.
package com.hypixel.hytale.math.vector;

import org.joml.Vector3d;

public final class Transform {
    private final Vector3d position;

    public Transform(Vector3d position) { this.position = position; }

    public Vector3d getPosition() { return position; }
}
