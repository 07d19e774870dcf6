// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.spell.SpellCastContext: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.spell;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** One cast: who, where, at what, which spell, at what level, with which arguments. */
public class SpellCastContext {
    private final LivingEntity caster;
    private final ServerPlayer casterPlayer;
    private final ServerLevel level;
    private final Spell spell;
    private final List<String> args;
    private LivingEntity target;
    private Vec3 targetPos;
    private int spellLevel;

    public SpellCastContext(LivingEntity caster, ServerLevel level, Spell spell, LivingEntity target, Vec3 targetPos, List<String> args) {
        this.caster = caster;
        this.casterPlayer = caster instanceof ServerPlayer p ? p : null;
        this.level = level;
        this.spell = spell;
        this.target = target;
        this.targetPos = targetPos;
        this.args = args == null ? List.of() : List.copyOf(args);
        this.spellLevel = spell.getBaseLevel(null);
    }

    public LivingEntity caster() { return caster; }
    public ServerPlayer casterPlayer() { return casterPlayer; }
    public ServerLevel level() { return level; }
    public Spell spell() { return spell; }
    public LivingEntity target() { return target; }
    public Vec3 targetPos() { return targetPos; }
    public int spellLevel() { return spellLevel; }
    public List<String> args() { return args; }

    public String arg(int index, String def) {
        return index >= 0 && index < args.size() ? args.get(index) : def;
    }

    void setTarget(LivingEntity target) { this.target = target; }
    void setTargetPos(Vec3 targetPos) { this.targetPos = targetPos; }
    void setSpellLevel(int spellLevel) { this.spellLevel = spellLevel; }

    /** Sends a message to the caster (players only). */
    public void message(Component message) {
        if (casterPlayer != null && message != null) casterPlayer.sendSystemMessage(message);
    }
}
