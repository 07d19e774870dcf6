// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.attachment.CoreAttachments: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.attachment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import io.github.gartetec.supernaturalcore.ability.api.Abilities;
import io.github.gartetec.supernaturalcore.astral.AstralState;
import io.github.gartetec.supernaturalcore.energy.EnergyStorage;
import io.github.gartetec.supernaturalcore.grace.GraceStorage;
import io.github.gartetec.supernaturalcore.keybind.KeybindData;
import io.github.gartetec.supernaturalcore.race.api.RaceHolder;
import io.github.gartetec.supernaturalcore.soul.SoulStorage;
import io.github.gartetec.supernaturalcore.spell.impl.SpellStorage;
import io.github.gartetec.supernaturalcore.spell.warding.WardStorage;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** The core's data attachments, registered on the mod bus by SupernaturalCore. */
public final class CoreAttachments {
    private CoreAttachments() {}

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "supernaturalcore");

    public static final Supplier<AttachmentType<RaceHolder>> RACE = ATTACHMENTS.register("race",
            () -> AttachmentType.serializable(RaceHolder::new).build());
    public static final Supplier<AttachmentType<Abilities>> ABILITIES = ATTACHMENTS.register("abilities",
            () -> AttachmentType.serializable(Abilities::new).build());
    public static final Supplier<AttachmentType<SpellStorage>> SPELLS = ATTACHMENTS.register("spells",
            () -> AttachmentType.serializable(SpellStorage::new).build());
    public static final Supplier<AttachmentType<KeybindData>> KEYBINDS = ATTACHMENTS.register("keybinds",
            () -> AttachmentType.serializable(KeybindData::new).build());
    public static final Supplier<AttachmentType<EnergyStorage>> ENERGY = ATTACHMENTS.register("energy",
            () -> AttachmentType.serializable(EnergyStorage::new).build());
    public static final Supplier<AttachmentType<GraceStorage>> GRACE = ATTACHMENTS.register("grace",
            () -> AttachmentType.serializable(GraceStorage::new).build());
    public static final Supplier<AttachmentType<SoulStorage>> SOUL = ATTACHMENTS.register("soul",
            () -> AttachmentType.serializable(SoulStorage::new).build());
    public static final Supplier<AttachmentType<WardStorage>> WARDS = ATTACHMENTS.register("wards",
            () -> AttachmentType.serializable(WardStorage::new).build());
    public static final Supplier<AttachmentType<AstralState>> ASTRAL = ATTACHMENTS.register("astral",
            () -> AttachmentType.serializable(AstralState::new).build());

    /** Every store by its sync kind, in a fixed order. */
    public static final Map<String, Supplier<? extends AttachmentType<? extends EntityData>>> BY_KIND = new LinkedHashMap<>();
    static {
        BY_KIND.put("race", RACE);
        BY_KIND.put("abilities", ABILITIES);
        BY_KIND.put("spells", SPELLS);
        BY_KIND.put("keybinds", KEYBINDS);
        BY_KIND.put("energy", ENERGY);
        BY_KIND.put("grace", GRACE);
        BY_KIND.put("soul", SOUL);
        BY_KIND.put("wards", WARDS);
        BY_KIND.put("astral", ASTRAL);
    }

    /** The entity's store, created when absent, with its owner bound. */
    public static <T extends EntityData> T get(LivingEntity entity, Supplier<AttachmentType<T>> type) {
        T data = entity.getData(type);
        data.bind(entity);
        return data;
    }

    /** The entity's store, or null when it has none yet. */
    public static <T extends EntityData> T peek(LivingEntity entity, Supplier<AttachmentType<T>> type) {
        return entity.hasData(type) ? get(entity, type) : null;
    }

    /** The store of the given sync kind, created when absent; null for an unknown kind. */
    @SuppressWarnings("unchecked")
    public static EntityData byKind(LivingEntity entity, String kind, boolean create) {
        Supplier<? extends AttachmentType<? extends EntityData>> type = BY_KIND.get(kind);
        if (type == null) return null;
        Supplier<AttachmentType<EntityData>> t = (Supplier<AttachmentType<EntityData>>) (Supplier<?>) type;
        return create ? get(entity, t) : peek(entity, t);
    }
}
