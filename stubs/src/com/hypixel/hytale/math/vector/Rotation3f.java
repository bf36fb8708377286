// Stand-in for the Hytale server API (stubs/): a rotation as pitch, yaw and roll.
package com.hypixel.hytale.math.vector;

public final class Rotation3f {
    private final float pitch, yaw, roll;

    public Rotation3f(float pitch, float yaw, float roll) { this.pitch = pitch; this.yaw = yaw; this.roll = roll; }
}
