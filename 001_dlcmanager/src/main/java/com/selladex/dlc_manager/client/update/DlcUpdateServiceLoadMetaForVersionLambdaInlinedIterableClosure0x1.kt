/*
 * Exposes a stream of paths as an Iterable, and the stream allows only one iterator() call.
 */
package com.selladex.dlc_manager.client.update

import java.nio.file.Path
import java.util.stream.Stream

class DlcUpdateServiceLoadMetaForVersionLambdaInlinedIterableClosure0x1(private val stream: Stream<Path>) : Iterable<Path> {
    override fun iterator(): Iterator<Path> {
        return stream.iterator()
    }
}
