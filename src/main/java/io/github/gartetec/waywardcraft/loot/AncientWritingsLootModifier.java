/*
 * Adds one ancient-writings item to a loot roll when a configured chance succeeds, optionally only
 * for loot tables whose id starts with a prefix and only for one magic school. The same class owns
 * the deferred register that holds the codecs of all three modifier types. The two sibling
 * modifiers add their codecs from their own static initializers. register forces those
 * initializers to run before the register is attached to the mod bus.
 */
package io.github.gartetec.waywardcraft.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.gartetec.waywardcraft.item.AncientWritingsItem;
import io.github.gartetec.waywardcraft.magic.MagicSchool;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jetbrains.annotations.Nullable;

public class AncientWritingsLootModifier extends LootModifier {

    /**
     * Shared by all three modifier types, so every entry must be added before
     * register(modEventBus) runs.
     */
    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> SERIALIZERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "waywardcraft");

    /**
     * Reads the base conditions plus "chance" (required), "table_prefix" (defaults to empty, which
     * matches every table) and "only_tag" (optional). A null onlyTag is wrapped in an empty
     * Optional, so it encodes as an absent field.
     */
    public static final MapCodec<AncientWritingsLootModifier> CODEC = RecordCodecBuilder.mapCodec(inst -> codecStart(
                            inst)
                    .and(Codec.FLOAT.fieldOf("chance").forGetter(m -> ((AncientWritingsLootModifier) m).chance))
                    .and(Codec.STRING.optionalFieldOf("table_prefix", "")
                            .forGetter(m -> ((AncientWritingsLootModifier) m).tablePrefix))
                    .and(ResourceLocation.CODEC
                            .optionalFieldOf("only_tag")
                            .forGetter(m -> Optional.ofNullable(((AncientWritingsLootModifier) m).onlyTag)))
                    .apply(inst, AncientWritingsLootModifier::createModifier));

    static {
        SERIALIZERS.register("ancient_writings", () -> CODEC);
    }

    /**
     * Calling the empty touch methods initializes the sibling classes, and their static blocks add
     * their codecs to SERIALIZERS. Calling SERIALIZERS.register first would attach the register
     * without those codecs.
     */
    public static void register(IEventBus modEventBus) {
        RareItemLootModifier.touch();
        EnchantedBookLootModifier.touch();
        SERIALIZERS.register(modEventBus);
    }

    private final float chance;
    private final String tablePrefix;

    @Nullable
    private final ResourceLocation onlyTag;

    public AncientWritingsLootModifier(
            LootItemCondition[] conditions, float chance, String tablePrefix, @Nullable ResourceLocation onlyTag) {
        super(conditions);
        this.chance = chance;
        this.tablePrefix = tablePrefix;
        this.onlyTag = onlyTag;
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        // Contexts that are not tied to a queried table are left unchanged.
        ResourceLocation table = context.getQueriedLootTableId();
        if (table == null) {
            return loot;
        }

        // The prefix is matched against the full "namespace:path" text, so "minecraft:chests/"
        // matches "minecraft:chests/simple_dungeon".
        if (!tablePrefix.isEmpty() && !table.toString().startsWith(tablePrefix)) {
            return loot;
        }

        // nextFloat is in [0, 1), so chance 0.25 adds the item for a quarter of draws: a draw of
        // 0.3 returns early. A chance of 1 or more always passes.
        if (context.getRandom().nextFloat() >= chance) {
            return loot;
        }

        MagicSchool only = null;

        if (onlyTag != null) {
            // Only the tag's path is used and its namespace is ignored. The path "witchcraft" maps
            // to HUMAN instead of going through byId.
            only = onlyTag.getPath().equals("witchcraft") ? MagicSchool.HUMAN : MagicSchool.byId(onlyTag.getPath());
        }

        // Without only_tag, null is passed as the school restriction.
        loot.add(AncientWritingsItem.withRandomSchool(context.getRandom(), only));

        return loot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }

    /**
     * Bridges the codec's boxed Float and Optional tag to the constructor's primitive float and
     * nullable field.
     */
    private static AncientWritingsLootModifier createModifier(
            LootItemCondition[] conditions,
            Float chance,
            String tablePrefix,
            Optional<ResourceLocation> onlyTag) {
        return new AncientWritingsLootModifier(conditions, chance, tablePrefix, onlyTag.orElse(null));
    }
}
