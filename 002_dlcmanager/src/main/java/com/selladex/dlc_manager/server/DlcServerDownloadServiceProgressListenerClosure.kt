/*
 * Adapter that lets a DlcServerDownloadService.ProgressListener act as a
 * DlcDownloadService.StatusProgressListener, passing byte counts and status keys straight through
 * unchanged.
 */
package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.client.download.DlcDownloadService

/**
 * The constructor is internal, so only code in the same module can create an instance.
 */
class DlcServerDownloadServiceProgressListenerClosure internal constructor(
  private val listener: DlcServerDownloadService.ProgressListener,
) : DlcDownloadService.StatusProgressListener {
  override fun onProgress(downloadedBytes: Long, totalBytes: Long) {
    listener.onProgress(downloadedBytes, totalBytes)
  }

  override fun onStatusKey(statusKey: String) {
    listener.onStatusKey(statusKey)
  }
}
