/*
 * Shows the outcome of a DLC update. The button setup picks its buttons from the success flag, and
 * the draw pass lays out the title, the wrapped message and, on success only, a restart hint. Both
 * "later" and "back" return to the parent screen, but only "later" first asks a
 * DlcUpdateManagerScreen parent to refresh its data.
 */
package com.selladex.dlc_manager.client.screen

import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_437

/**
 * DLC 更新完成后的结果页。
 *
 * - 成功：提示用户重启游戏；提供"立即重启"和"稍后"两个按钮。
 * - 失败：显示错误信息；仅提供"返回"按钮。
 *
 * Result page shown after a DLC update.  On success, prompts the user to
 * restart the game; offers "restart now" / "later" options.  On failure,
 * just shows the message and a back button.
 */
class DlcUpdateResultScreen(
    private val parent: class_437?,
    private val success: Boolean,
    private val message: class_2561
) : class_437(class_2561.method_43471("dlc_manager.update.title")) {

    override fun method_25426() {
        val btnWidth = 120
        val btnHeight = 20
        // Buttons sit 40 pixels above the bottom edge.
        val y = this.field_22790 - 40

        if (success) {
            val restartBtn = class_4185.method_46430(
                class_2561.method_43471("dlc_manager.restart_now")
            ) {
                class_310.method_1551().method_1592()
            }.method_46434(this.field_22789 / 2 - btnWidth - 6, y, btnWidth, btnHeight).method_46431()

            val laterBtn = class_4185.method_46430(
                class_2561.method_43471("dlc_manager.restart_later")
            ) {
                // Only a DlcUpdateManagerScreen parent is refreshed before the switch; any other
                // parent, including null, is handed back unchanged.
                if (parent is DlcUpdateManagerScreen) {
                    parent.refreshData()
                }
                class_310.method_1551().method_1507(parent)
            }.method_46434(this.field_22789 / 2 + 6, y, btnWidth, btnHeight).method_46431()

            method_37063(restartBtn)
            method_37063(laterBtn)
        } else {
            val backBtn = class_4185.method_46430(
                class_2561.method_43471("gui.back")
            ) {
                class_310.method_1551().method_1507(parent)
            }.method_46434(this.field_22789 / 2 - btnWidth / 2, y, btnWidth, btnHeight).method_46431()

            method_37063(backBtn)
        }
    }

    override fun method_25394(graphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        // The background is drawn first and the widgets last, so the buttons paint over the text.
        DlcScreenCompat.renderModalBackground(this, graphics, mouseX, mouseY, partialTick)

        val centerX = this.field_22789 / 2
        var y = 40

        // 标题
        val titleWidth = field_22793.method_27525(this.field_22785)
        graphics.method_51439(field_22793, this.field_22785, (this.field_22789 - titleWidth) / 2, y, 0xFFFFFF, false)
        y += 20

        // 消息内容
        val color = if (success) 0x9BE17A else 0xFF6B6B
        // The message wraps to the screen width minus 40, and each wrapped line moves y down 10
        // pixels.
        val lines = field_22793.method_1728(message, this.field_22789 - 40)
        for (line in lines) {
            graphics.method_35719(field_22793, line, centerX, y, color)
            y += 10
        }

        if (success) {
            // With a two-line message, the hint lands at y = 40 + 20 + 20 + 14 = 94.
            y += 14
            graphics.method_27534(
                field_22793,
                class_2561.method_43471("dlc_manager.update.restart"),
                centerX, y, 0xC8C8C8
            )
        }

        DlcScreenCompat.renderWidgets(this, graphics, mouseX, mouseY, partialTick)
    }

}
