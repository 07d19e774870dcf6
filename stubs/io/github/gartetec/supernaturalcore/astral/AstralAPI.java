// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.astral.AstralAPI: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.astral;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import io.github.gartetec.supernaturalcore.attachment.CoreAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Astral state is answered by registered providers: an entity is astral (or perceives) if any provider says so. */
public final class AstralAPI {
    private AstralAPI() {}

    private static final List<Predicate<LivingEntity>> ASTRAL = new CopyOnWriteArrayList<>();
    private static final List<Predicate<LivingEntity>> PERCEPTION = new CopyOnWriteArrayList<>();
    private static final List<Predicate<LivingEntity>> POSSESSION = new CopyOnWriteArrayList<>();
    /** Guards against a provider that asks isAstral again (AstralAPI::isAstral as a perception provider). */
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    public static void registerAstralProvider(Predicate<LivingEntity> provider) {
        ASTRAL.add(provider);
    }

    public static void registerPerceptionProvider(Predicate<LivingEntity> provider) {
        PERCEPTION.add(provider);
    }

    public static void registerPossessionProvider(Predicate<LivingEntity> provider) {
        POSSESSION.add(provider);
    }

    public static boolean isAstral(LivingEntity entity) {
        return any(ASTRAL, entity);
    }

    public static boolean canPerceive(LivingEntity entity) {
        return any(PERCEPTION, entity);
    }

    /** Whether the entity is a body possessed by someone, by the possession providers. */
    public static boolean isPossessed(LivingEntity entity) {
        return any(POSSESSION, entity);
    }

    private static boolean any(List<Predicate<LivingEntity>> providers, LivingEntity entity) {
        if (entity == null || DEPTH.get() > 8) return false;
        DEPTH.set(DEPTH.get() + 1);
        try {
            for (Predicate<LivingEntity> p : providers) if (p.test(entity)) return true;
            return false;
        } finally {
            DEPTH.set(DEPTH.get() - 1);
        }
    }

    public static boolean isRevealed(LivingEntity entity) {
        AstralState state = CoreAttachments.peek(entity, CoreAttachments.ASTRAL);
        return state != null && state.isRevealed();
    }

    public static void setRevealed(ServerPlayer player, boolean revealed) {
        CoreAttachments.get(player, CoreAttachments.ASTRAL).setRevealed(revealed);
    }
}
