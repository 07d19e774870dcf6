// Stand-in for GeckoLib's software.bernie.geckolib.event.GeoRenderEvent: only what WaywardCraft uses.
package software.bernie.geckolib.event;

import net.neoforged.bus.api.Event;
import software.bernie.geckolib.cache.object.BakedGeoModel;

public interface GeoRenderEvent {
    /** Posted around the rendering of a GeckoLib entity. */
    abstract class Entity extends Event implements GeoRenderEvent {
        private final net.minecraft.world.entity.Entity entity;
        private final BakedGeoModel model;

        protected Entity(net.minecraft.world.entity.Entity entity, BakedGeoModel model) {
            this.entity = entity;
            this.model = model;
        }

        public net.minecraft.world.entity.Entity getEntity() {
            return entity;
        }

        public BakedGeoModel getModel() {
            return model;
        }

        /**
         * This Pre event cannot be cancelled, unlike GeckoLib's, where cancelling it skips
         * rendering.
         */
        public static class Pre extends Entity {
            public Pre(net.minecraft.world.entity.Entity entity, BakedGeoModel model) {
                super(entity, model);
            }
        }

        public static class Post extends Entity {
            public Post(net.minecraft.world.entity.Entity entity, BakedGeoModel model) {
                super(entity, model);
            }
        }
    }
}
