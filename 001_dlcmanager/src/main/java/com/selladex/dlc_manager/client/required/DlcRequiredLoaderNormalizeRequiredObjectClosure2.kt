/*
 * Adapts a receiver to a two-string function; the JsonObject cast happens on each invoke, so a
 * wrong receiver fails there.
 */
package com.selladex.dlc_manager.client.required

import com.google.gson.JsonObject

// Bound reference to JsonObject::addProperty.
internal class DlcRequiredLoaderNormalizeRequiredObjectClosure2(private val receiver: Any?) : (String?, String?) -> Unit {

    override fun invoke(p0: String?, p1: String?) {
        (receiver as JsonObject).addProperty(p0, p1)
    }
}
