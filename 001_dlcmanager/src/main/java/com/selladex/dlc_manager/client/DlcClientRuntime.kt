/*
 * Provides the client-side entry points, mostly marked @JvmStatic, for first-run opening of the
 * DLC manager, a scrollable notice panel drawn on the main menu, command-triggered screens, the
 * startup check chain, resource pack syncing and server-entry handling. The notice panel is
 * rebuilt by buildTitleNoticePanelLayout on every render and input call. Its scroll offset, drag
 * anchors and cached, possibly asynchronously loaded notice text are kept in fields of this
 * object, so they persist between frames. runStartupChecksAsync does its setup on the calling
 * thread, runs the update and required checks on a worker thread, and returns the results through
 * execute. There the prompts are chained as nested Runnables, each opening a screen built with a
 * continuation that leads to the next prompt. Changelog markers of the form base+dlc are compared
 * and walked backwards through update metadata to collect the changelogs not yet shown.
 */
package com.selladex.dlc_manager.client

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.notice.DlcNoticeConfig
import com.selladex.dlc_manager.client.notice.DlcNoticeManager
import com.selladex.dlc_manager.client.pack.DlcPackRecovery
import com.selladex.dlc_manager.client.pack.DlcPackUpdateCoordinator
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.required.DlcRequiredEntry
import com.selladex.dlc_manager.client.required.DlcRequiredManager
import com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen
import com.selladex.dlc_manager.client.screen.DlcModpackUpdateScreen
import com.selladex.dlc_manager.client.screen.DlcPackManagerScreen
import com.selladex.dlc_manager.client.screen.DlcRequiredDownloadScreen
import com.selladex.dlc_manager.client.screen.DlcScreenCompat
import com.selladex.dlc_manager.client.screen.DlcSelfUpdateScreen
import com.selladex.dlc_manager.client.screen.DlcServerListScreen
import com.selladex.dlc_manager.client.screen.DlcServerManagerScreen
import com.selladex.dlc_manager.client.screen.DlcServerPasswordScreen
import com.selladex.dlc_manager.client.screen.DlcUpdateChangelogScreen
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen
import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService
import com.selladex.dlc_manager.client.server.DlcServerCache
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerInfo
import com.selladex.dlc_manager.client.server.DlcServerList
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateClient
import com.selladex.dlc_manager.client.update.DlcUpdateMeta
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateVersion
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.core.DlcScanner
import com.selladex.dlc_manager.core.DlcType
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import com.selladex.dlc_manager.server.DlcServerApi
import com.mojang.logging.LogUtils

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.CompletableFuture

import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import net.minecraft.class_156
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_2588
import net.minecraft.class_310
import net.minecraft.class_3283
import net.minecraft.class_332
import net.minecraft.class_339
import net.minecraft.class_437
import net.minecraft.class_442
import net.minecraft.class_5481
import net.minecraft.class_642

import org.slf4j.Logger

object DlcClientRuntime {
    /**
     * The presence of this file under the DLC root means the first-run manager has already been
     * opened. Both first-run methods create it before opening the screen.
     */
    private const val FIRST_RUN_MARKER_NAME = "ShownOnFirstRun"
    private val LOGGER: Logger = LogUtils.getLogger()

    /**
     * Set to true just before the worker thread starts and back to false inside its execute
     * callback. Together with startupChecksCompleted, it keeps a second runStartupChecksAsync call
     * from starting another run.
     */
    @Volatile
    private var startupCheckRunning = false

    /**
     * Set to true on the first run and never reset, so the startup checks run at most once per
     * process.
     */
    @Volatile
    private var startupChecksCompleted = false

    /**
     * Set at the very top of maybeOpenManagerOnFirstRun, before any other condition is tested. A
     * call that exits early, for example with a null parent, still uses up the one chance.
     * tryContinueFirstRun does not read this flag.
     */
    @Volatile
    private var firstRunManagerHandled = false

    /**
     * Written by wrapSelfUpdatePrompt on the thread that runs the prompt chain. The startup worker
     * reads it to skip the self-update check, and the final callback reads it to avoid a second
     * self-update prompt.
     */
    @Volatile
    private var selfUpdatePrompted = false

    /**
     * Language key that the cached title, subhead and body below were resolved for.
     * updateTitleNoticeText compares the current language against it, and any change resets every
     * notice field that follows.
     */
    private var titleNoticeLang: String = ""
    private var titleNoticeTitle: String = ""
    private var titleNoticeSubhead: String = ""
    private var titleNoticeSubheadEnabled: Boolean = false
    private var titleNoticeText: String = ""
    /**
     * True while titleNoticeFuture is pending. While it is set, the layout shows the loading text
     * if no body is cached yet.
     */
    private var titleNoticeLoading: Boolean = false
    /**
     * Pixel offset into the wrapped body. Every entry point clamps it to 0..maxScroll of the
     * current layout before using it, because the layout can shrink between frames.
     */
    private var titleNoticeScrollOffset: Int = 0
    /**
     * True from a left-press on the scrollbar until the release. It is also cleared whenever the
     * panel cannot be drawn or built, so a stale drag does not resume later.
     */
    private var titleNoticeDraggingScrollbar: Boolean = false
    /**
     * The mouse Y and the scroll offset at the moment the drag started. Drags are computed from
     * the total distance since that anchor, not summed step by step, so rounding errors do not
     * pile up.
     */
    private var titleNoticeDragStartY: Int = 0
    private var titleNoticeDragStartScroll: Int = 0
    /**
     * Pending remote fetch of the body text. updateTitleNoticeText polls it on each call and
     * clears it once it has been consumed.
     */
    private var titleNoticeFuture: CompletableFuture<String>? = null

    @JvmStatic
    fun findButtonByKey(screen: class_437, key: String?): class_339? {
        // Scans the children in order and returns the first class_339 whose message contents are a
        // class_2588 with the given key. Returns null when no child matches.
        for (child in screen.method_25396()) {
            if (child is class_339) {
                val contents = child.method_25369().method_10851()
                if (contents is class_2588 && key == contents.method_11022()) {
                    return child
                }
            }
        }
        return null
    }

    @JvmStatic
    fun shouldShowMainMenuNoticeButton(): Boolean {
        // Button mode needs both the display-mode setting and an enabled notice. The panel check
        // below is separate, so the two modes are decided independently.
        return DlcConfig.isNoticeDisplayModeMainMenuButton() && DlcNoticeManager.isNoticeEnabled()
    }

    @JvmStatic
    fun shouldShowMainMenuNoticePanel(): Boolean {
        // A configured width or height of zero or less turns the panel off. Any positive size is
        // later raised to at least 120 by 60 in buildTitleNoticePanelLayout.
        return DlcConfig.isNoticeDisplayModeMainMenuPanel()
            && DlcNoticeManager.isNoticeEnabled()
            && DlcConfig.getNoticePanelWidth() > 0
            && DlcConfig.getNoticePanelHeight() > 0
    }

    @JvmStatic
    fun openNoticeFromTitle(parent: class_437?) {
        DlcNoticeManager.forceShow(parent)
    }

    @JvmStatic
    fun openPackManagerFromTitle(parent: class_437?) {
        // Does nothing at all when pack functions are off; no fallback screen is opened.
        if (!DlcConfig.isPackFuncOn()) {
            return
        }
        class_310.method_1551().method_1507(DlcPackManagerScreen(parent))
    }

    @JvmStatic
    fun maybeOpenManagerOnFirstRun(parent: class_437?) {
        if (firstRunManagerHandled) {
            return
        }
        // Set before the parent and config checks, so even a call that is rejected below counts as
        // the one attempt for this process.
        firstRunManagerHandled = true
        if (parent == null || !DlcConfig.isShowOnFirstRun()) {
            return
        }
        val dlcRoot = DlcConfig.getDlcRoot() ?: return
        val markerPath = dlcRoot.resolve(FIRST_RUN_MARKER_NAME)
        // An existing marker means the first-run flow already happened in some earlier run.
        if (Files.exists(markerPath)) {
            return
        }
        // Required downloads take priority. When that prompt is shown, no marker is written, so a
        // later tryContinueFirstRun call can still open the manager.
        if (DlcRequiredManager.tryShowFromTitle(parent)) {
            return
        }
        try {
            // The marker is written before the screen opens. Any IOException, including createFile
            // failing because the marker appeared meanwhile, ends the flow without showing
            // anything.
            Files.createDirectories(dlcRoot)
            ensurePackArchiveRoot(dlcRoot)
            // So that happens only once.
            Files.createFile(markerPath)
        } catch (e: IOException) {
            return
        }
        val managerScreen = DlcMaLiLibScreen(parent)
        // DlcRemoteManager may take over showing the manager. Only when it declines is the screen
        // passed to method_1507 directly.
        if (DlcRemoteManager.tryShowFromManager(managerScreen)) {
            return
        }
        class_310.method_1551().method_1507(managerScreen)
    }

