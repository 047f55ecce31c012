/*
 * Writes a redirect-only `.dc` entry with a link, a display name and a notice, then walks the
 * two-step open. The first Open shows a confirm screen with the link and notice and must open
 * nothing; the second Open prints the opening line and returns to the manager.
 */
package com.selladex.dlc_manager

import com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen
import com.selladex.dlc_manager.client.screen.DlcRedirectConfirmScreen
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** Job 6: a `remote/redirect` row in the manager asks first, then opens its link in the browser (the stand-in prints it). */
class Job06RedirectLinkTest {
    @Test
    fun redirectRowOpensLinkAfterConfirm(@TempDir dir: Path) {
        val link = "https://example.org/get-the-pack"
        TestGame.offlineConfig(dir)
        TestGame.write(dir.resolve("DLC/remote/redirect/shop.dc"),
            "RedirectUrl = \"$link\"\n[DisplayName]\nen_us = \"Get the Pack\"\n[notice]\nen_us = \"Sold on the shop page\"\n")
        TestGame.startClient(dir)

        val manager = TestGame.run("click DLC Manager", "screen")
        assertTrue(manager.contains("row \"Get the Pack\""), manager)
        // Both buttons are labelled Open: the first belongs to the manager row, the second to the
        // confirm screen.
        val confirm = TestGame.run("click Open", "screen")
        assertTrue(TestGame.screen is DlcRedirectConfirmScreen)
        assertTrue(confirm.contains(link) && confirm.contains("Sold on the shop page"), confirm)
        // The absence of "Opening " shows that nothing is opened before confirmation.
        assertTrue(!confirm.contains("Opening "), confirm)

        val opened = TestGame.run("click Open")
        assertTrue(opened.contains("Opening $link"), opened)
        assertTrue(TestGame.screen is DlcMaLiLibScreen)
    }
}
