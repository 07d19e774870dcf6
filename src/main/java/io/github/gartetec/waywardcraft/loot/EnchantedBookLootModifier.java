/*
 * Adds one enchanted book holding a configured enchantment to a loot roll when a chance succeeds,
 * optionally only for loot tables whose id starts with a prefix. When the class is first
 * initialized, its codec joins the shared SERIALIZERS register under "enchanted_book".
 * AncientWritingsLootModifier.register triggers that initialization by calling touch.
 */
package io.github.gartetec.waywardcraft.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

public class EnchantedBookLootModifier extends LootModifier {

    /**
     * "enchantment" and "chance" are required. "level" defaults to 1, and "table_prefix" defaults
     * to empty, which matches every table.
     */
    public static final MapCodec<EnchantedBookLootModifier> CODEC = RecordCodecBuilder.mapCodec(inst -> codecStart(inst)
            .and(ResourceLocation.CODEC.fieldOf("enchantment").forGetter(m -> ((EnchantedBookLootModifier) m).enchantment))
            .and(Codec.INT.optionalFieldOf("level", 1).forGetter(m -> ((EnchantedBookLootModifier) m).level))
            .and(Codec.FLOAT.fieldOf("chance").forGetter(m -> ((EnchantedBookLootModifier) m).chance))
            .and(Codec.STRING.optionalFieldOf("table_prefix", "").forGetter(m -> ((EnchantedBookLootModifier) m).tablePrefix))
            .apply(inst, EnchantedBookLootModifier::new));

    static {
        AncientWritingsLootModifier.SERIALIZERS.register("enchanted_book", () -> CODEC);
    }

    /**
     * Its only effect is that calling it initializes the class, which runs the static registration
     * above.
     */
    public static void touch() {
    }

    private final ResourceLocation enchantment;
    private final int level;
    private final float chance;
    private final String tablePrefix;

    public EnchantedBookLootModifier(
            LootItemCondition[] conditions, ResourceLocation enchantment, int level, float chance, String tablePrefix) {
        super(conditions);
        this.enchantment = enchantment;
        this.level = level;
        this.chance = chance;
        this.tablePrefix = tablePrefix;
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        ResourceLocation table = context.getQueriedLootTableId();
        if (table == null) {
            return loot;
        }

        // This is the same prefix test as the other modifiers, applied to the "namespace:path"
        // form of the table id.
        if (!tablePrefix.isEmpty() && !table.toString().startsWith(tablePrefix)) {
            return loot;
        }

        // The draw in [0, 1) must be below chance, so a chance of 0 never adds a book.
        if (context.getRandom().nextFloat() >= chance) {
            return loot;
        }

        // The enchantment is looked up through the level's registry access. An id with no entry
        // gives null, and the roll ends without a book after the chance draw has already been
        // spent.
        Holder<Enchantment> holder = context.getLevel().registryAccess()
                .registryOrThrow(Registries.ENCHANTMENT)
                .getHolder(ResourceKey.create(Registries.ENCHANTMENT, enchantment))
                .orElse(null);
        if (holder == null) {
            return loot;
        }

        // Configured levels below 1 become 1, so level 0 or -2 yields a level 1 book. Larger
        // values pass through unchanged.
        loot.add(EnchantedBookItem.createForEnchantment(
                new EnchantmentInstance(holder, Math.max(1, level))));
        return loot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