    /**
     * On the title screen, opens the DLC manager once on first run if the first-run marker is missing.
     * Returns whether the manager flow was started.
     */
    @JvmStatic
    fun tryContinueFirstRun(parent: class_437?): Boolean {
        // Only a class_442 parent qualifies. Unlike maybeOpenManagerOnFirstRun, this method
        // ignores firstRunManagerHandled and the required-download prompt, so the marker file
        // alone decides whether it runs.
        if (parent == null || parent !is class_442) {
            return false
        }
        if (!DlcConfig.isShowOnFirstRun()) {
            return false
        }
        val dlcRoot = DlcConfig.getDlcRoot() ?: return false
        val markerPath = dlcRoot.resolve(FIRST_RUN_MARKER_NAME)
        if (Files.exists(markerPath)) {
            return false
        }
        // If the marker cannot be written, the method returns false and nothing is opened, so the
        // caller can go on as if no first run were pending.
        try {
            Files.createDirectories(dlcRoot)
            ensurePackArchiveRoot(dlcRoot)
            Files.createFile(markerPath)
        } catch (e: IOException) {
            return false
        }
        val managerScreen = DlcMaLiLibScreen(parent)
        // Returns true whether DlcRemoteManager took over or the screen was opened here, because
        // in both cases the first-run flow has started.
        if (DlcRemoteManager.tryShowFromManager(managerScreen)) {
            return true
        }
        class_310.method_1551().method_1507(managerScreen)
        return true
    }

    @JvmStatic
    fun renderTitleNoticePanel(screen: class_437?, guiGraphics: class_332?) {
        // Int.MIN_VALUE stands for "no mouse position". It makes the drag update in the
        // four-argument overload skip, while the panel is still drawn.
        renderTitleNoticePanel(screen, guiGraphics, Int.MIN_VALUE, Int.MIN_VALUE)
    }

    @JvmStatic
    fun renderTitleNoticePanel(screen: class_437?, guiGraphics: class_332?, mouseX: Int, mouseY: Int) {
        // Whenever the panel is not drawn, the drag state is dropped so that a later frame cannot
        // continue an old drag.
        if (!shouldShowMainMenuNoticePanel() || screen == null || guiGraphics == null) {
            titleNoticeDraggingScrollbar = false
            return
        }
        // The notice config is loaded again on every frame, so edits to enablement, title or URL
        // take effect without a restart.
        val config = DlcNoticeConfig.load()
        if (!config.isNoticeEnabled) {
            titleNoticeDraggingScrollbar = false
            return
        }
        val panel = buildTitleNoticePanelLayout(screen, config) ?: run {
            titleNoticeDraggingScrollbar = false
            return
        }

        // Clamps first because the content may have become shorter since the last frame, for
        // example after a language change or when the async text arrives.
        clampTitleNoticeScroll(panel.maxScroll)
        // While dragging, the offset follows the live mouse Y on every frame, using the same
        // mapping as handleTitleNoticePanelDrag. For example, with maxScroll 200, a content area
        // from 50 to 150 and a thumb of 40, trackHeight is 60. Dragging 15 px down from a start
        // offset of 0 gives 15 × 200 / 60 = 50.
        if (titleNoticeDraggingScrollbar && mouseY != Int.MIN_VALUE && panel.maxScroll > 0) {
            val trackHeight = max(1, panel.scrollbarBottom - panel.scrollbarTop - panel.scrollbarHeight)
            val delta = mouseY - titleNoticeDragStartY
            val next = titleNoticeDragStartScroll + (delta * (panel.maxScroll.toDouble() / trackHeight)).roundToInt()
            titleNoticeScrollOffset = max(0, min(panel.maxScroll, next))
        }

        // Fills the background first, then draws the four 1-px border edges on top: top, bottom,
        // left and right.
        guiGraphics.method_25294(panel.x, panel.y, panel.right, panel.bottom, 0xCC101215.toInt())
        guiGraphics.method_25294(panel.x, panel.y, panel.right, panel.y + 1, 0xFF2A2F36.toInt())
        guiGraphics.method_25294(panel.x, panel.bottom - 1, panel.right, panel.bottom, 0xFF2A2F36.toInt())
        guiGraphics.method_25294(panel.x, panel.y, panel.x + 1, panel.bottom, 0xFF2A2F36.toInt())
        guiGraphics.method_25294(panel.right - 1, panel.y, panel.right, panel.bottom, 0xFF2A2F36.toInt())

        val font = class_310.method_1551().field_1772
        val titleY = panel.y + panel.padding
        // The title is centred on the panel's horizontal midpoint at padding below its top.
        guiGraphics.method_27534(font, DlcTextFormatter.parse(panel.title), panel.x + (panel.right - panel.x) / 2, titleY, 0xFFFFFF)

        // Each subhead line is centred, but its x is never left of textX. A line wider than the
        // text area therefore starts at the left edge instead of spilling out of the panel.
        if (panel.subheadLines.isNotEmpty()) {
            var subheadY = titleY + font.field_2000 + 2
            for (subheadLine in panel.subheadLines) {
                val subheadWidth = font.method_30880(subheadLine)
                var subheadX = panel.x + (panel.right - panel.x - subheadWidth) / 2
                if (subheadX < panel.textX) {
                    subheadX = panel.textX
                }
                guiGraphics.method_51430(font, subheadLine, subheadX, subheadY, 0xBFC7D5, false)
                subheadY += panel.lineStep
            }
        }

        // drawY starts scroll-offset pixels above textTop. The body is drawn between method_44379
        // and method_44380, and the finally block makes sure the closing call runs even if drawing
        // a line throws.
        var drawY = panel.textTop - titleNoticeScrollOffset
        guiGraphics.method_44379(panel.x + 1, panel.textTop, panel.right - 1, panel.textBottom)
        try {
            for (line in panel.bodyLines) {
                // A horizontal-rule line takes one lineStep. Its 1-px rule is drawn at the middle
                // of that step, and only when the rule falls inside textTop..textBottom-1.
                if (DlcMarkdownRenderer.isHrLine(line)) {
                    val hrY = drawY + panel.lineStep / 2
                    if (hrY >= panel.textTop && hrY <= panel.textBottom - 1) {
                        guiGraphics.method_25294(panel.textX, hrY, panel.textRight, hrY + 1, 0xFF5A5A5A.toInt())
                    }
                    drawY += panel.lineStep
                    continue
                }
                // Heading lines can carry a scale above 1 and a larger height. Both come from
                // DlcMarkdownRenderer and use the same width that the wrapping used.
                val scale = DlcMarkdownRenderer.getHeadingScale(font, line, panel.textWidth)
                val lineHeight = DlcMarkdownRenderer.getLineHeight(font, line, panel.lineStep, panel.textWidth)
                // Stops at the first line that would not fit completely above textBottom, so a
                // partly visible last line is not drawn.
                if (drawY > panel.textBottom - lineHeight) {
                    break
                }
                // Lines that lie wholly above the visible top are skipped but still advance drawY,
                // so the lines after them land at the right place.
                if (drawY + lineHeight <= panel.textTop) {
                    drawY += lineHeight
                    continue
                }
                // For a scaled heading, the matrix is pushed, scaled and popped around the draw,
                // and the coordinates are divided by the scale first. For example, with scale 1.5
                // and textX 30, the line is drawn at 20, which the scale maps back to 30.
                if (scale > 1.0f) {
                    guiGraphics.method_51448().method_22903()
                    guiGraphics.method_51448().method_22905(scale, scale, 1.0f)
                    guiGraphics.method_51430(font, line, (panel.textX / scale).toInt(), (drawY / scale).toInt(), 0xFFFFFF, false)
                    guiGraphics.method_51448().method_22909()
                } else {
                    guiGraphics.method_51430(font, line, panel.textX, drawY, 0xE6E6E6, false)
                }
                drawY += lineHeight
            }
        } finally {
            guiGraphics.method_44380()
        }
        // The scrollbar is drawn after method_44380, so it lies outside the region set for the
        // body.
        drawTitleNoticeScrollbar(guiGraphics, panel)
    }

