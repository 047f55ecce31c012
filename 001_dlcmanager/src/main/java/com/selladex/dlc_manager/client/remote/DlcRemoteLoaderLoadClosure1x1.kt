/*
 * Exposes Files.isRegularFile as one shared (Path) -> Boolean instance, usable as a filter
 * predicate.
 */
package com.selladex.dlc_manager.client.remote

import java.nio.file.Files
import java.nio.file.Path

// Function reference to Files.isRegularFile
internal object DlcRemoteLoaderLoadClosure1x1 : (Path) -> Boolean {
    override fun invoke(p1: Path): Boolean {
        return Files.isRegularFile(p1)
    }
}
