// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentHolder: only what WaywardCraft uses.
package net.neoforged.neoforge.attachment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.jetbrains.annotations.Nullable;

/**
 * Base of everything that carries attachments (Entity, Level, LevelChunk, BlockEntity):
 * one map per holder from attachment type to value; a missing value is created from the type's default.
 */
public abstract class AttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new LinkedHashMap<>();

    public final boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    public final boolean hasData(Supplier<? extends AttachmentType<?>> type) {
        return hasData(type.get());
    }

    @SuppressWarnings("unchecked")
    public final <T> T getData(AttachmentType<T> type) {
        Object value = attachments.get(type);
        if (value == null) {
            value = type.defaultValueSupplier.get();
            attachments.put(type, value);
        }
        return (T) value;
    }

    public final <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    /** Sets the value and returns the one it replaced, if any. */
    @SuppressWarnings("unchecked")
    @Nullable
    public final <T> T setData(AttachmentType<T> type, T data) {
        if (data == null) throw new NullPointerException("Attachment data may not be null");
        return (T) attachments.put(type, data);
    }

    @Nullable
    public final <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return setData(type.get(), data);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public final <T> T removeData(AttachmentType<T> type) {
        return (T) attachments.remove(type);
    }

    @Nullable
    public final <T> T removeData(Supplier<AttachmentType<T>> type) {
        return removeData(type.get());
    }

    /** The saveable attachments, keyed by their registry id; null when there are none. */
    @Nullable
    public final CompoundTag serializeAttachments(HolderLookup.Provider provider) {
        CompoundTag out = null;
        for (Map.Entry<AttachmentType<?>, Object> e : attachments.entrySet()) {
            Tag tag = write(e.getKey(), e.getValue(), provider);
            if (tag == null) continue;
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(e.getKey());
            if (id == null) continue;
            if (out == null) out = new CompoundTag();
            out.put(id.toString(), tag);
        }
        return out;
    }

    /** Reads back what serializeAttachments wrote; unknown ids are skipped. */
    public final void deserializeAttachments(HolderLookup.Provider provider, CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(key));
            // Unknown ids are skipped silently here; NeoForge logs an error for each one before
            // skipping it.
            if (type == null) continue;
            read(type, tag.get(key), provider);
        }
    }

    /** Copies the attachments of another holder; on death only those marked copyOnDeath. */
    public final void copyAttachmentsFrom(AttachmentHolder from, HolderLookup.Provider provider, boolean isDeath) {
        for (Map.Entry<AttachmentType<?>, Object> e : from.attachments.entrySet()) {
            AttachmentType<?> type = e.getKey();
            if (isDeath && !type.copyOnDeath) continue;
            Tag tag = write(type, e.getValue(), provider);
            if (tag != null) read(type, tag, provider);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Nullable
    private static Tag write(AttachmentType<?> type, Object value, HolderLookup.Provider provider) {
        if (type.nbtSerializable) {
            return ((INBTSerializable) value).serializeNBT(provider);
        }
        if (type.codec != null) {
            return (Tag) ((com.mojang.serialization.Codec) type.codec).encodeStart(NbtOps.INSTANCE, value).result().orElse(null);
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void read(AttachmentType<?> type, Tag tag, HolderLookup.Provider provider) {
        if (type.nbtSerializable) {
            Object value = type.defaultValueSupplier.get();
            ((INBTSerializable) value).deserializeNBT(provider, tag);
            attachments.put(type, value);
        } else if (type.codec != null) {
            ((com.mojang.serialization.Codec) type.codec).parse(NbtOps.INSTANCE, tag).result()
                    .ifPresent(v -> attachments.put(type, v));
        }
    }
}