    @JvmStatic
    fun handleTitleNoticePanelClick(screen: class_437?, mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Only button 0 is handled. Other buttons fall through to the screen.
        if (button != 0 || !shouldShowMainMenuNoticePanel() || screen == null) {
            return false
        }
        val config = DlcNoticeConfig.load()
        if (!config.isNoticeEnabled) {
            return false
        }
        val panel = buildTitleNoticePanelLayout(screen, config) ?: return false
        clampTitleNoticeScroll(panel.maxScroll)
        // A click outside the panel returns false so other widgets can take it. From here on,
        // every path returns true, so any click inside the panel is consumed, including clicks on
        // the title or padding.
        if (!panel.contains(mouseX, mouseY)) {
            return false
        }
        // A press on the scrollbar first jumps the thumb to the cursor. It then anchors the drag
        // at that new offset, so the next drag event moves relative to where the thumb landed.
        if (panel.isOverScrollbar(mouseX, mouseY)) {
            updateTitleNoticeScrollFromTrack(panel, mouseY)
            titleNoticeDraggingScrollbar = true
            titleNoticeDragStartY = mouseY.toInt()
            titleNoticeDragStartScroll = titleNoticeScrollOffset
            return true
        }
        // This hit test repeats the render loop's walk over the lines, including rule lines,
        // heading heights and the early stop at the bottom. Any change to line placement in
        // renderTitleNoticePanel must be mirrored here, or clicks will resolve to the wrong line.
        if (panel.isOverContent(mouseX, mouseY)) {
            var drawY = panel.textTop - titleNoticeScrollOffset
            val font = class_310.method_1551().field_1772
            for (line in panel.bodyLines) {
                if (DlcMarkdownRenderer.isHrLine(line)) {
                    drawY += panel.lineStep
                    continue
                }
                val scale = DlcMarkdownRenderer.getHeadingScale(font, line, panel.textWidth)
                val lineHeight = DlcMarkdownRenderer.getLineHeight(font, line, panel.lineStep, panel.textWidth)
                if (drawY > panel.textBottom - lineHeight) {
                    break
                }
                if (mouseY >= drawY && mouseY < drawY + lineHeight) {
                    val relX = mouseX.toInt() - panel.textX
                    // The hit width is measured in screen pixels, including the heading scale. The
                    // offset into the line is then divided by the scale, because findStyleAt
                    // measures unscaled glyph widths.
                    val maxWidth = (font.method_30880(line) * scale).roundToInt()
                    if (relX < 0 || relX > maxWidth) {
                        return true
                    }
                    val styleX = if (scale > 1.0f) (relX / scale).toInt() else relX
                    val style = findStyleAt(line, styleX)
                    val click = style?.method_10970()
                    // Only a click event whose action is class_2558.class_2559.field_11749 and
                    // whose value is not blank is acted on. Its value is passed to method_670 of
                    // class_156.method_668().
                    if (click != null && click.method_10845() == class_2558.class_2559.field_11749 && !click.method_10844().isNullOrBlank()) {
                        class_156.method_668().method_670(click.method_10844())
                    }
                    return true
                }
                drawY += lineHeight
            }
            return true
        }
        return true
    }

    @JvmStatic
    fun handleTitleNoticePanelScroll(screen: class_437?, mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        // Unlike click handling, this method accepts any mouse position at first and only then
        // checks the panel bounds.
        if (!shouldShowMainMenuNoticePanel() || screen == null) {
            return false
        }
        val config = DlcNoticeConfig.load()
        if (!config.isNoticeEnabled) {
            return false
        }
        val panel = buildTitleNoticePanelLayout(screen, config) ?: return false
        if (!panel.contains(mouseX, mouseY)) {
            return false
        }
        clampTitleNoticeScroll(panel.maxScroll)
        // Each unit of vertical scroll moves the body by one lineStep, and a positive amount
        // scrolls upward. For example, with lineStep 11 and verticalAmount 1.0, the offset drops
        // by 11 and is then clamped. A panel with nothing to scroll still consumes the event.
        if (panel.maxScroll > 0 && verticalAmount != 0.0) {
            titleNoticeScrollOffset -= (verticalAmount * panel.lineStep).roundToInt()
            clampTitleNoticeScroll(panel.maxScroll)
        }
        return true
    }

    @JvmStatic
    fun handleTitleNoticePanelDrag(screen: class_437?, mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        // Only drags that began on the scrollbar through handleTitleNoticePanelClick are handled,
        // because that call sets the flag and the anchors used below.
        if (button != 0 || !titleNoticeDraggingScrollbar || !shouldShowMainMenuNoticePanel() || screen == null) {
            return false
        }
        val config = DlcNoticeConfig.load()
        if (!config.isNoticeEnabled) {
            titleNoticeDraggingScrollbar = false
            return false
        }
        val panel = buildTitleNoticePanelLayout(screen, config) ?: run {
            titleNoticeDraggingScrollbar = false
            return false
        }
        // If the content has become short enough that nothing scrolls, the drag ends instead of
        // mapping onto a zero-length range.
        if (panel.maxScroll <= 0) {
            titleNoticeDraggingScrollbar = false
            return false
        }
        // trackHeight is the distance the thumb can travel, kept at 1 or more to avoid dividing by
        // zero. The new offset is the anchor offset plus the mouse delta, scaled by maxScroll /
        // trackHeight.
        val trackHeight = max(1, panel.scrollbarBottom - panel.scrollbarTop - panel.scrollbarHeight)
        val delta = mouseY.toInt() - titleNoticeDragStartY
        val next = titleNoticeDragStartScroll + (delta * (panel.maxScroll.toDouble() / trackHeight)).roundToInt()
        titleNoticeScrollOffset = max(0, min(panel.maxScroll, next))
        return true
    }

    @JvmStatic
    fun handleTitleNoticePanelRelease(screen: class_437?, mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Ends a scrollbar drag on a button-0 release. The release is consumed only if a drag was
        // actually active.
        if (button != 0) {
            return false
        }
        if (titleNoticeDraggingScrollbar) {
            titleNoticeDraggingScrollbar = false
            return true
        }
        return false
    }

    private fun buildTitleNoticePanelLayout(screen: class_437, config: DlcNoticeConfig): TitleNoticePanelLayout? {
        val lang = class_310.method_1551().field_1690.field_1883
        // The cached text is refreshed first, so a language change or a completed fetch shows up
        // in this very layout.
        updateTitleNoticeText(config, lang)
        // A blank configured title falls back to the translated default. A blank body shows the
        // loading text while a fetch is pending; otherwise it falls back to the static contents
        // from the config.
        val title = titleNoticeTitle.ifBlank { class_2561.method_43471("dlc_manager.notice_title").string }
        val body = titleNoticeText.ifBlank {
            if (titleNoticeLoading) class_2561.method_43471("dlc_manager.notice.loading").string else config.contents.resolve(lang)
        }
        val subhead = titleNoticeSubhead
        val subheadEnabled = titleNoticeSubheadEnabled
        // The configured size is raised to at least 120 by 60, then capped at the screen size
        // minus 8, but never below those minimums. For example, a width of 300 on a 250-wide
        // screen becomes min(300, 242) = 242.
        var panelWidth = max(120, DlcConfig.getNoticePanelWidth())
        var panelHeight = max(60, DlcConfig.getNoticePanelHeight())
        panelWidth = min(panelWidth, max(120, screen.field_22789 - 8))
        panelHeight = min(panelHeight, max(60, screen.field_22790 - 8))
        // The configured anchor position is clamped to 0..screen-size-minus-panel-size on each
        // axis, so a panel that fits the screen always stays on it.
        val pos = DlcConfig.computeNoticePanelPosition(screen.field_22789, screen.field_22790, panelWidth, panelHeight, 0, 0)
        val x = pos[0]
        val y = pos[1]
        val maxX = max(0, screen.field_22789 - panelWidth)
        val maxY = max(0, screen.field_22790 - panelHeight)
        val clampedX = if (x < 0) 0 else if (x > maxX) maxX else x
        val clampedY = if (y < 0) 0 else if (y > maxY) maxY else y
        val right = clampedX + panelWidth
        val bottom = clampedY + panelHeight
        val padding = 6
        val font = class_310.method_1551().field_1772
        val lineStep = font.field_2000 + 2
        val titleY = clampedY + padding
        // The body starts below the title: one font height plus 4. Each wrapped subhead line adds
        // one lineStep, plus 2 once when there is a subhead.
        var contentTop = titleY + font.field_2000 + 4
        var subheadLines: List<class_5481> = emptyList()
        if (subheadEnabled && subhead.isNotBlank()) {
            // The subhead is wrapped to the full inner width, but never narrower than 40 px.
            subheadLines = wrapMultiline(subhead, max(40, panelWidth - padding * 2))
            if (subheadLines.isNotEmpty()) {
                contentTop += subheadLines.size * lineStep + 2
            }
        }
        val contentBottom = bottom - padding
        // The visible height is at least 10, so the scroll and thumb arithmetic never works on a
        // zero or negative area.
        val visibleHeight = max(10, contentBottom - contentTop)
        val textX = clampedX + padding
        val scrollbarWidth = 4
        val scrollbarGap = 4
        var textRight = right - padding
        var textWidth = max(20, textRight - textX)
        // The body is wrapped in two passes. The first uses the full inner width. If the text
        // overflows, 8 px are reserved on the right for the scrollbar and its gap, and the body is
        // wrapped again, since narrower text can wrap into more lines. maxScroll comes from that
        // second pass. For example, with right 400 and padding 6, textRight drops from 394 to 386
        // and scrollbarX becomes 390.
        var bodyLines = DlcMarkdownRenderer.wrapMarkdown(font, body, textWidth)
        var totalContentHeight = computeTotalLineHeight(bodyLines, lineStep, textWidth)
        var maxScroll = max(0, totalContentHeight - visibleHeight)
        var scrollbarX = textRight - scrollbarWidth
        if (maxScroll > 0) {
            textRight = max(textX + 20, right - padding - scrollbarWidth - scrollbarGap)
            textWidth = max(20, textRight - textX)
            bodyLines = DlcMarkdownRenderer.wrapMarkdown(font, body, textWidth)
            totalContentHeight = computeTotalLineHeight(bodyLines, lineStep, textWidth)
            maxScroll = max(0, totalContentHeight - visibleHeight)
            scrollbarX = textRight + scrollbarGap
        }
        // The thumb height is proportional to the visible share of the content. For example, a
        // visible height of 100 with a total of 250 gives 40. It is at least 12 px and never
        // taller than the visible height.
        var scrollbarHeight = max(12, visibleHeight * visibleHeight / max(1, totalContentHeight))
        if (scrollbarHeight > visibleHeight) {
            scrollbarHeight = visibleHeight
        }
        return TitleNoticePanelLayout(
            x = clampedX,
            y = clampedY,
            right = right,
            bottom = bottom,
            padding = padding,
            textX = textX,
            textRight = textRight,
            textTop = contentTop,
            textBottom = contentBottom,
            textWidth = textWidth,
            lineStep = lineStep,
            visibleHeight = visibleHeight,
            totalContentHeight = totalContentHeight,
            maxScroll = maxScroll,
            scrollbarX = scrollbarX,
            scrollbarTop = contentTop,
            scrollbarBottom = contentBottom,
            scrollbarWidth = scrollbarWidth,
            scrollbarHeight = scrollbarHeight,
            title = title,
            subheadLines = subheadLines,
            bodyLines = bodyLines
        )
    }

