// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;


public class ModelComponent {
    private static final ComponentType<EntityStore, ModelComponent> TYPE = new ComponentType<>(ModelComponent.class);

    public static ComponentType<EntityStore, ModelComponent> getComponentType() {
        return TYPE;
    }

    private final Model model;

    public ModelComponent(String modelAssetId) {
        this.model = new Model(modelAssetId);
    }

    public Model getModel() {
        return model;
    }

    public record Model(String modelAssetId) {
        public String getModelAssetId() {
            return modelAssetId;
        }
    }
}
