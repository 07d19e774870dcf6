/*
 * Adds a single stack of one configured item to a loot roll when a chance succeeds, optionally
 * only for tables whose id starts with a prefix. The static block adds the codec to the shared
 * register as "rare_item". That block runs when AncientWritingsLootModifier.register calls touch.
 */
package io.github.gartetec.waywardcraft.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

public class RareItemLootModifier extends LootModifier {

    /**
     * "item" and "chance" are required. "table_prefix" defaults to empty, which lets every table
     * through.
     */
    public static final MapCodec<RareItemLootModifier> CODEC = RecordCodecBuilder.mapCodec(inst -> codecStart(inst)
            .and(ResourceLocation.CODEC.fieldOf("item").forGetter(m -> ((RareItemLootModifier) m).item))
            .and(Codec.FLOAT.fieldOf("chance").forGetter(m -> ((RareItemLootModifier) m).chance))
            .and(Codec.STRING.optionalFieldOf("table_prefix", "").forGetter(m -> ((RareItemLootModifier) m).tablePrefix))
            .apply(inst, RareItemLootModifier::new));

    static {
        AncientWritingsLootModifier.SERIALIZERS.register("rare_item", () -> CODEC);
    }

    /**
     * Calling it forces class initialization, so the codec above is registered.
     */
    public static void touch() {
    }

    private final ResourceLocation item;
    private final float chance;
    private final String tablePrefix;

    public RareItemLootModifier(
            LootItemCondition[] conditions, ResourceLocation item, float chance, String tablePrefix) {
        super(conditions);
        this.item = item;
        this.chance = chance;
        this.tablePrefix = tablePrefix;
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        ResourceLocation table = context.getQueriedLootTableId();
        if (table == null) {
            return loot;
        }
        // The prefix is compared with the full "namespace:path" text of the table id.
        if (!tablePrefix.isEmpty() && !table.toString().startsWith(tablePrefix)) {
            return loot;
        }
        // With chance 0.1, draws from 0.0 to just under 0.1 pass, so about one loot roll in ten
        // gains the item.
        if (context.getRandom().nextFloat() >= chance) {
            return loot;
        }
        // An unknown item id is skipped without error, although the chance draw has already
        // happened. The added stack has a count of 1.
        Item rewardItem = BuiltInRegistries.ITEM.getOptional(item).orElse(null);
        if (rewardItem != null) {
            loot.add(new ItemStack(rewardItem));
        }
        return loot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