    private fun drawTitleNoticeScrollbar(guiGraphics: class_332, layout: TitleNoticePanelLayout) {
        // Nothing is drawn when the content fits. Otherwise the full track is drawn first and the
        // thumb second, at the position that matches the current offset.
        if (layout.maxScroll <= 0 || layout.visibleHeight <= 0) {
            return
        }
        val barY = layout.scrollbarYForScroll(titleNoticeScrollOffset)
        guiGraphics.method_25294(
            layout.scrollbarX,
            layout.scrollbarTop,
            layout.scrollbarX + layout.scrollbarWidth,
            layout.scrollbarBottom,
            0xFF2B2B2B.toInt()
        )
        guiGraphics.method_25294(
            layout.scrollbarX,
            barY,
            layout.scrollbarX + layout.scrollbarWidth,
            barY + layout.scrollbarHeight,
            0xFF6B6B6B.toInt()
        )
    }

    private fun updateTitleNoticeScrollFromTrack(layout: TitleNoticePanelLayout, mouseY: Double) {
        // Maps a press on the track so that the thumb centre lands under the cursor. For example,
        // with scrollbarTop 50, a thumb of 40, a visible height of 100 and maxScroll 200: mouseY
        // 100 gives 100 − 50 − 20 = 30, and 30 / 60 × 200 = 100.
        if (layout.maxScroll <= 0 || layout.visibleHeight <= 0) {
            titleNoticeScrollOffset = 0
            return
        }
        val maxTrack = max(1, layout.visibleHeight - layout.scrollbarHeight)
        val barCenter = mouseY.toInt() - layout.scrollbarTop - layout.scrollbarHeight / 2
        val next = (barCenter.toDouble() / maxTrack * layout.maxScroll).roundToInt()
        titleNoticeScrollOffset = max(0, min(layout.maxScroll, next))
    }

    /**
     * maxScroll from the layout is never negative, so the result always lies in 0..maxScroll.
     */
    private fun clampTitleNoticeScroll(maxScroll: Int) {
        if (titleNoticeScrollOffset < 0) {
            titleNoticeScrollOffset = 0
        } else if (titleNoticeScrollOffset > maxScroll) {
            titleNoticeScrollOffset = maxScroll
        }
    }

    private fun computeTotalLineHeight(lines: List<class_5481>, lineStep: Int, textWidth: Int): Int {
        // Adds up line heights with the same rules as the render loop: a rule line counts as one
        // lineStep, and other lines use the renderer's height for the wrap width. This keeps
        // maxScroll consistent with what is actually drawn.
        return lines.sumOf { line ->
            if (DlcMarkdownRenderer.isHrLine(line)) {
                lineStep
            } else {
                DlcMarkdownRenderer.getLineHeight(class_310.method_1551().field_1772, line, lineStep, textWidth)
            }
        }
    }

    /**
     * A snapshot of one frame's panel geometry in absolute screen pixels, created fresh by
     * buildTitleNoticePanelLayout on every call. scrollbarTop and scrollbarBottom equal textTop
     * and textBottom.
     */
    private class TitleNoticePanelLayout(
        val x: Int,
        val y: Int,
        val right: Int,
        val bottom: Int,
        val padding: Int,
        val textX: Int,
        val textRight: Int,
        val textTop: Int,
        val textBottom: Int,
        val textWidth: Int,
        val lineStep: Int,
        val visibleHeight: Int,
        val totalContentHeight: Int,
        val maxScroll: Int,
        val scrollbarX: Int,
        val scrollbarTop: Int,
        val scrollbarBottom: Int,
        val scrollbarWidth: Int,
        val scrollbarHeight: Int,
        val title: String,
        val subheadLines: List<class_5481>,
        val bodyLines: List<class_5481>
    ) {
        fun contains(mouseX: Double, mouseY: Double): Boolean {
            // The bounds check includes the right and bottom edges, one pixel past what the
            // background fill covers.
            return mouseX >= x && mouseX <= right && mouseY >= y && mouseY <= bottom
        }

        fun isOverContent(mouseX: Double, mouseY: Double): Boolean {
            return mouseX >= textX && mouseX <= textRight && mouseY >= textTop && mouseY <= textBottom
        }

        fun isOverScrollbar(mouseX: Double, mouseY: Double): Boolean {
            // The hit zone reaches 2 px beyond the scrollbar on each side, which makes the narrow
            // bar easier to grab. It never matches when there is nothing to scroll.
            if (maxScroll <= 0) {
                return false
            }
            return mouseX >= scrollbarX - 2 && mouseX <= scrollbarX + scrollbarWidth + 2
                && mouseY >= scrollbarTop && mouseY <= scrollbarBottom
        }

        fun scrollbarYForScroll(scrollOffset: Int): Int {
            if (maxScroll <= 0) {
                return scrollbarTop
            }
            // The inverse of the drag mapping. For example, an offset of 100 out of 200, with a
            // track of 60, places the thumb at scrollbarTop + 30. The fraction is truncated, not
            // rounded.
            val maxTrack = max(1, visibleHeight - scrollbarHeight)
            return scrollbarTop + (scrollOffset.toFloat() / maxScroll * maxTrack).toInt()
        }
    }

    private fun updateTitleNoticeText(config: DlcNoticeConfig, lang: String?) {
        // A null language is treated as the empty key, so a null language and an empty one share
        // the same cache entry.
        val langKey = lang ?: ""
        // On a language change, everything is resolved again and the scroll and drag state are
        // reset. A fetch still pending for the old language is dropped without being cancelled,
        // and its result is never read.
        if (langKey != titleNoticeLang) {
            titleNoticeLang = langKey
            titleNoticeTitle = config.title.resolve(langKey)
            titleNoticeSubheadEnabled = config.subhead.enabled
            titleNoticeSubhead = config.subhead.text.resolve(langKey)
            titleNoticeText = ""
            titleNoticeLoading = false
            titleNoticeFuture = null
            titleNoticeScrollOffset = 0
            titleNoticeDraggingScrollbar = false
            // A blank content URL means the static contents are used right away. Otherwise the
            // fetch runs through CompletableFuture.supplyAsync, and a blank or null remote result
            // falls back to the static contents.
            val url = config.getContentUrl(langKey)
            if (url.isBlank()) {
                titleNoticeText = config.contents.resolve(langKey)
            } else {
                titleNoticeLoading = true
                val fallback = config.contents.resolve(langKey)
                titleNoticeFuture = CompletableFuture.supplyAsync {
                    val remote = config.resolveContents(langKey)
                    if (remote.isNullOrBlank()) fallback else remote
                }
            }
        }
        val future = titleNoticeFuture
        // The future is polled on each call and never waited on. Once it is done, getNow returns
        // the result. An exceptional completion makes getNow throw, and the catch then uses the
        // static contents.
        if (titleNoticeLoading && future != null && future.isDone) {
            val fallback = config.contents.resolve(titleNoticeLang)
            titleNoticeText = try {
                val resolved = future.getNow(fallback)
                if (resolved.isNullOrBlank()) fallback else resolved
            } catch (e: Exception) {
                fallback
            }
            titleNoticeLoading = false
            titleNoticeFuture = null
        }
    }

