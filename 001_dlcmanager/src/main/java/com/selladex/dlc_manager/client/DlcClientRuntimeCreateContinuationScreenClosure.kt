/*
 * Runs next once, the first time method_25426 is called, and then passes fallback to method_1507
 * if field_1755 still refers to this instance.
 */
package com.selladex.dlc_manager.client

class DlcClientRuntimeCreateContinuationScreenClosure(
    private val next: Runnable,
    private val fallback: net.minecraft.class_437?,
    title: net.minecraft.class_5250
) : net.minecraft.class_437(title) {
    private var started = false

    override fun method_25426() {
        // Stops next from running again if method_25426 is called more than once.
        if (started) return
        started = true
        val mc = net.minecraft.class_310.method_1551()
        next.run()
        if (mc.field_1755 === this) {
            mc.method_1507(fallback)
        }
    }

    override fun method_25422(): Boolean = false
}
