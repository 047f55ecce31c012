/*
 * Checks DlcUpdateService.compareVersions and DlcPackMetadata.versionMatches against fixed cases.
 * It then writes three update zips into an offline client's DLC/update folder, starts the client
 * and checks which archives checkForUpdates returns and in what order.
 */
package com.selladex.dlc_manager.client.update

import com.selladex.dlc_manager.TestGame
import com.selladex.dlc_manager.client.pack.DlcPackMetadata
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.math.sign

/** Version comparison (update chain, pack rules) and the chain checkForUpdates builds from <dlcRoot>/update. */
class VersionAndUpdateChainTest {
    @Test
    fun versionComparisonAndUpdateChain(@TempDir dir: Path) {
        // compareVersions may return any magnitude, and sign folds it to -1, 0 or 1 so the asserts
        // can compare exact values.
        fun cmp(a: String?, b: String?) = DlcUpdateService.compareVersions(a, b).sign
        assertEquals(1, cmp("1.10.0", "1.9.0"))     // numeric parts, not text
        assertEquals(0, cmp("1.0", "1.0.0"))         // missing parts count as 0
        assertEquals(-1, cmp("1.0.0", "1.0.1"))
        assertEquals(1, cmp("1.0.0+2", "1.0.0_1"))   // '+', '_', '-' split like '.'
        assertEquals(0, cmp("1.0.A", "1.0.a"))       // case-insensitive text parts
        assertEquals(0, cmp(null, "1.0.0"))          // blank means the default 1.0.0

        fun matches(rule: String, current: String) = DlcPackMetadata.versionMatches(rule, current)
        assertTrue(matches("1.0.x", "1.0.7"))
        assertFalse(matches("1.0.x", "1.1.0"))
        assertTrue(matches("1.0.0~1.2.0", "1.2.0"))
        // The upper bound compares numerically, so 1.10.0 lies above 1.2.0 and falls outside the
        // range.
        assertFalse(matches("1.0.0~1.2.0", "1.10.0"))
        assertFalse(matches("1.0.0~1.2.0", "0.9"))
        // With no lower bound, any version up to 1.2.0 matches, 0.9 included.
        assertTrue(matches("~1.2.0", "0.9"))
        assertFalse(matches("1.0.0", "1.0.1"))
        assertTrue(matches("", "anything"))

        // 1.0.0 -> 1.1.0 -> 1.2.0 in chain order; the package starting from 2.0.0 is skipped.
        TestGame.offlineConfig(dir)
        fun pkg(name: String, from: String, to: String) = TestGame.write(
            dir.resolve("DLC/update/$name.zip"),
            TestGame.zip(mapOf("update.json" to """{"version": {"base": "1.0.0", "dlc_old": "$from", "dlc_new": "$to"}}"""))
        )
        pkg("a", "1.1.0", "1.2.0")
        pkg("b", "2.0.0", "2.1.0")
        pkg("c", "1.0.0", "1.1.0")
        TestGame.startClient(dir)

        val result = DlcUpdateService.checkForUpdates()
        // The expected order c.zip then a.zip differs from the name order a, b, c. c starts at the
        // base 1.0.0 and ends at 1.1.0, where a starts, while b's 2.0.0 links to neither.
        assertEquals(listOf("c.zip", "a.zip"), result.getUpdates().map { it.archivePath.fileName.toString() })
    }
}