    private fun wrapMultiline(text: String, maxWidth: Int): List<class_5481> {
        // Wraps on explicit line breaks as well as on width, using DlcTextFormatter rather than
        // the markdown wrapper used for the body.
        return DlcTextFormatter.splitMultiline(class_310.method_1551().field_1772, text, maxWidth)
    }

    private fun findStyleAt(sequence: class_5481, x: Int): class_2583? {
        // Walks the sequence one code point at a time, adding up glyph widths. It returns the
        // style of the first glyph whose right edge passes x. For example, with glyphs 6 px wide
        // and x = 13, the third glyph matches, because 12 + 6 > 13. It returns null when x lies
        // beyond the text.
        var width = 0
        var result: class_2583? = null
        sequence.accept { _, style, codePoint ->
            if (result != null) {
                return@accept false
            }
            val text = String(Character.toChars(codePoint))
            val charWidth = class_310.method_1551().field_1772.method_1727(text)
            if (width + charWidth > x) {
                result = style
                return@accept false
            }
            width += charWidth
            true
        }
        return result
    }

    @JvmStatic
    fun canOpenServerManager(): Boolean {
        // Requires server support to be on, a present field_1724 player, a false result from
        // method_1496, and a true result from method_5687 called with 2.
        if (!DlcConfig.isServerSupportOn()) {
            return false
        }
        val minecraft = class_310.method_1551()
        val player = minecraft.field_1724 ?: return false
        if (minecraft.method_1496()) {
            return false
        }
        return player.method_5687(2)
    }

    @JvmStatic
    fun openManagerFromCommand() {
        val minecraft = class_310.method_1551()
        // The currently open screen becomes the parent. It may be null.
        val parent = minecraft.field_1755
        val managerScreen = DlcMaLiLibScreen(parent)
        if (DlcRemoteManager.tryShowFromManager(managerScreen)) {
            return
        }
        minecraft.method_1507(managerScreen)
    }

    @JvmStatic
    fun openSelfUpdateFromCommand() {
        val minecraft = class_310.method_1551()
        // Opens the self-update screen with no precomputed result.
        minecraft.method_1507(DlcSelfUpdateScreen(minecraft.field_1755, null))
    }

    @JvmStatic
    fun openUpdateManagerFromCommand() {
        val minecraft = class_310.method_1551()
        DlcUpdateClient.openUpdateManager(minecraft.field_1755)
    }

    @JvmStatic
    fun openUpdatePromptFromCommand() {
        val minecraft = class_310.method_1551()
        // Runs the update check on the calling thread. With no updates, a notification is added
        // instead of opening a screen.
        val result = DlcUpdateService.checkForUpdates()
        if (!result.hasUpdates()) {
            DlcScreenCompat.addOrUpdatePeriodicNotification(
                minecraft.method_1566(),
                class_2561.method_43471("dlc_manager.update.no_updates"),
                class_2561.method_43473()
            )
            return
        }
        DlcUpdateClient.showPrompt(minecraft.field_1755, result)
    }

    @JvmStatic
    fun openServerManagerFromCommand() {
        // Applies the same gate as canOpenServerManager and opens with no parent screen.
        if (!canOpenServerManager()) {
            return
        }
        openServerManagerFromIngame(null)
    }

    @JvmStatic
    fun openServerManagerFromIngame(parent: class_437?) {
        val minecraft = class_310.method_1551()
        // With no current server data, or no entry that can be built from it, the plain server
        // list opens instead.
        val data = minecraft.method_1558()
        if (data == null) {
            minecraft.method_1507(DlcServerListScreen(parent))
            return
        }
        var entry = createEntryFromServer(data)
        if (entry == null) {
            minecraft.method_1507(DlcServerListScreen(parent))
            return
        }
        // The list is loaded again so that a saved entry with the same key, which may carry a
        // stored password, replaces the freshly built one.
        DlcServerList.load()
        val existing = findEntryByKey(entry.getKey())
        if (existing != null) {
            entry = existing
        }
        // With a stored password, server info is fetched off-thread, and whenComplete returns to
        // the client thread through execute. Success saves the entry, caches the info and opens
        // the manager on the SERVERS tab. A null result opens the password screen. fetchServerInfo
        // turns exceptions into null, so both failure paths lead to the password screen.
        if (!entry.password.isNullOrBlank()) {
            val finalEntry = entry
            CompletableFuture.supplyAsync { fetchServerInfo(finalEntry) }
                .whenComplete { info, _ ->
                    minecraft.execute {
                        if (info != null) {
                            saveEntryToList(finalEntry)
                            DlcServerCache.put(finalEntry.getKey(), info)
                            minecraft.method_1507(
                                DlcServerManagerScreen(
                                    parent,
                                    finalEntry,
                                    info,
                                    DlcServerManagerScreen.Tab.SERVERS,
                                    true
                                )
                            )
                        } else {
                            minecraft.method_1507(DlcServerPasswordScreen(parent, finalEntry, false, true))
                        }
                    }
                }
            return
        }
        // Without a stored password, the password screen opens directly.
        minecraft.method_1507(DlcServerPasswordScreen(parent, entry, false, true))
    }

