package io.github.gartetec.waywardcraft.client.screen;

import io.github.gartetec.waywardcraft.flesh.BelongingsMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * A chest-style screen with a strip of six extra slots above six rows of storage.
 */
public class BelongingsScreen extends AbstractContainerScreen<BelongingsMenu> {
    private static final ResourceLocation CHEST = ResourceLocation.withDefaultNamespace(
            "textures/gui/container/generic_54.png");

    public BelongingsScreen(BelongingsMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The height adds up as the 35 px strip, an 8 px divider, 108 px of six chest rows and the
        // 96 px inventory: 247.
        imageWidth = 176;
        imageHeight = 247;
        // The inventory part starts at 43 + 108 = 151, so the label sits just below that edge.
        inventoryLabelY = 153;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        // Top strip: six slot sprites with the remaining slot space filled in, then the
        // chest rows and the player inventory from the vanilla chest texture.
        g.blit(CHEST, x, y, 0, 0, imageWidth, 35);
        // Panel grey fills each side of the six slots. The slots span x+34 to x+142, since 6 × 18
        // = 108.
        g.fill(x + 7, y + 17, x + 7 + 18 + 9, y + 35, 0xFFC6C6C6);
        g.fill(x + 7 + 18 + 9 + 108, y + 17, x + 169, y + 35, 0xFFC6C6C6);
        for (int i = 0; i < 6; i++) {
            int sx = x + 7 + 18 + 9 + i * 18;
            // Copies the first chest slot sprite for each extra slot.
            g.blit(CHEST, sx, y + 17, 7, 17, 18, 18);
        }
        g.blit(CHEST, x, y + 35, 0, 4, imageWidth, 8);
        // Six rows of 18 px from the chest texture.
        g.blit(CHEST, x, y + 43, 0, 17, imageWidth, 108);
        g.blit(CHEST, x, y + 43 + 108, 0, 126, imageWidth, 96);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Drawn after super so the tooltip sits on top of the slots.
        renderTooltip(g, mouseX, mouseY);
    }
}
