/*
 * Function object that returns a zip entry's name unchanged.
 */
package com.selladex.dlc_manager.core

import java.util.zip.ZipEntry

internal object DlcScannerHasZipPrefixClosure : (ZipEntry) -> String {
    override fun invoke(entry: ZipEntry): String {
        return entry.name
    }
}