    @JvmStatic
    fun runStartupChecksAsync(screen: class_437?) {
        // The one-shot guard: after the first call, startupChecksCompleted stays true, so later
        // calls return here.
        if (startupCheckRunning || startupChecksCompleted) {
            return
        }
        // The listener refreshes the open manager screen on the client thread through execute, so
        // it can be triggered from any thread.
        DlcServerApi.start(null)
        DlcServerApi.setClientStateChangedListener {
            val client = class_310.method_1551()
            client.execute {
                DlcMaLiLibScreen.refreshCurrentOpenScreen()
            }
        }
        // These steps run in order on the calling thread before the worker starts: the archive
        // folder is created, packs are recovered before any pack scan or prompt, incompatible
        // packs are uninstalled, and then startup state is synced.
        ensurePackArchiveRoot(DlcPaths.dlcRoot())
        // Recover packs before any pack scan/prompt flow.
        DlcPackRecovery.recover(DlcPaths.gameDir(), DlcPaths.dlcRoot())
        uninstallIncompatiblePacksForCurrentVersion()
        DlcStartupStateSync.syncOnStartup()
        // Both flags are set only after the synchronous setup. An exception thrown during setup
        // leaves them false, so the next call tries again.
        startupCheckRunning = true
        startupChecksCompleted = true
        Thread({
            LOGGER.info("[dlc-manager] startup check begin")
            val startAt = System.currentTimeMillis()
            var hasUpdate = false
            var updateResult: DlcUpdateService.UpdateCheckResult? = null
            var hasPackUpdate = false
            var packUpdateResult: DlcPackReleaseUpdateService.CheckResult? = null
            var hasSelfUpdate = false
            var selfUpdateResult: DlcSelfUpdateService.SelfUpdateResult? = null
            var hasRequired = false
            var missing: List<DlcRequiredEntry> = emptyList()
            val updateManagerOn = DlcConfig.isUpdateManagerOn()
            val selfUpdateAutoCheckOn = DlcConfig.isSelfUpdateAutoCheckOn()
            var changelogText = ""
            var changelogVersion: String? = null
            // These stay "1.0.0" unless the saved version file gives non-blank values.
            var currentBaseVersion = "1.0.0"
            var currentDlcVersion = "1.0.0"
            val dlcRoot = DlcPaths.dlcRoot()
            val version = DlcUpdateVersion.load(dlcRoot)
            val base = version.base
            if (!base.isNullOrBlank()) {
                currentBaseVersion = base
            }
            val dlc = version.dlc
            if (!dlc.isNullOrBlank()) {
                currentDlcVersion = dlc
            }
            val repoUrl = DlcConfig.getUpdateGitRepoUrl()
            // The pack release check runs only when a repository URL is configured. A pack update
            // is offered only if one exists, its client packages have not already been downloaded,
            // and its prompt was not skipped.
            if (!repoUrl.isNullOrBlank()) {
                val packAt = System.currentTimeMillis()
                packUpdateResult = DlcPackReleaseUpdateService.checkForUpdates(
                    DlcConfig.getModpackUrl(),
                    repoUrl,
                    currentBaseVersion,
                    currentDlcVersion,
                    DlcPackReleaseUpdateService.Side.CLIENT
                )
                val promptSkipped = packUpdateResult!!.hasUpdate()
                    && DlcPackReleaseUpdateService.isPromptSkippedForUpdate(packUpdateResult!!, DlcPackReleaseUpdateService.Side.CLIENT)
                val alreadyDownloaded = packUpdateResult!!.hasUpdate()
                    && DlcPackReleaseUpdateService.hasDownloadedClientPackages(packUpdateResult!!)
                hasPackUpdate = packUpdateResult!!.hasUpdate() && !alreadyDownloaded && !promptSkipped
                LOGGER.info(
                    "[dlc-manager] pack update check done: hasUpdate={}, alreadyDownloaded={}, promptSkipped={}, took={}ms",
                    hasPackUpdate,
                    alreadyDownloaded,
                    promptSkipped,
                    System.currentTimeMillis() - packAt
                )
            }
            // A changelog is only prepared when the update manager is on, and only for a known
            // current DLC version.
            if (updateManagerOn) {
                val currentVersion = DlcUpdateVersion.load(dlcRoot)
                val currentBase = currentVersion.base
                val currentDlc = currentVersion.dlc
                val currentMarker = composeChangelogMarker(currentBase, currentDlc)
                var shown = currentVersion.changelogShown
                // A marker without '+' is the single-version form. It is turned into base+dlc
                // using the current base and saved. For example, shown "2.1" with base "1.5"
                // becomes "1.5+2.1".
                if (!shown.isNullOrBlank() && !isPairMarker(shown)) {
                    val migratedShown = composeChangelogMarker(currentBase, shown)
                    currentVersion.changelogShown = migratedShown
                    currentVersion.save(dlcRoot)
                    shown = migratedShown
                }
                if (!currentDlc.isNullOrBlank()) {
                    // A blank shown marker produces no changelog. Otherwise, any difference from
                    // the current marker collects the pending steps, and changelogVersion is set
                    // only when their combined text is not blank.
                    if (shown.isNullOrBlank()) {
                        // No changelog when none has been shown yet.
                    } else if (!isSameChangelogMarker(shown, currentMarker, currentDlc)) {
                        val pending = collectPendingChangelogMeta(shown, currentMarker, currentBase, currentDlc)
                        if (pending.isNotEmpty()) {
                            changelogText = buildPendingChangelogText(pending, CrossPlatformRuntime.languageCode())
                            if (changelogText.isNotBlank()) {
                                changelogVersion = currentMarker
                            }
                        }
                    }
                }
            }
            // The update check is skipped when the manager is off or DlcUpdateClient reports that
            // a prompt was already shown. A skipped prompt does not count as an update.
            if (!updateManagerOn) {
                // Update manager disabled.
            } else if (DlcUpdateClient.isPrompted()) {
                // Avoid repeated prompts.
            } else {
                val updateAt = System.currentTimeMillis()
                updateResult = DlcUpdateService.checkForUpdates()
                val promptSkipped = updateResult!!.hasUpdates()
                    && DlcUpdateService.isPromptSkippedForUpdate(updateResult!!)
                hasUpdate = updateResult!!.hasUpdates() && !promptSkipped
                LOGGER.info(
                    "[dlc-manager] update check done: hasUpdate={}, count={}, promptSkipped={}, took={}ms",
                    hasUpdate,
                    updateResult!!.getUpdates()?.size ?: 0,
                    promptSkipped,
                    System.currentTimeMillis() - updateAt
                )
            }
            // The self-update check is skipped when auto-checking is off or a self-update prompt
            // was already shown in this process.
            if (!selfUpdateAutoCheckOn) {
                // Self-update auto check disabled.
            } else if (selfUpdatePrompted) {
                // Avoid repeated prompts within the same process run.
            } else {
                val selfAt = System.currentTimeMillis()
                selfUpdateResult = DlcSelfUpdateService.checkForUpdate()
                val promptSkipped = selfUpdateResult!!.hasUpdate
                    && DlcSelfUpdateService.isPromptSkippedForUpdate(selfUpdateResult!!)
                hasSelfUpdate = selfUpdateResult!!.hasUpdate && !promptSkipped
                LOGGER.info(
                    "[dlc-manager] self update check done: hasUpdate={}, promptSkipped={}, took={}ms",
                    hasSelfUpdate,
                    promptSkipped,
                    System.currentTimeMillis() - selfAt
                )
            }
            // Required downloads are checked only when no general update is pending and no skip
            // marker exists. The list of missing entries is collected only when the first check
            // reports any.
            if (!hasUpdate) {
                if (DlcRequiredManager.hasSkipMarker()) {
                    // Avoid repeated prompts when a skip marker exists.
                } else {
                    val requiredAt = System.currentTimeMillis()
                    hasRequired = DlcRequiredManager.hasMissingDownloadsForPrompt()
                    if (hasRequired) {
                        missing = DlcRequiredManager.collectMissingDownloadsForPrompt()
                    }
                    LOGGER.info(
                        "[dlc-manager] required check done: hasRequired={}, missingCount={}, took={}ms",
                        hasRequired,
                        missing.size,
                        System.currentTimeMillis() - requiredAt
                    )
                }
            }
            // Values are copied into vals so that the callback below sees exactly the state at
            // this point.
            val finalHasUpdate = hasUpdate
            val finalUpdateResult = updateResult
            val finalHasPackUpdate = hasPackUpdate
            val finalPackUpdateResult = packUpdateResult
            val finalHasSelfUpdate = hasSelfUpdate
            val finalSelfUpdateResult = selfUpdateResult
            val finalHasRequired = hasRequired
            val finalMissing = missing
            val finalChangelog = changelogText
            val finalChangelogVersion = changelogVersion
            class_310.method_1551().execute {
                // The results are dropped unless a class_442 is the current screen when the
                // callback runs. The checks are not repeated afterwards, because
                // startupChecksCompleted is already true.
                startupCheckRunning = false
                LOGGER.info("[dlc-manager] startup check finished in {}ms", System.currentTimeMillis() - startAt)
                if (class_310.method_1551().field_1755 !is class_442) {
                    return@execute
                }
                // The chain is built from the inside out, so each wrap runs before the flow it
                // wraps. The display order is: self update, pack update, changelog, update,
                // required downloads, and finally the notice. A wrap is added only when its result
                // exists.
                var flow: Runnable = Runnable { DlcNoticeManager.showFromTitle(screen) }
                if (finalHasRequired && finalMissing.isNotEmpty()) {
                    flow = wrapRequiredPrompt(screen, finalMissing, flow)
                }
                if (finalHasUpdate && finalUpdateResult != null) {
                    flow = wrapUpdatePrompt(screen, finalUpdateResult, flow)
                }
                if (!finalChangelog.isNullOrBlank() && !finalChangelogVersion.isNullOrBlank()) {
                    flow = wrapChangelogPrompt(screen, finalChangelog, finalChangelogVersion, flow)
                }
                if (finalHasPackUpdate && finalPackUpdateResult != null) {
                    flow = wrapPackUpdatePrompt(screen, finalPackUpdateResult, flow)
                }
                if (finalHasSelfUpdate && finalSelfUpdateResult != null && !selfUpdatePrompted) {
                    flow = wrapSelfUpdatePrompt(screen, finalSelfUpdateResult, flow)
                }
                flow.run()
            }
        }, "dlc-startup-check").start()
    }

    /**
     * Sets selfUpdatePrompted before the screen opens. A result with no update skips straight to
     * next.
     */
    private fun wrapSelfUpdatePrompt(
        fallback: class_437?,
        result: DlcSelfUpdateService.SelfUpdateResult?,
        next: Runnable
    ): Runnable {
        return Runnable {
            if (result != null && result.hasUpdate) {
                selfUpdatePrompted = true
                val continuation = createContinuationScreen(fallback, next)
                class_310.method_1551().method_1507(
                    DlcSelfUpdateScreen(continuation, result, true)
                )
                return@Runnable
            }
            next.run()
        }
    }

    /**
     * The same pattern as wrapSelfUpdatePrompt, except that no prompted flag is set, so this
     * prompt can come back on a later start.
     */
    private fun wrapPackUpdatePrompt(
        fallback: class_437?,
        result: DlcPackReleaseUpdateService.CheckResult?,
        next: Runnable
    ): Runnable {
        return Runnable {
            if (result != null && result.hasUpdate()) {
                val continuation = createContinuationScreen(fallback, next)
                class_310.method_1551().method_1507(
                    DlcModpackUpdateScreen(continuation, result, true)
                )
                return@Runnable
            }
            next.run()
        }
    }

