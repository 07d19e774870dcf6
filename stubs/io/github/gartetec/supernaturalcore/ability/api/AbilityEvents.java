// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.ability.api.AbilityEvents: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.ability.api;

import io.github.gartetec.supernaturalcore.event.EventContainer;
import io.github.gartetec.supernaturalcore.event.EventResult;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Ability events. ACTIVATE_ABILITY fires once per press or toggle-on, for players and mobs. */
public final class AbilityEvents {
    private AbilityEvents() {}

    @FunctionalInterface
    public interface ActivateAbility {
        EventResult act(Abilities storage, SupernaturalAbilityInstance instance, LivingEntity entity, int keyNumber, int mode);
    }

    /** Posted on NeoForge.EVENT_BUS before an ability is pressed or toggled on; cancelling stops it. */
    public static class ActivateAbilityEvent extends Event implements ICancellableEvent {
        private final Abilities storage;
        private final SupernaturalAbilityInstance instance;
        private final LivingEntity entity;
        private final int keyNumber;
        private final int mode;

        public ActivateAbilityEvent(Abilities storage, SupernaturalAbilityInstance instance, LivingEntity entity, int keyNumber, int mode) {
            this.storage = storage;
            this.instance = instance;
            this.entity = entity;
            this.keyNumber = keyNumber;
            this.mode = mode;
        }

        public Abilities getStorage() { return storage; }
        public SupernaturalAbilityInstance getInstance() { return instance; }
        public LivingEntity getEntity() { return entity; }
        public int getKeyNumber() { return keyNumber; }
        public int getMode() { return mode; }
    }

    public static final EventContainer<ActivateAbility, ActivateAbilityEvent> ACTIVATE_ABILITY =
            new EventContainer<>(ActivateAbilityEvent.class,
                    (l, e) -> l.act(e.getStorage(), e.getInstance(), e.getEntity(), e.getKeyNumber(), e.getMode()));

    /** True when no listener stopped the activation. */
    static boolean fireActivate(Abilities storage, SupernaturalAbilityInstance instance, LivingEntity entity, int keyNumber, int mode) {
        return ACTIVATE_ABILITY.post(new ActivateAbilityEvent(storage, instance, entity, keyNumber, mode));
    }
}
