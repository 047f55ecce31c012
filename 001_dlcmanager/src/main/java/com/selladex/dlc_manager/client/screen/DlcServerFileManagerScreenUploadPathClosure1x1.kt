/*
 * Path predicate that returns true only for regular files, as Files.isRegularFile decides.
 */
package com.selladex.dlc_manager.client.screen

import java.nio.file.Files
import java.nio.file.Path

internal object DlcServerFileManagerScreenUploadPathClosure1x1 : (Path) -> Boolean {
    override fun invoke(path: Path): Boolean = Files.isRegularFile(path)
}
