/*
 * Static helpers that read a class_2487 root from a Path and write one back, both declaring
 * IOException so Java callers must handle it.
 */
package com.selladex.dlc_manager.world

import java.io.IOException
import java.nio.file.Path

import net.minecraft.class_2487
import net.minecraft.class_2505
import net.minecraft.class_2507

object DlcNbtCompat {
  @JvmStatic
  @Throws(IOException::class)
  fun readCompressed(path: Path): class_2487 {
    return class_2507.method_30613(path, class_2505(Long.MAX_VALUE, 512))
  }

  @JvmStatic
  @Throws(IOException::class)
  fun writeCompressed(root: class_2487, path: Path) {
    class_2507.method_30614(root, path)
  }
}
