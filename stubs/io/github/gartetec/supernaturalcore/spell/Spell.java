// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.spell.Spell: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.spell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import io.github.gartetec.supernaturalcore.registry.RegistrySupplier;
import io.github.gartetec.supernaturalcore.spell.cost.SpellCost;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** A registered spell: an immutable definition, cast through SpellAPI.cast. */
public abstract class Spell implements RegistrySupplier.Named {
    /** The spell's definition, built fluently. */
    public static class Properties {
        private SpellCategory category = SpellCategory.UTILITY;
        private SpellAlignment alignment = SpellAlignment.NEUTRAL;
        private int level = 1;
        private final Set<ResourceLocation> tags = new LinkedHashSet<>();
        private SpellTargeting targeting = SpellTargeting.NONE;
        private double range = 16.0;
        private int cooldown;
        private boolean combat;
        private boolean incantation;
        private final List<String> chatArgs = new ArrayList<>();
        private Function<SpellCastContext, List<SpellCost>> costs = ctx -> List.of();

        public Properties() {}

        public Properties category(SpellCategory category) { this.category = category; return this; }
        public Properties alignment(SpellAlignment alignment) { this.alignment = alignment; return this; }
        public Properties level(int level) { this.level = level; return this; }
        public Properties tags(ResourceLocation... tags) { Collections.addAll(this.tags, tags); return this; }
        public Properties targeting(SpellTargeting targeting) { this.targeting = targeting; return this; }
        public Properties range(double range) { this.range = range; return this; }
        public Properties cooldown(int ticks) { this.cooldown = ticks; return this; }
        public Properties combat() { this.combat = true; return this; }
        public Properties incantation() { this.incantation = true; return this; }
        public Properties chatArgs(String... kinds) { Collections.addAll(this.chatArgs, kinds); return this; }

        public Properties costs(SpellCost... costs) {
            List<SpellCost> fixed = List.of(costs);
            this.costs = ctx -> fixed;
            return this;
        }

        public Properties costs(Function<SpellCastContext, List<SpellCost>> costs) {
            this.costs = costs;
            return this;
        }
    }

    private final Properties properties;
    private ResourceLocation registryName;

    protected Spell(Properties properties) {
        this.properties = properties;
    }

    @Override
    public void setRegistryName(ResourceLocation id) {
        this.registryName = id;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    /** Runs the spell on the server once every check and cost has passed. */
    public abstract SpellResult cast(SpellCastContext ctx);

    /** A refusal message, or null when the cast may go ahead. Checked before any cost is paid. */
    public Component canCast(SpellCastContext ctx) {
        return null;
    }

    /** The level before modifiers; ctx may be null for the default. */
    public int getBaseLevel(SpellCastContext ctx) {
        return properties.level;
    }

    /** Another use of the key (e.g. sneak-press); true means the cast does not happen. */
    public boolean alternateUse(LivingEntity caster) {
        return false;
    }

    public Component getName() {
        return registryName == null ? Component.literal("?")
                : Component.translatable(registryName.getNamespace() + ".spell." + registryName.getPath());
    }

    public SpellCategory getCategory() { return properties.category; }
    public SpellAlignment getAlignment() { return properties.alignment; }
    public SpellTargeting getTargeting() { return properties.targeting; }
    public double getRange() { return properties.range; }
    public int getCooldown() { return properties.cooldown; }
    public boolean isCombatAllowed() { return properties.combat; }
    public boolean isIncantation() { return properties.incantation; }
    public Set<ResourceLocation> getTags() { return Collections.unmodifiableSet(properties.tags); }

    public boolean hasTag(ResourceLocation tag) {
        return properties.tags.contains(tag);
    }

    public List<String> getChatArgs() {
        return Collections.unmodifiableList(properties.chatArgs);
    }

    /** Spoken or typed spells: an incantation, or one taking chat arguments. */
    public boolean needsChat() {
        return properties.incantation || !properties.chatArgs.isEmpty();
    }

    /** The costs of this cast. */
    public List<SpellCost> getCosts(SpellCastContext ctx) {
        List<SpellCost> list = properties.costs.apply(ctx);
        return list == null ? List.of() : list;
    }
}
