/*
 * Pairs an optional identifier with an optional resolved required entry.
 */
package com.selladex.dlc_manager.client.required

class DlcRequiredDependency (
    val identifier: String?,
    val entry: DlcRequiredEntry?
)
