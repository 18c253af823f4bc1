// Stand-in for NeoForge's ModelEvent: the model loading events posted on each mod bus (client).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.Set;

public abstract class ModelEvent extends Event {
    /** For mods to name models that are loaded and baked by themselves. */
    public static class RegisterAdditional extends ModelEvent implements IModBusEvent {
        private final Set<ModelResourceLocation> models;

        public RegisterAdditional(Set<ModelResourceLocation> models) {
            this.models = models;
        }

        public void register(ModelResourceLocation model) {
            models.add(model);
        }
    }

    /** For mods to add model geometry loaders, posted before models load. */
    public static class RegisterGeometryLoaders extends ModelEvent implements IModBusEvent {
    }
}
