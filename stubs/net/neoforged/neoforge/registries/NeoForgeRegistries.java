// Stand-in for NeoForge's net.neoforged.neoforge.registries.NeoForgeRegistries: only what WaywardCraft uses.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;

/** NeoForge's own registries; each is entered in BuiltInRegistries.REGISTRY, so it gets its RegisterEvent too. */
public final class NeoForgeRegistries {
    private NeoForgeRegistries() {}

    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = add(new MappedRegistry<>(Keys.ATTACHMENT_TYPES));
    public static final Registry<MapCodec<? extends IGlobalLootModifier>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
            add(new MappedRegistry<>(Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS));

    public static final class Keys {
        private Keys() {}

        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES = key("attachment_types");
        public static final ResourceKey<Registry<MapCodec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
                key("global_loot_modifier_serializers");

        private static <T> ResourceKey<Registry<T>> key(String name) {
            return ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", name));
        }
    }

    /**
     * This stub builds each registry as a plain MappedRegistry and enters it into
     * BuiltInRegistries.REGISTRY as soon as the class initializes, whereas NeoForge builds these
     * registries with RegistryBuilder and enters them later, during its own registry setup.
     */
    private static <T> Registry<T> add(MappedRegistry<T> registry) {
        BuiltInRegistries.REGISTRY.register(ResourceKey.create(BuiltInRegistries.REGISTRY.key(), registry.key().location()),
                registry, RegistrationInfo.BUILT_IN);
        return registry;
    }

    /** Makes sure the registries above exist (and are in BuiltInRegistries.REGISTRY). */
    static void bootstrap() {
    }
}
