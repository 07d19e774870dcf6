package io.github.gartetec.waywardcraft.mixin.client;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.possession.ClientPossessionIdentity;
import io.github.gartetec.waywardcraft.races.monster.MonsterRace;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Overrides {@code AbstractClientPlayer.getSkin()}.
 *
 * <p>Reads the target UUID from {@link ClientPossessionIdentity}, looks up the live
 * {@link net.minecraft.client.multiplayer.PlayerInfo} from the connection's player-info map and
 * returns its {@link PlayerSkin}. When the target isn't in the player-info map, the werewolf
 * wolf-form check follows; otherwise the original skin stands.
 */
@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerSkinMixin {

    /** 狼人 wolf 形態用的 bundled 皮膚。 */
    private static final ResourceLocation WEREWOLF_SKIN =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "textures/skins/werewolf.png");
    /**
     * Only the texture is set: no texture URL, cape or elytra, the wide arm model, and the final
     * flag set to true.
     */
    private static final PlayerSkin WOLF_FORM = new PlayerSkin(
            WEREWOLF_SKIN, null, null, null, PlayerSkin.Model.WIDE, true);

    /**
     * Order matters: the possession skin wins, and the wolf-form check runs only when there is no
     * spoof UUID or no matching player info.
     */
    @Inject(method = "getSkin", at = @At("HEAD"), cancellable = true)
    private void waywardcraft$spoofSkin(CallbackInfoReturnable<PlayerSkin> cir) {
        AbstractClientPlayer self = (AbstractClientPlayer) (Object) this;
        // 1) 替身附身：直接用替身的 PlayerInfo 皮膚。
        ClientPossessionIdentity.State state = ClientPossessionIdentity.get(self.getUUID());
        // The connection is null when no world is joined; the lookup is skipped then rather than
        // throwing.
        if (state.spoofUuid() != null
                && Minecraft.getInstance().getConnection() != null) {
            PlayerInfo victim = Minecraft.getInstance().getConnection()
                    .getPlayerInfo(state.spoofUuid());
            // A target missing from the player-info map falls through to the wolf check instead of
            // returning a null skin.
            if (victim != null) {
                cir.setReturnValue(victim.getSkin());
                return;
            }
        }
        // 2) 狼人 wolf 形態：用 mod bundled 的 werewolf.png. 走共用 RaceAPI 判定。
        boolean wolfForm = RaceAPI.getRaceFrom(self).getRace()
                .map(inst -> {
                    SupernaturalRace race = inst.getRace();
                    return race instanceof MonsterRace m && m.isWolfForm(inst);
                })
                .orElse(false);
        if (wolfForm) {
            // If no return value is set, the original getSkin runs.
            cir.setReturnValue(WOLF_FORM);
        }
    }
}
