package io.github.gartetec.waywardcraft.possession;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Typed view of one spirit's possession state, kept in a compound of the entity's persistent
 * data so that every fresh view sees the same state.
 */
public class PossessionData {
    private static final String KEY = "waywardcraft:possession";

    private final CompoundTag tag;

    public PossessionData(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.contains(KEY)) data.put(KEY, new CompoundTag());
        this.tag = data.getCompound(KEY);
    }

    public boolean isDisembodied() {
        return tag.getBoolean("disembodied");
    }

    public void setDisembodied(boolean disembodied) {
        tag.putBoolean("disembodied", disembodied);
    }

    @Nullable
    public UUID getHostUuid() {
        return tag.hasUUID("host") ? tag.getUUID("host") : null;
    }

    public void setHostUuid(@Nullable UUID host) {
        if (host == null) tag.remove("host");
        else tag.putUUID("host", host);
    }

    public boolean isHostPlayer() {
        return tag.getBoolean("host_player");
    }

    public void setHostPlayer(boolean hostPlayer) {
        tag.putBoolean("host_player", hostPlayer);
    }

    /** The host's entity type id, or null when none is kept. */
    @Nullable
    public String getHostType() {
        return tag.contains("host_type") ? tag.getString("host_type") : null;
    }

    public void setHostType(@Nullable String type) {
        if (type == null) tag.remove("host_type");
        else tag.putString("host_type", type);
    }

    @Nullable
    public CompoundTag getHostNbt() {
        return tag.contains("host_nbt") ? tag.getCompound("host_nbt") : null;
    }

    public void setHostNbt(@Nullable CompoundTag nbt) {
        if (nbt == null) tag.remove("host_nbt");
        else tag.put("host_nbt", nbt);
    }

    public boolean isInInnerWorld() {
        return tag.getBoolean("inner_world");
    }

    public void setInInnerWorld(boolean inInnerWorld) {
        tag.putBoolean("inner_world", inInnerWorld);
    }

    /** "ghost", "demon" or "angel": what kind of spirit rides. */
    @Nullable
    public String getSoulType() {
        return tag.contains("soul_type") ? tag.getString("soul_type") : null;
    }

    public void setSoulType(String soulType) {
        tag.putString("soul_type", soulType);
    }

    /** The spirit's own body left behind while it rides. */
    public void setBodyUuid(UUID body) {
        tag.putUUID("body", body);
    }
}
