// Stand-in for the Hytale server API (stubs/): a reference to an entity of a Store, invalid once it is removed.
package com.hypixel.hytale.component;

public final class Ref<ECS> {
    volatile boolean valid = true;

    public boolean isValid() { return valid; }
}
