// Stand-in for the Hytale server API (stubs/): entities and their components, one map of components per entity.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class Store<ECS> {
    private final Map<Ref<ECS>, Map<ComponentType<ECS, ?>, Component>> entities = new LinkedHashMap<>();

    /** Adds an entity with these components, each under its class's own getComponentType(). */
    public synchronized Ref<ECS> addEntity(Map<ComponentType<ECS, ?>, Component> components) {
        Ref<ECS> ref = new Ref<>();
        entities.put(ref, new HashMap<>(components));
        return ref;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Component> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Component> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    public synchronized <T extends Component> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        Map<ComponentType<ECS, ?>, Component> components = entities.get(ref);
        if (components != null) components.put(type, component);
    }

    public synchronized void removeEntity(Ref<ECS> ref, RemoveReason reason) {
        entities.remove(ref);
        ref.valid = false;
    }

    /** Hands all entities, as they are now, to the consumer in one chunk. */
    public void forEachChunk(BiConsumer<ArchetypeChunk<ECS>, Store<ECS>> consumer) {
        ArrayList<Ref<ECS>> refs;
        synchronized (this) { refs = new ArrayList<>(entities.keySet()); }
        consumer.accept(new ArchetypeChunk<>(this, refs), this);
    }
}
