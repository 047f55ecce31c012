/*
 * Reusable predicate that keeps paths pointing at regular files and rejects everything else.
 */
package com.selladex.dlc_manager.core

import java.nio.file.Files
import java.nio.file.Path

internal object DlcConfigMigrateTreeConfigsToDcClosure1x1 : (Path) -> Boolean {
    override fun invoke(path: Path): Boolean = Files.isRegularFile(path)
}
