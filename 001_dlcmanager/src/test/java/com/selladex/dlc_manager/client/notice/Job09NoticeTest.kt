/*
 * Opens the manager with a notice set to show per manager launch, checks the drawn title and
 * contents while the disabled subhead stays hidden, then ticks Don't show again and checks that
 * neverShow = true is written back to notice.dc. A later open of the manager then skips the
 * notice, while the Notice button still opens it with the subhead still off.
 */
package com.selladex.dlc_manager.client.notice

import com.selladex.dlc_manager.TestGame
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Job 9: opening the manager shows the configured notice; "Don't show again" stops it, the Notice button still shows it;
 *  a switched-off subhead stays off after the notice saves. */
class Job09NoticeTest {
    @Test
    fun noticeShowsAndNeverShowIsHonoured(@TempDir dir: Path) {
        TestGame.offlineConfig(dir)
        val notice = TestGame.write(
            dir.resolve("DLC/info/notice.dc"),
            """
            isNoticeEnabled = true
            neverShow = false
            ShowFrequency = "perlaunchmanager"
            [Title]
            en_us = "Server news"
            [Subhead]
            enabled = false
            en_us = "Week 12"
            [Contents]
            en_us = "Join us on **Saturday**."
            """.trimIndent()
        )
        TestGame.startClient(dir)

        val shown = TestGame.run("click DLC Manager", "screen")
        assertTrue(shown.contains("DlcNoticeScreen"), shown)
        // The asterisks around Saturday are not drawn, so the contents line is matched as plain
        // text.
        listOf("Server news", "Join us on Saturday.").forEach { assertTrue(shown.contains("| $it"), it) }
        assertFalse(shown.contains("| Week 12"), shown)

        TestGame.run("click Don't show again", "click Got It")
        assertTrue(Files.readString(notice).contains("neverShow = true"))
        val again = TestGame.run("click Back", "click DLC Manager")
        // again holds only the output of the reopen, so the absence of DlcNoticeScreen there shows
        // that neverShow overrides the per-launch showing.
        assertTrue(again.contains("DlcMaLiLibScreen") && !again.contains("DlcNoticeScreen"), again)

        val forced = TestGame.run("click Notice", "screen")
        assertTrue(forced.contains("DlcNoticeScreen") && forced.contains("| Server news") && !forced.contains("| Week 12"), forced)
    }
}