    /**
     * The changelog marker is saved only in the callback passed to the changelog screen, which
     * then switches to the continuation. If that callback never runs, the same changelog is
     * prepared again on the next start.
     */
    private fun wrapChangelogPrompt(
        fallback: class_437?,
        changelog: String?,
        changelogVersion: String?,
        next: Runnable
    ): Runnable {
        return Runnable {
            if (changelog.isNullOrBlank() || changelogVersion.isNullOrBlank()) {
                next.run()
                return@Runnable
            }
            val continuation = createContinuationScreen(fallback, next)
            class_310.method_1551().method_1507(
                DlcUpdateChangelogScreen(continuation, changelog, Runnable {
                    val root = DlcPaths.dlcRoot()
                    val version = DlcUpdateVersion.load(root)
                    version.changelogShown = changelogVersion
                    version.save(root)
                    class_310.method_1551().method_1507(continuation)
                })
            )
        }
    }

    /**
     * Calls DlcUpdateClient.markPrompted before the screen opens; this is the flag the startup
     * worker reads to skip later checks.
     */
    private fun wrapUpdatePrompt(
        fallback: class_437?,
        result: DlcUpdateService.UpdateCheckResult?,
        next: Runnable
    ): Runnable {
        return Runnable {
            if (result != null && result.hasUpdates()) {
                DlcUpdateClient.markPrompted()
                val continuation = createContinuationScreen(fallback, next)
                class_310.method_1551().method_1507(
                    DlcUpdatePromptScreen(continuation, result, true)
                )
                return@Runnable
            }
            next.run()
        }
    }

    /**
     * An empty or null list goes straight to next. Otherwise DlcRequiredManager is marked as
     * prompted before the download screen opens.
     */
    private fun wrapRequiredPrompt(
        fallback: class_437?,
        missing: List<DlcRequiredEntry>?,
        next: Runnable
    ): Runnable {
        return Runnable {
            if (missing.isNullOrEmpty()) {
                next.run()
                return@Runnable
            }
            DlcRequiredManager.markPrompted()
            val continuation = createContinuationScreen(fallback, next)
            class_310.method_1551().method_1507(
                DlcRequiredDownloadScreen(continuation, missing)
            )
        }
    }

    private fun createContinuationScreen(fallback: class_437?, next: Runnable): class_437 {
        // Each prompt screen receives this object as its parent, instead of the original fallback
        // screen. The fallback and next are handed to it, along with an empty text.
        return DlcClientRuntimeCreateContinuationScreenClosure(next, fallback, class_2561.method_43473())
    }

    private fun collectPendingChangelogMeta(
        shownMarker: String?,
        currentMarker: String?,
        currentBaseVersion: String?,
        currentDlcVersion: String?
    ): MutableList<DlcUpdateMeta> {
        // Returns the metadata steps, oldest first, leading from the shown marker to the current
        // pair. The result is all or nothing: when the chain is blank, broken or cyclic, the list
        // is empty.
        if (shownMarker.isNullOrBlank() || currentMarker.isNullOrBlank() || currentBaseVersion.isNullOrBlank() || currentDlcVersion.isNullOrBlank()) {
            return mutableListOf()
        }
        val shown = shownMarker.trim()
        val currentBase = safeVersion(currentBaseVersion)
        val currentDlc = safeVersion(currentDlcVersion)
        val shownBase = extractBaseFromMarker(shown)
        val shownDlc = extractDlcFromMarker(shown)
        // A single-version shown marker that already equals the current DLC version means there is
        // nothing left to show.
        if (!isPairMarker(shown) && shownDlc == currentDlc) {
            return mutableListOf()
        }
        // When the shown pair already equals the current pair, only the latest meta is used, and
        // only if its from and to markers match shown and current exactly.
        if (isPairMarker(shown) && shownBase == currentBase && shownDlc == currentDlc) {
            val latest = DlcUpdateService.loadMetaForVersion(currentBase, currentDlc) ?: return mutableListOf()
            val fromMarker = composeChangelogMarker(latest.baseOld, latest.dlcOld)
            val toMarker = composeChangelogMarker(resolveMetaTargetBase(latest), resolveMetaTargetDlc(latest))
            return if (fromMarker == shown && toMarker == currentMarker.trim()) {
                mutableListOf(latest)
            } else {
                mutableListOf()
            }
        }
        val reverse = mutableListOf<DlcUpdateMeta>()
        val visited = HashSet<String>()
        var cursorBase = currentBase
        var cursorDlc = currentDlc
        val pairShown = isPairMarker(shown)
        var oldBase = ""
        var oldDlc = ""
        // Walk update chain and stop exactly at shown marker.
        while (cursorDlc.isNotBlank() && if (pairShown) cursorBase != shownBase || cursorDlc != shownDlc else cursorDlc != shownDlc) {
            val loopGuard = composeChangelogMarker(cursorBase, cursorDlc)
            // A pair seen twice means the metadata forms a loop, so the walk stops there.
            if (!visited.add(loopGuard)) {
                break
            }
            val meta = DlcUpdateService.loadMetaForVersion(cursorBase, cursorDlc) ?: break
            oldBase = resolveMetaSourceBase(meta)
            oldDlc = resolveMetaSourceDlc(meta)
            val newBase = resolveMetaTargetBase(meta)
            val newDlc = resolveMetaTargetDlc(meta)
            if (oldBase.isBlank() || oldDlc.isBlank() || newBase.isBlank() || newDlc.isBlank()) {
                break
            }
            // A meta whose target does not equal the cursor does not describe the step that
            // produced this version, so the chain is treated as broken.
            if (cursorBase != newBase || cursorDlc != newDlc) {
                break
            }
            reverse.add(meta)
            cursorBase = oldBase
            cursorDlc = oldDlc
        }
        if (reverse.isEmpty()) {
            return mutableListOf()
        }
        // If the walk stopped before reaching the shown marker, the partial chain is thrown away,
        // so gaps are never shown as if they were complete.
        if (if (pairShown) shownBase != cursorBase || shownDlc != cursorDlc else shownDlc != cursorDlc) {
            return mutableListOf()
        }
        reverse.reverse()
        return reverse
    }

    private fun buildPendingChangelogText(metas: List<DlcUpdateMeta>, lang: String?): String {
        // Each step with a non-blank changelog adds a header such as "1.0+1.0 -> 1.0+1.1", then
        // its trimmed text. Blocks are separated by a blank line, and " -> to" is omitted when
        // from and to are equal.
        if (metas.isEmpty()) {
            return ""
        }
        val builder = StringBuilder()
        for (meta in metas) {
            val log = meta.resolveChangelog(lang)
            if (log.isBlank()) {
                continue
            }
            if (builder.isNotEmpty()) {
                builder.append("\n\n")
            }
            val fromMarker = composeChangelogMarker(meta.baseOld, meta.dlcOld)
            val toMarker = composeChangelogMarker(resolveMetaTargetBase(meta), resolveMetaTargetDlc(meta))
            builder.append(fromMarker)
            if (fromMarker != toMarker) {
                builder.append(" -> ").append(toMarker)
            }
            builder.append("\n").append(log.trim())
        }
        return builder.toString()
    }

    private fun isSameChangelogMarker(shown: String?, currentMarker: String?, currentDlc: String?): Boolean {
        // A pair marker must equal the whole trimmed current marker. A single-version marker is
        // compared only with the current DLC version, with both normalised through safeVersion.
        if (shown.isNullOrBlank()) {
            return false
        }
        val normalizedShown = shown.trim()
        if (isPairMarker(normalizedShown)) {
            return normalizedShown == (currentMarker ?: "").trim()
        }
        return safeVersion(normalizedShown) == safeVersion(currentDlc)
    }

    private fun isPairMarker(marker: String?): Boolean {
        // The '+' must come after at least one character, so "+1.2" does not count as a pair
        // marker.
        return marker != null && marker.indexOf('+') > 0
    }

    private fun extractDlcFromMarker(marker: String?): String {
        // Takes the text after the last '+'. With no '+', or a trailing '+', the whole marker is
        // used. Blank input gives "1.0.0". For example, "1.0+2.0" gives "2.0".
        if (marker.isNullOrBlank()) {
            return safeVersion(null)
        }
        val plus = marker.lastIndexOf('+')
        return if (plus >= 0 && plus + 1 < marker.length) {
            safeVersion(marker.substring(plus + 1))
        } else {
            safeVersion(marker)
        }
    }

    private fun extractBaseFromMarker(marker: String?): String {
        // Takes the text before the first '+'. A marker with no base part gives "1.0.0".
        if (marker.isNullOrBlank()) {
            return safeVersion(null)
        }
        val plus = marker.indexOf('+')
        return if (plus > 0) {
            safeVersion(marker.substring(0, plus))
        } else {
            safeVersion(null)
        }
    }

    private fun composeChangelogMarker(base: String?, dlc: String?): String {
        // Both parts are normalised, so for example a null base and a DLC of " 2.0 " give
        // "1.0.0+2.0".
        return safeVersion(base) + "+" + safeVersion(dlc)
    }

