/*
 * Edits one container's storage rule. The constructor loads the mode and item list from the
 * server's tag along with the position and display name. build lays out every widget from the
 * current fields and is re-run after each change (mode cycle, add, remove, page turn), so widgets
 * are always recreated, never patched. Save writes the rule plus position and sends it to the
 * server as "rule_set" before closing; Cancel closes without sending, so edits stay client-side
 * until saved.
 */
package io.github.gartetec.waywardcraft.client.storage;

import io.github.gartetec.waywardcraft.network.C2SStoragePayload;
import io.github.gartetec.waywardcraft.storage.ContainerRules;
import io.github.gartetec.waywardcraft.storage.StorageLabelItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Edit a container's label. Everything on here maps back to something in {@link ContainerRules}.
 */
public class StorageRuleScreen extends Screen {
    /**
     * Packed block position, read from the opening tag and sent back with the rule on save.
     */
    private final long pos;
    private final String blockName;
    private ContainerRules.Mode mode;
    /** The whitelist or blacklist, held client-side until saved. */
    private final List<String> items = new ArrayList<>();
    /**
     * Kept outside the EditBox because build discards and recreates the box; the text is restored
     * into it each time.
     */
    private String entry = "";
    private int page;
    /**
     * Layout computed in build; render reuses top for the title.
     */
    private int left, top, w;

    public StorageRuleScreen(CompoundTag data) {
        super(Component.literal("Storage Label"));
        ContainerRules.Rule r = ContainerRules.Rule.load(data);
        this.pos = data.getLong("pos");
        this.blockName = data.getString("name");
        this.mode = r.mode();
        this.items.addAll(r.items());
    }

    @Override
    protected void init() {
        build();
    }

    private void build() {
        clearWidgets();
        // Panel is 240 wide, or the screen width minus 20 if narrower: width 200 gives w 180 and
        // left 10.
        w = Math.min(width - 20, 240);
        left = (width - w) / 2;
        top = Math.max(10, height / 2 - 100);
        int y = top + 24;

        // Cycles the mode and rebuilds, so the list editor appears or disappears with the mode.
        addRenderableWidget(Button.builder(Component.literal("Takes: " + mode.label()), b -> {
                    mode = mode.next();
                    build();
                }).bounds(left, y, w, 18)
                .tooltip(Tooltip.create(Component.literal(help(mode)))).build());
        y += 22;

        // Only these two modes show the list, but in the others items keeps its contents and is
        // still saved.
        if (mode == ContainerRules.Mode.WHITELIST || mode == ContainerRules.Mode.BLACKLIST) {
            // Add-by-typing: an item id or, with a leading #, a tag. Deletable.
            EditBox box = addRenderableWidget(new EditBox(font, left, y, w - 48, 18,
                    Component.literal("Item")));
            box.setMaxLength(80);
            box.setValue(entry);
            box.setResponder(s -> entry = s);
            box.setTooltip(Tooltip.create(Component.literal(
                    "An item id or a tag (#minecraft:logs)")));
            addRenderableWidget(Button.builder(Component.literal("+"), b -> add(entry.trim()))
                    .bounds(left + w - 44, y, 20, 18).build());
            // Held-item shortcut.
            addRenderableWidget(Button.builder(Component.literal("H"), b -> {
                        LocalPlayer p = Minecraft.getInstance().player;
                        // Off hand first, main hand when the off hand is empty.
                        ItemStack held = p == null ? ItemStack.EMPTY
                                : (p.getOffhandItem().isEmpty() ? p.getMainHandItem() : p.getOffhandItem());
                        // Storage label items are excluded; other items are added by registry id.
                        if (!held.isEmpty() && !(held.getItem() instanceof StorageLabelItem)) {
                            add(BuiltInRegistries.ITEM.getKey(held.getItem()).toString());
                        }
                    }).bounds(left + w - 22, y, 20, 18)
                    .tooltip(Tooltip.create(Component.literal("Add what's in your off hand"))).build());
            y += 22;

            int per = 6;
            // Ceiling division at six per page, never below one page: 13 items give 3 pages, the
            // last showing only item 12.
            int pages = Math.max(1, (items.size() + per - 1) / per);
            // Clamps after removals shrink the list, so the page never points past the end.
            page = Math.min(page, pages - 1);
            for (int i = page * per; i < Math.min(items.size(), (page + 1) * per); i++) {
                String s = items.get(i);
                // Removal is by value; entries are unique because add rejects duplicates.
                addRenderableWidget(Button.builder(Component.literal("x " + s), b -> {
                            items.remove(s);
                            build();
                        }).bounds(left, y, w, 18).build());
                y += 20;
            }
            if (pages > 1) {
                // pages is fixed when the buttons are built; each click rebuilds, so the bound is
                // recomputed.
                addRenderableWidget(Button.builder(Component.literal("<"),
                        b -> { page = Math.max(0, page - 1); build(); })
                        .bounds(left, y, 20, 18).build());
                addRenderableWidget(Button.builder(Component.literal(">"),
                        b -> { page = Math.min(pages - 1, page + 1); build(); })
                        .bounds(left + w - 20, y, 20, 18).build());
                y += 20;
            }
        }

        y += 4;
        int half = (w - 4) / 2;
        addRenderableWidget(Button.builder(Component.literal("Save"), b -> save())
                .bounds(left, y, half, 18).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(left + half + 4, y, half, 18).build());
    }

    private static String help(ContainerRules.Mode m) {
        return switch (m) {
            case UNSORTED -> "Anything (after containers that ask for a thing by name, or already hold it).";
            case WHITELIST -> "Only what's listed; it gets those first.";
            case MATCH -> "Only what it already holds.";
            case BLACKLIST -> "Anything but what's listed; used last.";
        };
    }

    private void add(String s) {
        if (s.isEmpty()) return;
        // Bare names get the minecraft namespace ("oak_log" becomes "minecraft:oak_log"); anything
        // with a colon or a leading # is kept as typed.
        if (!s.contains(":") && !s.startsWith("#")) s = "minecraft:" + s;
        // Duplicates and anything past 64 entries are dropped silently, and the typed text is left
        // in place.
        if (items.contains(s) || items.size() >= 64) return;
        items.add(s);
        entry = "";
        build();
    }

    private void save() {
        // List.copyOf snapshots the list, so later edits cannot change the rule being sent.
        CompoundTag t = new ContainerRules.Rule(mode, List.copyOf(items)).save();
        t.putLong("pos", pos);
        PacketDistributor.sendToServer(new C2SStoragePayload("rule_set", t));
        onClose();
    }

    // ---- View ----

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Title is centred 8 px below the panel top computed in build.
        g.drawCenteredString(font, "Storage Label: " + blockName, width / 2, top + 8, 0xFFFFFF);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
