// Stand-in for the Hytale server API (stubs/): a component that an entity of a Store carries.
package com.hypixel.hytale.component;

public interface Component {
}