    private fun resolveMetaSourceDlc(meta: DlcUpdateMeta?): String {
        return safeVersion(meta?.dlcOld)
    }

    private fun resolveMetaTargetDlc(meta: DlcUpdateMeta?): String {
        // A meta with no new DLC version is treated as leaving the DLC unchanged, so the target
        // falls back to the source. resolveMetaTargetBase below does the same for the base.
        if (meta == null) {
            return safeVersion(null)
        }
        if (meta.dlcNew.isNullOrBlank()) {
            return resolveMetaSourceDlc(meta)
        }
        return safeVersion(meta.dlcNew)
    }

    private fun resolveMetaSourceBase(meta: DlcUpdateMeta?): String {
        return safeVersion(meta?.baseOld)
    }

    private fun resolveMetaTargetBase(meta: DlcUpdateMeta?): String {
        if (meta == null) {
            return safeVersion(null)
        }
        if (meta.baseNew.isNullOrBlank()) {
            return resolveMetaSourceBase(meta)
        }
        return safeVersion(meta.baseNew)
    }

    private fun safeVersion(value: String?): String {
        // Trims the value and maps null or blank to "1.0.0". Every marker comparison in this
        // object relies on this normalisation.
        return if (value.isNullOrBlank()) "1.0.0" else value.trim()
    }

    @JvmStatic
    fun syncEnabledResourcePacks() {
        val minecraft = class_310.method_1551()
        val repo = minecraft.method_1520()
        // The repository is refreshed with method_14445, then the current selection is copied
        // twice. New ids are added to the LinkedHashSet after the existing ones, and the second
        // copy is used to detect changes.
        try {
            repo.method_14445()
            val selected = LinkedHashSet(repo.method_29210())
            val originalSelected = LinkedHashSet(selected)
            var modified = false
            val scanner = DlcScanner()
            val grouped = scanner.scan()
            val items = grouped.getOrDefault(DlcType.RESOURCE_PACK, emptyList()) ?: emptyList()
            // Only enabled, non-null resource pack items with a source path take part. A pack the
            // repository does not know yet is copied into the method_1479() folder, the repository
            // is refreshed, and the lookup is tried again.
            for (item in items) {
                if (item == null) {
                    continue
                }
                if (!item.enabled) {
                    continue
                }
                val sourcePath = item.sourcePath ?: continue
                val fileName = sourcePath.fileName.toString()
                var packId = resolvePackId(repo, fileName)
                if (packId == null) {
                    val target = minecraft.method_1479().resolve(fileName)
                    copyRecursive(sourcePath, target)
                    repo.method_14445()
                    modified = true
                    packId = resolvePackId(repo, fileName)
                }
                if (packId == null) {
                    continue
                }
                // An id is added only when no selected id already refers to this file. This keeps
                // a pack from being selected twice under different id forms.
                if (!isPackSelected(repo, selected, fileName)) {
                    if (selected.add(packId)) {
                        modified = true
                    }
                }
            }
            // The new selection is written to the repository and to the field_1887 options list.
            // The options are then saved and method_1521 is called. Any Throwable ends the method
            // without rethrowing, and files already copied stay where they are.
            if (modified || selected != originalSelected) {
                repo.method_14447(selected)
                minecraft.field_1690.field_1887 = ArrayList(selected)
                minecraft.field_1690.method_1640()
                minecraft.method_1521()
            }
        } catch (e: Throwable) {
        }
    }

    private fun createEntryFromServer(data: class_642): DlcServerEntry? {
        // The name comes from field_3752. The port always comes from DlcConfig.getServerPort,
        // whatever port the address contains.
        val entry = DlcServerEntry()
        entry.name = data.field_3752
        val ip = data.field_3761 ?: ""
        var host = ip
        val port = DlcConfig.getServerPort()
        // The host is taken from between the brackets for "[host]:port". For "myhost:1234" it is
        // the part before the single colon. An address with more than one unbracketed colon is
        // kept whole.
        if (ip.startsWith("[") && ip.contains("]")) {
            val end = ip.indexOf(']')
            if (end > 1) {
                host = ip.substring(1, end)
            }
        } else {
            val index = ip.lastIndexOf(':')
            if (index > 0 && index < ip.length - 1 && ip.indexOf(':') == index) {
                host = ip.substring(0, index)
            }
        }
        entry.host = host
        entry.port = port
        entry.useTcp = true
        return entry
    }

    private fun fetchServerInfo(entry: DlcServerEntry): DlcServerInfo? {
        return try {
            // Any Exception becomes null, which openServerManagerFromIngame treats as a failure
            // and answers with the password screen.
            DlcServerConnection.fetchServerInfo(entry, 5000, currentPlayerName(), currentPlayerUuid())
        } catch (e: Exception) {
            null
        }
    }

    private fun currentPlayerName(): String {
        val minecraft = class_310.method_1551()
        // Uses the name of the in-game player's profile, or the platform name when there is no
        // player or the name is blank. currentPlayerUuid below follows the same rule for the id.
        val profile = minecraft.field_1724?.method_7334()
        val name = profile?.name
        if (!name.isNullOrBlank()) {
            return name
        }
        return CrossPlatformRuntime.playerName()
    }

    private fun currentPlayerUuid(): String {
        val minecraft = class_310.method_1551()
        val profile = minecraft.field_1724?.method_7334()
        val id = profile?.id
        if (id != null) {
            return id.toString()
        }
        return CrossPlatformRuntime.playerUuid()
    }

    private fun findEntryByKey(key: String?): DlcServerEntry? {
        if (key == null) {
            return null
        }
        // Returns the first entry in the loaded list with an equal key, so the list must be loaded
        // before this is called.
        for (entry in DlcServerList.getEntries()) {
            if (key == entry.getKey()) {
                return entry
            }
        }
        return null
    }

    private fun saveEntryToList(entry: DlcServerEntry) {
        // The list is reloaded and then changed. Only the first entry with the same key gets the
        // new password, and its name too when the new name is not blank. With no match, the entry
        // is appended. The key is then recorded as last selected and the list is saved.
        DlcServerList.load()
        val list = ArrayList(DlcServerList.getEntries())
        var found = false
        for (existing in list) {
            if (entry.getKey() != existing.getKey()) {
                continue
            }
            existing.password = entry.password
            if (!entry.name.isNullOrBlank()) {
                existing.name = entry.name
            }
            found = true
            break
        }
        if (!found) {
            list.add(entry)
        }
        DlcServerList.setEntries(list)
        DlcServerList.setLastSelectedKey(entry.getKey())
        DlcServerList.save()
    }

    private fun resolvePackId(repo: class_3283, fileName: String): String? {
        // Tries "file/<name>" first, then the bare name, then the first id that ends with the
        // name. For example, "Foo.zip" usually resolves to "file/Foo.zip".
        val fileId = "file/$fileName"
        if (repo.method_29207(fileId)) {
            return fileId
        }
        if (repo.method_29207(fileName)) {
            return fileName
        }
        for (id in repo.method_29206()) {
            if (id.endsWith("/$fileName") || id.endsWith(fileName)) {
                return id
            }
        }
        return null
    }

    private fun isPackSelected(repo: class_3283, selected: Set<String>, fileName: String): Boolean {
        val fileId = "file/$fileName"
        // Counts only selected ids that the repository still knows, using the same id forms as
        // resolvePackId.
        return selected.any { id ->
            repo.method_29207(id) && (id == fileId || id == fileName || id.endsWith("/$fileName") || id.endsWith(fileName))
        }
    }

    private fun ensurePackArchiveRoot(dlcRoot: Path?) {
        // Creates the "pack" folder under the DLC root. A null root or an IOException is ignored.
        if (dlcRoot == null) {
            return
        }
        try {
            Files.createDirectories(dlcRoot.resolve("pack"))
        } catch (_: IOException) {
        }
    }

    private fun copyRecursive(source: Path, target: Path) {
        // Directories are copied by the file-tree visitor. A single file gets its parent folders
        // created and overwrites any existing target.
        if (Files.isDirectory(source)) {
            Files.walkFileTree(source, DlcClientRuntimeCopyRecursiveClosure(source, target))
        } else {
            Files.createDirectories(target.parent)
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun uninstallIncompatiblePacksForCurrentVersion() {
        // Exceptions are logged and not rethrown, so the rest of runStartupChecksAsync still runs.
        try {
            val reports = DlcPackUpdateCoordinator(
                DlcPaths.gameDir(),
                DlcPaths.dlcRoot()
            ).uninstallIncompatibleForCurrentVersion()
            if (reports.isNotEmpty()) {
                LOGGER.info("[dlc-manager] auto uninstalled incompatible DLC packs: count={}", reports.size)
            }
        } catch (ex: Exception) {
            LOGGER.warn("[dlc-manager] failed to auto uninstall incompatible DLC packs", ex)
        }
    }
}
