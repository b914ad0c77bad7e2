/*
 * Draws a bar of three sync indicators (server connection, the local avatar's suitability for
 * upload, and cloud sync status) after a short label. It also keeps the upload and delete buttons'
 * enabled state and tooltips in step with ClientAvatarSync. tick packs each indicator's level,
 * from 0 to 3, into two bits of the inherited status field, and getTooltipFor decodes them. Status
 * and size change only in tick, so render and tooltips show the values from the last tick.
 */
package com.zalmezo.figuraofflinesync.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.figuramc.figura.avatar.Avatar;
import org.figuramc.figura.config.Configs;
import org.figuramc.figura.gui.widgets.Button;
import org.figuramc.figura.gui.widgets.StatusWidget;
import org.figuramc.figura.utils.MathUtils;
import org.figuramc.figura.utils.ui.UIHelper;

public class ExtraSyncStatusWidget extends StatusWidget {
    /**
     * Number of indicators, passed to the parent and used to split the bar width.
     */
    private static final int COUNT = 3;
    private final Button uploadButton, deleteButton;
    /**
     * Packed size from the last tick, or -1 when there is no avatar or compression failed;
     * tooltips add it only when it is non-negative.
     */
    private int size = -1;

    public ExtraSyncStatusWidget(int x, int y, int width, Button uploadButton, Button deleteButton) { super(x, y, width, COUNT); this.uploadButton = uploadButton; this.deleteButton = deleteButton; }

    public void tick() {
        if (!isVisible()) return;
        int connection = switch (ClientAvatarSync.getState()) { case NO_WORLD -> 0; case NOT_INSTALLED -> 1; case CONNECTING -> 2; case CONNECTED -> 3; };
        Avatar avatar = ClientAvatarSync.getLocalAvatar();
        int limit = ClientAvatarSync.getMaxAvatarBytes();
        int cloud;
        if (avatar == null || avatar.nbt == null) { cloud = 0; size = -1; }
        else { size = ClientAvatarSync.getPackedSize(avatar); cloud = size < 0 ? 0 : size > limit || (avatar.scriptError && !Configs.ALLOW_UPLOADING_ERRORED_AVATARS.value) ? 1 : size > limit * 0.75 ? 2 : 3; }
        // Level 0 means not connected or no cloud copy, 1 means failed, 2 means uploading or a
        // cloud copy that differs, and 3 means the cloud copy matches.
        int synced = ClientAvatarSync.getState() != ClientAvatarSync.State.CONNECTED ? 0 : ClientAvatarSync.getUploadState() == ClientAvatarSync.UploadState.FAILED ? 1 : ClientAvatarSync.getUploadState() == ClientAvatarSync.UploadState.UPLOADING ? 2 : !ClientAvatarSync.hasCloudAvatar() ? 0 : ClientAvatarSync.isLocalSynced() ? 3 : 2;
        // two bits per indicator: connection, cloud, synced
        status = connection + (cloud << 2) + (synced << 4);
        // The button is enabled exactly when getUploadBlocker returns null. The tooltip then shows
        // the reason in red, or otherwise the size against the limit when known.
        if (uploadButton != null) { Component blocker = ClientAvatarSync.getUploadBlocker(); uploadButton.setActive(blocker == null); MutableComponent tip = Component.translatable("figuraextrasync.button.upload"); if (blocker != null) tip.append("\n").append(blocker.copy().withStyle(ChatFormatting.RED)); else if (size >= 0) tip.append("\n").append(Component.translatable("figuraextrasync.size", fileSize(size), fileSize(limit)).withStyle(ChatFormatting.GRAY)); uploadButton.setTooltip(tip); }
        // Enabled when connected, with a cloud copy and no upload in progress. Every disabled case
        // shows the same red hint.
        if (deleteButton != null) { boolean canDelete = ClientAvatarSync.isServerSupported() && ClientAvatarSync.hasCloudAvatar() && ClientAvatarSync.getUploadState() != ClientAvatarSync.UploadState.UPLOADING; deleteButton.setActive(canDelete); MutableComponent tip = Component.translatable("figuraextrasync.button.delete"); if (!canDelete) tip.append("\n").append(Component.translatable("figuraextrasync.button.delete.nothing").withStyle(ChatFormatting.RED)); deleteButton.setTooltip(tip); }
    }

    public Component getTooltipFor(int i) {
        // Takes indicator i's two bits. For example, connection 3, cloud 2 and synced 3 pack to
        // 3+8+48=59, and for i=1, 59>>2 is 14, and 14&3 is 2.
        int m = (status >> i * 2) & 3;
        String part = "figuraextrasync.status." + (i == 0 ? "connection" : i == 1 ? "cloud" : "synced");
        MutableComponent info;
        // The size goes on the same line as the level text.
        if (i == 1) { String limit = fileSize(ClientAvatarSync.getMaxAvatarBytes()); info = Component.translatable(part + "." + m, limit); if (size >= 0) info.append(" \u2022 ").append(Component.translatable("figuraextrasync.size", fileSize(size), limit)); }
        else if (i == 2 && m == 1) info = Component.translatable("figuraextrasync.toast.upload_error." + ClientAvatarSync.getLastErrorCode());
        else info = Component.translatable(part + "." + m);
        // The level also selects the style from TEXT_COLORS.
        return Component.translatable(part).append("\n\u2022 ").append(info).setStyle(TEXT_COLORS.get(m));
    }

    public void render(GuiGraphics gui, int mouseX, int mouseY, float delta) {
        if (!isVisible()) return;
        Font font = Minecraft.getInstance().font; int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        UIHelper.blitSliced(gui, x, y, w, h, UIHelper.OUTLINE_FILL);
        // Label width plus 6 px padding; the rest of the width is shared among the indicators.
        Component tag = Component.literal("ES").withStyle(ChatFormatting.GRAY); int tagW = font.width(tag) + 6;
        gui.drawString(font, tag, x + 4, y + 3, 0xFFFFFF); boolean hovered = isMouseOver(mouseX, mouseY);
        if (hovered && mouseX < x + tagW) UIHelper.setTooltip(Component.translatable("figuraextrasync.status.title"));
        double spacing = (w - tagW) / (double) COUNT, half = spacing * .5;
        // Each icon is centred in its slot and takes the tooltip when the mouse is within half a
        // slot of that centre. For example, with w=100 and tagW=20, spacing is about 26.7 and the
        // first centre is about x+33.
        for (int i = 0; i < COUNT; i++) { int xx = (int) (x + tagW + spacing * i + half); Component s = getStatusIcon(i); gui.drawString(font, s, xx - font.width(s) / 2, y + 3, 0xFFFFFF); if (hovered && mouseX >= xx - half && mouseX < xx + half && mouseY >= y && mouseY < y + h) UIHelper.setTooltip(getTooltipFor(i)); }
    }

    public static String fileSize(int bytes) { return MathUtils.asFileSize(bytes); }
}
