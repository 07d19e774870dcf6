// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentType: only what WaywardCraft uses.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.neoforged.neoforge.common.util.INBTSerializable;
import org.jetbrains.annotations.Nullable;

/** A kind of data attached to a holder: its default value, and how it is saved, if at all. */
public final class AttachmentType<T> {
    final Supplier<T> defaultValueSupplier;
    @Nullable
    final Codec<T> codec;
    final boolean nbtSerializable;
    final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.defaultValueSupplier = builder.defaultValueSupplier;
        this.codec = builder.codec;
        this.nbtSerializable = builder.nbtSerializable;
        this.copyOnDeath = builder.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValueSupplier) {
        return new Builder<>(defaultValueSupplier, false);
    }

    /** An attachment whose value saves itself through INBTSerializable. */
    public static <S extends INBTSerializable<?>> Builder<S> serializable(Supplier<S> defaultValueSupplier) {
        return new Builder<>(defaultValueSupplier, true);
    }

    public static class Builder<T> {
        private final Supplier<T> defaultValueSupplier;
        private final boolean nbtSerializable;
        @Nullable
        private Codec<T> codec;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValueSupplier, boolean nbtSerializable) {
            this.defaultValueSupplier = defaultValueSupplier;
            this.nbtSerializable = nbtSerializable;
        }

        public Builder<T> serialize(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> copyOnDeath() {
            // Sets the flag without checking anything, unlike NeoForge, which throws
            // IllegalStateException when no serializer has been set first.
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
