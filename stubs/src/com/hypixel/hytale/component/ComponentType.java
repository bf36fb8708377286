// Stand-in for the Hytale server API (stubs/): the key under which a Store keeps one kind of component.
package com.hypixel.hytale.component;

public final class ComponentType<ECS, T extends Component> {
}
