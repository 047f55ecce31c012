/*
 * Shows the DLC items found by `DlcScanner`, grouped by type and then by folder relative to the
 * game directory, and applies them with a chosen mode. `init` fills the entry list from
 * `loadEntries`, which uses `groupByRelativeFolder` and `resolveGroupLabel` to build header and
 * item rows. `render` draws a framed panel behind the widgets. `applyChanges` passes the list's
 * items and the selected mode to `DlcApplier`, then shows a `ConfirmScreen` whose text depends on
 * the result and whose buttons lead back to the parent screen or stop the client.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.core.ApplyMode;
import com.selladex.dlc_manager.core.DlcApplier;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcScanner;
import com.selladex.dlc_manager.core.DlcType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcManagerScreen extends Screen {
    private final Screen parent;
    private DlcEntryList entryList;
    private CycleButton<ApplyMode> modeButton;

    public DlcManagerScreen(Screen parent) {
        super(Component.translatable("dlc_manager.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The list starts at y=44 and ends 72 pixels above the bottom, which keeps it clear of the
        // mode button at height-56 and the action buttons at height-32.
        this.entryList = new DlcEntryList(this.minecraft, this.width, this.height, 44, this.height - 72, 26);
        this.addRenderableWidget(this.entryList);
        this.entryList.setEntries(loadEntries());

        // Only two modes are offered and `RESTART_ONLY` is preselected, so applying without
        // touching the button uses the restart path.
        CycleButton.Builder<ApplyMode> builder = CycleButton.builder((ApplyMode mode) -> Component.translatable(mode.getLabelKey()));
        this.modeButton = builder
                .withValues(ApplyMode.RESTART_ONLY, ApplyMode.TRY_HOT_RELOAD)
                .withInitialValue(ApplyMode.RESTART_ONLY)
                .create(this.width / 2 - 110, this.height - 56, 220, 20, Component.translatable("dlc_manager.apply_mode"));
        this.addRenderableWidget(this.modeButton);

        // The two 100-wide buttons span center-110 to center+110 with a 20-pixel gap, lining up
        // with the 220-wide mode button above.
        this.addRenderableWidget(Button.builder(Component.translatable("dlc_manager.apply"), button -> applyChanges())
                .bounds(this.width / 2 - 110, this.height - 32, 100, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("dlc_manager.back"), button -> this.onClose())
                .bounds(this.width / 2 + 10, this.height - 32, 100, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderBackground(this, guiGraphics, mouseX, mouseY, partialTick);

        // The panel is inset 24 pixels on each side. Its border is 2 pixels thick on the top and
        // left and 1 pixel on the bottom and right, with a 120-pixel accent strip over the left
        // part of the top edge. Colors are ARGB, so the 0xCC alpha leaves the background partly
        // visible.
        int left = 24;
        int right = this.width - 24;
        int top = 16;
        int bottom = this.height - 20;
        int bgColor = 0xCC0F1114;
        int lineColor = 0xFF2A2F36;
        int accent = 0xFF4C84FF;

        guiGraphics.fill(left, top, right, bottom, bgColor);
        guiGraphics.fill(left, top, right, top + 2, lineColor);
        guiGraphics.fill(left, bottom - 1, right, bottom, lineColor);
        guiGraphics.fill(left, top, left + 2, bottom, lineColor);
        guiGraphics.fill(right - 1, top, right, bottom, lineColor);
        guiGraphics.fill(left, top, left + 120, top + 2, accent);
        // Widgets are drawn after the panel fills so they appear on top of it, and the title is
        // drawn last.
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, 22, 0xFFFFFF);
    }

    private void applyChanges() {
        List<DlcItem> items = this.entryList.getItems();
        DlcApplier.ApplyResult result = DlcApplier.apply(items, this.modeButton.getValue());

        String message;
        // A required restart takes priority over any mode. For example, `TRY_HOT_RELOAD` with
        // `hotReloaded` false and no restart needed falls through to the reopen-world message.
        if (result.requiresRestart()) {
            message = "dlc_manager.message.restart";
        } else if (this.modeButton.getValue() == ApplyMode.TRY_HOT_RELOAD && result.hotReloaded()) {
            message = "dlc_manager.message.reloaded";
        } else {
            message = "dlc_manager.message.reopen_world";
        }

        // In restart mode, confirming stops the client and declining returns to the parent. The
        // `return` keeps the generic dialog below from replacing this one.
        if (this.modeButton.getValue() == ApplyMode.RESTART_ONLY) {
            this.minecraft.setScreen(new ConfirmScreen(
                    accepted -> {
                        if (accepted) {
                            this.minecraft.stop();
                        } else {
                            this.minecraft.setScreen(this.parent);
                        }
                    },
                    Component.translatable("dlc_manager.title"),
                    Component.translatable(message),
                    Component.translatable("dlc_manager.restart_now"),
                    Component.translatable("dlc_manager.restart_later")
            ));
            return;
        }

        // In the other mode, either answer just returns to the parent screen.
        this.minecraft.setScreen(new ConfirmScreen(
                accepted -> this.minecraft.setScreen(this.parent),
                Component.translatable("dlc_manager.title"),
                Component.translatable(message)
        ));
    }

    private List<DlcEntryList.Entry> loadEntries() {
        Map<DlcType, List<DlcItem>> grouped = new DlcScanner().scan();
        List<DlcEntryList.Entry> entries = new ArrayList<>();

        // Walking `DlcType.values()` puts groups in enum declaration order. Types without items
        // get no header.
        for (DlcType type : DlcType.values()) {
            List<DlcItem> items = grouped.get(type);
            if (items == null || items.isEmpty()) {
                continue;
            }

            entries.add(new DlcEntryList.GroupHeaderEntry(Component.translatable(type.getDisplayKey())));

            Map<String, List<DlcItem>> subGroups = groupByRelativeFolder(items);
            for (Map.Entry<String, List<DlcItem>> entry : subGroups.entrySet()) {
                String folderKey = entry.getKey();
                Component folderName;
                // The root sentinel is shown as a translated label, while real folder paths are
                // shown as literal text.
                if ("__root__".equals(folderKey)) {
                    folderName = Component.translatable("dlc_manager.group.root");
                } else {
                    folderName = Component.literal(folderKey);
                }
                entries.add(new DlcEntryList.PathHeaderEntry(folderName));
                for (DlcItem item : entry.getValue()) {
                    entries.add(new DlcEntryList.DlcItemEntry(item));
                }
            }
        }
        return entries;
    }

    private Map<String, List<DlcItem>> groupByRelativeFolder(List<DlcItem> items) {
        // `TreeMap` sorts folder keys by string order, so "__root__" comes after keys starting
        // with uppercase letters or digits and before lowercase ones. Items inside one folder keep
        // the scanner's order.
        Map<String, List<DlcItem>> grouped = new TreeMap<>();
        for (DlcItem item : items) {
            String key = resolveGroupLabel(item);
            grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(item);
        }
        return grouped;
    }

    private String resolveGroupLabel(DlcItem item) {
        try {
            // Backslashes are normalized so Windows paths group the same way. For example,
            // gameDir/resourcepacks/extra/a.zip gives "resourcepacks/extra". A file directly in
            // the game directory has no slash (-1), and a leading slash gives 0, so both map to
            // root. A failed `relativize` also maps to root.
            Path relative = DlcPaths.gameDir().relativize(item.getSourcePath());
            String rel = relative.toString().replace('\\', '/');
            int lastSlash = rel.lastIndexOf('/');
            if (lastSlash <= 0) {
                return "__root__";
            }
            return rel.substring(0, lastSlash);
        } catch (Exception ignored) {
            return "__root__";
        }
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false means opening this screen does not pause the game.
        return false;
    }
}
