// Stand-in for the Hytale server API (stubs/): an entity's model; the plugin reaches it by reflection.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class ModelComponent implements Component {
    private static final ComponentType<EntityStore, ModelComponent> TYPE = new ComponentType<>();

    private final Model model = new Model();
    /** Set when clients must be sent the model again. */
    private boolean isNetworkOutdated;

    public static ComponentType<EntityStore, ModelComponent> getComponentType() { return TYPE; }

    public Model getModel() { return model; }

    public static final class Model {
        private float scale = 1f;

        public float getScale() { return scale; }
    }
}
