/*
 * Reports download progress for one file of a pack. Each instance owns one slot of a shared
 * AtomicReferenceArray and writes that file's fraction into it. It then sends the combined value
 * from DlcPackCFResolver.aggregateProgress to the optional listener. Status keys produce a message
 * only while the combined progress is still zero, so a late status never resets a bar that has
 * already moved.
 */
package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.client.download.DlcDownloadService
import java.util.concurrent.atomic.AtomicReferenceArray

class DlcPackCFResolverManifestProgressListenerClosure internal constructor(
    private val perFileProgress: AtomicReferenceArray<Float>,
    private val index: Int,
    private val progressListener: DlcPackInstaller.ProgressListener?,
    private val fileName: String,
    private val total: Int
) : DlcDownloadService.StatusProgressListener {
    override fun onProgress(downloadedBytes: Long, totalBytes: Long) {
        // An unknown or zero total reports 0; for example, 512 of 2048 bytes gives 0.25.
        val fileProgress: Float = if (totalBytes > 0L) downloadedBytes.toFloat() / totalBytes.toFloat() else 0.0f

        // Clamping keeps an overshooting byte count from pushing the slot above 1.
        perFileProgress[index] = fileProgress.coerceIn(0.0f, 1.0f)
        progressListener?.onProgress(
            "Downloading $fileName",
            DlcPackCFResolver.aggregateProgress(perFileProgress, total)
        )
    }

    override fun onStatusKey(statusKey: String) {
        if ("selecting_source" == statusKey && DlcPackCFResolver.aggregateProgress(
                perFileProgress,
                total
            ) <= 0f
        ) {
            // Here -1 is passed in place of a fraction, together with a translation key rather
            // than a file message.
            progressListener?.onProgress("dlc_manager.pack.selecting_source", -1.0f)
        } else if ("downloading" == statusKey && DlcPackCFResolver.aggregateProgress(perFileProgress, total) <= 0f) {
            progressListener?.onProgress("Downloading $fileName", 0.0f)
        }
    }
}
