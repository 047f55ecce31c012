/*
 * Mutable progress snapshot for applying a pack, with state flags, completed and total counts, a
 * progress value, and message, detail and error texts.
 */
package com.selladex.dlc_manager.client.server

class DlcServerPackApplyStatus {
    @JvmField
    var running: Boolean = false
    @JvmField
    var finished: Boolean = false
    @JvmField
    var success: Boolean = false
    @JvmField
    var canceled: Boolean = false
    @JvmField
    var paused: Boolean = false
    @JvmField
    var totalCount: Int = 0
    @JvmField
    var completedCount: Int = 0
    /**
     * Starts at -1 until a progress value is assigned.
     */
    @JvmField
    var progress: Float = -1f
    @JvmField
    var message: String? = null
    @JvmField
    var detail: String? = null
    @JvmField
    var error: String? = null
}
