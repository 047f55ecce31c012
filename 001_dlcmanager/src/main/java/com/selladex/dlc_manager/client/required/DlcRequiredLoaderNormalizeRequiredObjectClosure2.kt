package com.selladex.dlc_manager.client.required

import com.google.gson.JsonObject
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to JsonObject::addProperty.
internal class DlcRequiredLoaderNormalizeRequiredObjectClosure2(receiver: Any?) : (String?, String?) -> Unit, FunctionReferenceImpl(
/* arity = */ 2,
/* receiver = */ receiver,
/* owner = */ JsonObject::class.java,
/* name = */ "addProperty",
/* signature = */ "addProperty(Ljava/lang/String;Ljava/lang/String;)V",
/* flags = */ 0
) {

    override fun invoke(p0: String?, p1: String?) {
        (receiver as JsonObject).addProperty(p0, p1)
    }
}
