// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: only what WaywardCraft uses.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Holds an item, a count and a component map copied from the item's defaults, but keeps damage in
 * a separate field rather than as a component as the game does, so get(DataComponents.DAMAGE)
 * finds nothing and save writes damage as a top-level "damage" key instead of under components.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0, new HashMap<>());

    @Nullable private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count,
                item == null ? new HashMap<>() : new HashMap<>(item.asItem().defaultComponents()));
    }

    private ItemStack(@Nullable Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this == EMPTY) return;
        this.count = count;
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) count = max;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Uses up items; a player in creative mode keeps them. */
    public void consume(int amount, @Nullable LivingEntity entity) {
        if (entity instanceof Player player && player.getAbilities().instabuild) return;
        shrink(amount);
    }

    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        ItemStack out = copyWithCount(n);
        shrink(n);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        // Copies the components but not the damage field, so a copy, and with it copyWithCount and
        // split, starts undamaged; in the game, damage is a component and is copied with the rest.
        return new ItemStack(item, count, new HashMap<>(components));
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack out = copy();
        out.setCount(count);
        return out;
    }

    public boolean is(Item item) {
        return getItem() == item;
    }

    public boolean is(TagKey<Item> tag) {
        for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
            if (h.value() == getItem()) return true;
        }
        return false;
    }

    public boolean is(Holder<Item> item) {
        return getItem() == item.value();
    }

    // ---- data components ----

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (value == null) return (T) components.remove(type);
        return (T) components.put(type, value);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) {
        T value = updater.apply(getOrDefault(type, fallback));
        set(type, value);
        return value;
    }

    /**
     * The changes of this stack against its item's default components (the host's component patch):
     * a changed or added value, or an empty Optional for a default that was removed.
     */
    public Map<DataComponentType<?>, Optional<?>> getComponentsPatch() {
        Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();
        Map<DataComponentType<?>, Object> defaults = getItem().defaultComponents();
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet()) {
            if (!Objects.equals(defaults.get(e.getKey()), e.getValue())) patch.put(e.getKey(), Optional.of(e.getValue()));
        }
        for (DataComponentType<?> type : defaults.keySet()) {
            if (!components.containsKey(type)) patch.put(type, Optional.empty());
        }
        return patch;
    }

    // ---- names and properties ----

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    public int getMaxStackSize() {
        return getItem().getMaxStackSize(this);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    public Rarity getRarity() {
        // Returns the item's rarity unchanged; in the game, an enchanted stack's rarity is raised,
        // common and uncommon to rare and rare to epic.
        return getItem().getRarity();
    }

    public UseAnim getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public boolean hasFoil() {
        return getItem().isFoil(this);
    }

    public InteractionResult useOn(UseOnContext context) {
        return getItem().useOn(context);
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public float getDestroySpeed(BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    /** The stack an ingredient leaves behind after crafting (an emptied bucket or bottle), or empty. */
    public ItemStack getCraftingRemainingItem() {
        Item rest = getItem().getCraftingRemainingItem();
        return rest == null ? EMPTY : new ItemStack(rest);
    }

    /** Hands out each attribute modifier this stack gives in the slot. */
    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        // Reads only the item's default modifiers and matches the slot exactly; the game reads the
        // stack's own attribute-modifier component, tests slot groups and adds enchantment
        // modifiers.
        for (ItemAttributeModifiers.Entry e : getItem().getDefaultAttributeModifiers().modifiers()) {
            if (e.slot() == slot) action.accept(e.attribute(), e.modifier());
        }
    }

    // ---- durability ----

    private int damage;

    public boolean isDamageableItem() {
        return getMaxDamage() > 0 && !has(DataComponents.UNBREAKABLE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return damage;
    }

    public void setDamageValue(int damage) {
        this.damage = Math.max(0, Math.min(damage, getMaxDamage()));
    }

    public int getMaxDamage() {
        return getItem().getMaxDamage(this);
    }

    /** Adds damage; at the maximum the stack breaks (one item is used up). */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // In the game, Unbreaking can reduce the damage, and breaking plays a sound and runs a
        // break callback; here only the count and the damage field change.
        if (!isDamageableItem() || amount <= 0) return;
        if (entity instanceof Player player && player.getAbilities().instabuild) return;
        int next = getDamageValue() + amount;
        if (next >= getMaxDamage()) {
            shrink(1);
            this.damage = 0;
        } else {
            this.damage = next;
        }
    }

    public boolean canEquip(EquipmentSlot slot, LivingEntity entity) {
        return entity.getEquipmentSlotForItem(this) == slot;
    }

    // ---- enchantments ----

    public ItemEnchantments getEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public boolean isEnchanted() {
        return !getEnchantments().isEmpty();
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(getEnchantments());
        mutable.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, mutable.toImmutable());
    }

    // ---- comparison ----

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.getItem() == b.getItem() && a.damage == b.damage && a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- saving ----

    public Tag save(HolderLookup.Provider registries) {
        return save(registries, new CompoundTag());
    }

    public Tag save(HolderLookup.Provider registries, Tag into) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = (CompoundTag) into;
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", count);
        if (damage > 0) tag.putInt("damage", damage);
        CompoundTag comps = saveComponents(components, getItem().defaultComponents(), registries);
        if (!comps.isEmpty()) tag.put("components", comps);
        return tag;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c) || !c.contains("id")) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        Item item = BuiltInRegistries.ITEM.get(id);
        int count = c.contains("count") ? c.getInt("count") : 1;
        ItemStack stack = new ItemStack(item, count);
        stack.damage = c.getInt("damage");
        if (c.contains("components")) {
            loadComponents(c.getCompound("components"), stack.components, registries);
        }
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    /** Components that differ from the item's defaults, each written with its type's codec. */
    private static CompoundTag saveComponents(Map<DataComponentType<?>, Object> components,
            Map<DataComponentType<?>, Object> defaults, HolderLookup.Provider registries) {
        CompoundTag out = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet()) {
            if (Objects.equals(defaults.get(e.getKey()), e.getValue())) continue;
            ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
            // Enchantments, container contents and lodestone trackers are written by hand in a
            // layout of this stub's own rather than with their codecs; any other type whose codec
            // is null or fails to encode is dropped without an error.
            Tag value = e.getValue() instanceof ItemEnchantments || e.getValue() instanceof ItemContainerContents
                    || e.getValue() instanceof LodestoneTracker
                    ? encodeWithRegistries(e.getValue(), registries) : encode(e.getKey(), e.getValue());
            if (key != null && value != null) out.put(key.toString(), value);
        }
        for (DataComponentType<?> type : defaults.keySet()) {
            ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (!components.containsKey(type) && key != null) out.put("!" + key, new CompoundTag());
        }
        return out;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private static <T> Tag encode(DataComponentType<T> type, Object value) {
        Codec<T> codec = type.codec();
        if (codec == null) return null;
        return codec.encodeStart(NbtOps.INSTANCE, (T) value).result().orElse(null);
    }

    /** Components whose values name registry entries or hold stacks, written with the registries at hand. */
    @Nullable
    private static Tag encodeWithRegistries(Object value, HolderLookup.Provider registries) {
        CompoundTag out = new CompoundTag();
        if (value instanceof ItemEnchantments enchantments) {
            for (Map.Entry<Holder<Enchantment>, Integer> e : enchantments.entrySet()) {
                e.getKey().unwrapKey().ifPresent(k -> out.putInt(k.location().toString(), e.getValue()));
            }
        } else if (value instanceof ItemContainerContents contents) {
            ListTag items = new ListTag();
            for (ItemStack s : contents.nonEmptyItemsCopy()) items.add(s.save(registries));
            out.put("items", items);
        } else if (value instanceof LodestoneTracker tracker) {
            tracker.target().ifPresent(t -> {
                out.putString("dimension", t.dimension().location().toString());
                out.putIntArray("pos", new int[] {t.pos().getX(), t.pos().getY(), t.pos().getZ()});
            });
            out.putBoolean("tracked", tracker.tracked());
        }
        return out;
    }

    @Nullable
    private static Object decodeWithRegistries(DataComponentType<?> type, CompoundTag tag, HolderLookup.Provider registries) {
        if (type == DataComponents.ENCHANTMENTS) {
            ItemEnchantments.Mutable out = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
            HolderLookup.RegistryLookup<Enchantment> lookup = registries.lookupOrThrow(Registries.ENCHANTMENT);
            for (String name : tag.getAllKeys()) {
                ResourceLocation id = ResourceLocation.tryParse(name);
                if (id != null) {
                    lookup.get(ResourceKey.create(Registries.ENCHANTMENT, id)).ifPresent(h -> out.set(h, tag.getInt(name)));
                }
            }
            return out.toImmutable();
        }
        if (type == DataComponents.CONTAINER) {
            List<ItemStack> items = new ArrayList<>();
            ListTag list = tag.getList("items", 10);
            for (int i = 0; i < list.size(); i++) parse(registries, list.getCompound(i)).ifPresent(items::add);
            return ItemContainerContents.fromItems(items);
        }
        if (type == DataComponents.LODESTONE_TRACKER) {
            Optional<GlobalPos> target = Optional.empty();
            ResourceLocation dimension = ResourceLocation.tryParse(tag.getString("dimension"));
            int[] pos = tag.getIntArray("pos");
            if (dimension != null && pos.length == 3) {
                target = Optional.of(GlobalPos.of(ResourceKey.create(Registries.DIMENSION, dimension),
                        new BlockPos(pos[0], pos[1], pos[2])));
            }
            return new LodestoneTracker(target, tag.getBoolean("tracked"));
        }
        return null;
    }

    private static void loadComponents(CompoundTag tag, Map<DataComponentType<?>, Object> into,
            HolderLookup.Provider registries) {
        for (String name : tag.getAllKeys()) {
            boolean removed = name.startsWith("!");
            ResourceLocation key = ResourceLocation.tryParse(removed ? name.substring(1) : name);
            DataComponentType<?> type = key == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(key);
            if (type == null) continue;
            Object special = removed ? null : decodeWithRegistries(type, tag.getCompound(name), registries);
            if (removed) {
                into.remove(type);
            } else if (special != null) {
                into.put(type, special);
            } else if (type.codec() != null) {
                type.codec().parse(NbtOps.INSTANCE, tag.get(name)).result().ifPresent(v -> into.put(type, v));
            }
        }
    }
}
