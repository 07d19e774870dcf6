/*
 * Delivers one construct's skill tree to the client: its UUID, its name (capped at 128
 * characters), its skills as NBT, and an open flag. On the game thread the handler parses the
 * skills with ConstructSkills.load. It updates the open SkillTreeScreen in place when that screen
 * already shows the same construct. Otherwise it opens a new tree screen, but only if the flag
 * asks for one.
 */
package io.github.gartetec.waywardcraft.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: a construct's skills, refreshing the open tree screen or opening one. */
public record S2CConstructSkillsPayload(java.util.UUID id, String name, CompoundTag skills, boolean open)
        implements CustomPacketPayload {
    public static final Type<S2CConstructSkillsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "s2c_construct_skills"));

    /**
     * Fields are written and read in this order: UUID, name, skills tag, flag.
     */
    public static final StreamCodec<FriendlyByteBuf, S2CConstructSkillsPayload> STREAM_CODEC = StreamCodec.composite(
            net.minecraft.core.UUIDUtil.STREAM_CODEC, S2CConstructSkillsPayload::id,
            ByteBufCodecs.stringUtf8(128), S2CConstructSkillsPayload::name,
            ByteBufCodecs.COMPOUND_TAG, S2CConstructSkillsPayload::skills,
            ByteBufCodecs.BOOL, S2CConstructSkillsPayload::open,
            S2CConstructSkillsPayload::new);

    public static void handle(S2CConstructSkillsPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // This return stops a server before the Client holder, which references Screen
            // classes, is loaded.
            if (!net.neoforged.fml.loading.FMLEnvironment.dist.isClient()) return;
            Client.show(payload);
        });
    }

    // Only reached on the client; the Screen class must not load on a server.
    @net.neoforged.api.distmarker.OnlyIn(net.neoforged.api.distmarker.Dist.CLIENT)
    private static final class Client {
        static void show(S2CConstructSkillsPayload p) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // The tag is parsed before the branch, so both the refresh path and the open path use
            // the same parsed skills.
            var skills = io.github.gartetec.waywardcraft.construct.ConstructSkills.load(p.skills());
            // Refreshing in place needs all three conditions: a SkillTreeScreen is open, its view
            // is a Construct, and that view's id equals the packet's id. If any one fails, control
            // falls to the open flag.
            if (mc.screen instanceof io.github.gartetec.waywardcraft.client.screen.SkillTreeScreen screen
                    && screen.view() instanceof io.github.gartetec.waywardcraft.client.screen.SkillView.Construct v
                    && v.id.equals(p.id())) {
                // The new skills are stored in the view's field before refresh() runs, so the
                // redraw reads the new values. Refreshing first would show the old skills.
                v.skills = skills;
                screen.refresh();
            } else if (p.open()) {
                mc.setScreen(new io.github.gartetec.waywardcraft.client.screen.SkillTreeScreen(
                        new io.github.gartetec.waywardcraft.client.screen.SkillView.Construct(
                                p.id(), p.name(), skills)));
            }
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
