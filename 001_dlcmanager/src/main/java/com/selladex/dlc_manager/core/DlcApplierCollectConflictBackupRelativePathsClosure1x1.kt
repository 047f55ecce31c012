package com.selladex.dlc_manager.core

import java.nio.file.Files
import java.nio.file.Path

// The file filter of DlcApplier.collectConflictBackupRelativePaths (Files::isRegularFile).
internal fun DlcApplierCollectConflictBackupRelativePathsClosure1x1(path: Path): Boolean = Files.isRegularFile(path)
