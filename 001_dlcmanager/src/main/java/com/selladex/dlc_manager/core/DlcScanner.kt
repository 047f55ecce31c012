/*
 * Builds the list of installable DLC items, grouped by DlcType, by walking every configured DLC
 * root and, when the tacz mod is loaded, the direct children of each TACZ root. Each root is
 * walked by DlcScannerScanRootClosure, which gets this scanner plus the per-root folders, tooltip
 * metadata, per-root remote metadata and the groupedOwners map. addItem merges a found file with
 * its metadata: remote entries win over tooltip entries, matched by file name. Whether an item is
 * enabled comes either from the saved DlcStateConfig record or, when detectInstalledState is true,
 * from probing the install targets on disk. Results share one EnumMap that scan fills with an
 * empty list for every type first.
 */
package com.selladex.dlc_manager.core

import com.selladex.dlc_manager.client.remote.DlcRemoteLoader
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import net.minecraft.class_310
import net.minecraft.class_3283
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.EnumMap
import java.util.Locale
import java.util.zip.ZipFile

class DlcScanner {
  @JvmOverloads
  fun scan(detectInstalledState: Boolean = false): Map<DlcType, MutableList<DlcItem>> {
    val grouped = EnumMap<DlcType, MutableList<DlcItem>>(DlcType::class.java)
    DlcType.values().forEach { grouped[it] = ArrayList() }
    val roots = DlcConfig.getDlcRoots()
    val taczRoots = DlcConfig.getTaczDlcRoots()
    val loader = DlcTooltipLoader()
    // Tooltips and the info directory are taken only from the first configured root, so files in
    // every other root are matched against that same tooltip map by file name.
    val mainRoot = if (DlcConfig.getDlcRoots().isEmpty()) null else DlcConfig.getDlcRoots()[0]
    val infoDir = if (mainRoot == null) null else mainRoot.resolve("info")
    val tooltips: Map<String, DlcTooltipLoader.TooltipData> =
      if (mainRoot == null) emptyMap() else loader.loadTooltips(mainRoot)
    
    // Duplicate roots are skipped by Path equality on the paths as configured, and roots that do
    // not exist are skipped silently.
    val seenRoots = mutableSetOf<Path>()
    roots.forEach { root ->
      if (Files.exists(root) && !seenRoots.contains(root)) {
        seenRoots.add(root)
        scanRoot(grouped, root, taczRoots, tooltips, loader, infoDir, detectInstalledState)
      }
    }
    if (CrossPlatformRuntime.isModLoaded("tacz")) {
      scanTaczRoots(grouped, loader, detectInstalledState)
    }
    return grouped
  }

  private fun scanRoot(
    grouped: MutableMap<DlcType, MutableList<DlcItem>>,
    root: Path,
    taczRoots: List<Path>,
    tooltips: Map<String, DlcTooltipLoader.TooltipData>,
    loader: DlcTooltipLoader,
    infoDir: Path?,
    detectInstalledState: Boolean
  ) {
    // These folders are resolved under the root being walked, unlike infoDir, which always points
    // into the first root.
    val localInfoDir = root.resolve("info")
    val localRequiredDir = root.resolve("required")
    val localRemoteDir = root.resolve("remote")
    val localPresetDir = root.resolve("preset")
    val localUpdateDir = root.resolve("update")
    val localTmpDir = DlcTmpPaths.root(root)
    val localLegacyTmpDir = DlcTmpPaths.legacyRoot(root)
    // Rebuilt for each root from the same tooltip map.
    val groupedOwners = buildGroupedOwners(tooltips)
    // Remote metadata is loaded per root, so a remote entry only applies to files under the root
    // it was loaded from.
    val remoteMetadata = buildRemoteMetadata(root)

    try {
      Files.walkFileTree(
        root,
        DlcScannerScanRootClosure(
          root,
          this,
          infoDir,
          localInfoDir,
          localRequiredDir,
          localRemoteDir,
          localPresetDir,
          localUpdateDir,
          localTmpDir,
          localLegacyTmpDir,
          taczRoots,
          grouped,
          tooltips,
          remoteMetadata,
          loader,
          detectInstalledState,
          groupedOwners
        )
      )
    } catch (_: IOException) {
    }
  }

  /**
   * Path.startsWith compares whole name elements after normalizing, so "packs/tacz2/x" is not
   * under "packs/tacz", while "packs/tacz/../tacz/x" is.
   */
  internal fun isUnderTaczRoot(path: Path, taczRoots: List<Path>): Boolean {
    val normalized = path.normalize()
    taczRoots.forEach { root ->
      val rootPath = root.normalize()
      if (normalized.startsWith(rootPath)) {
        return true
      }
    }
    return false
  }

  /**
   * Like the other isUnder helpers, a null directory means nothing is under it. normalize only
   * removes "." and ".." and does not make paths absolute, so a relative path never matches an
   * absolute directory.
   */
  internal fun isUnderInfoDir(path: Path, infoDir: Path?): Boolean {
    if (infoDir == null) {
      return false
    }
    return path.normalize().startsWith(infoDir.normalize())
  }

  internal fun isUnderRequiredDir(path: Path, requiredDir: Path?): Boolean {
    if (requiredDir == null) {
      return false
    }
    return path.normalize().startsWith(requiredDir.normalize())
  }

  internal fun isUnderUpdateDir(path: Path, updateDir: Path?): Boolean {
    if (updateDir == null) {
      return false
    }
    return path.normalize().startsWith(updateDir.normalize())
  }

  internal fun isUnderRemoteDir(path: Path, remoteDir: Path?): Boolean {
    if (remoteDir == null) {
      return false
    }
    return path.normalize().startsWith(remoteDir.normalize())
  }

  internal fun isUnderPresetDir(path: Path, presetDir: Path?): Boolean {
    if (presetDir == null) {
      return false
    }
    return path.normalize().startsWith(presetDir.normalize())
  }

  /**
   * Builds at most one DlcItem for a found file and appends it to grouped[type]. Items whose type
   * stays UNKNOWN without an applied target are dropped, and so are items that are neither in the
   * list nor hidden.
   */
  internal fun addItem(
    grouped: MutableMap<DlcType, MutableList<DlcItem>>,
    root: Path,
    source: Path,
    detectedType: DlcType,
    tooltips: Map<String, DlcTooltipLoader.TooltipData>,
    remoteMetadata: RemoteMetadataLookup,
    loader: DlcTooltipLoader,
    infoDir: Path?,
    detectInstalledState: Boolean
  ) {
    // Backslashes become forward slashes so the id is the same on every OS.
    val relative = root.relativize(source).toString().replace('\\', '/')
    val rootId = DlcPathUtil.toGameRelativePath(root).replace('\\', '/')
    val fileName = source.fileName.toString()
    val meta = remoteMetadata.get(fileName) ?: tooltips[fileName]
    val resolvedFileNames = meta?.fileNames ?: emptyList()
    // If metadata lists member files but not the scanned file itself, the scanned name is put
    // first: "a.zip" with ["b.cfg"] gives ["a.zip", "b.cfg"]. An empty list stays empty.
    val fileNames = if (resolvedFileNames.isNotEmpty() && resolvedFileNames.none { it == fileName }) {
      listOf(fileName) + resolvedFileNames
    } else {
      resolvedFileNames
    }
    // Metadata can override the detected type only when it marks the type valid and gives one.
    var type = detectedType
    var typeValid = false
    if (meta != null) {
      typeValid = meta.typeValid
      val metaType = meta.type
      if (meta.typeValid && metaType != null) {
        type = metaType
      }
    }
    // A file found as a TACZ pack keeps TACZ_PACK whatever the metadata says, and its type is then
    // reported as not valid.
    if (detectedType == DlcType.TACZ_PACK && type != DlcType.TACZ_PACK) {
      type = detectedType
      typeValid = false
    }
    val typeKey = type.name.lowercase(Locale.ROOT)
    // Built from the final type, so metadata that changes the type also changes the id and loses
    // the saved state. Example: MOD, rootId "dlc", relative "mods/x.jar" gives
    // "mod:dlc|mods/x.jar".
    val id = "$typeKey:$rootId|$relative"
    val identifier = if (meta == null || meta.identifier.isNullOrBlank()) fileName else meta.identifier
    val appliedTargetRaw = meta?.appliedTargetRaw
    val isConfigType = meta?.configType == true
    if (type == DlcType.UNKNOWN && appliedTargetRaw.isNullOrBlank()) {
      return
    }
    // Enabled is computed before the inList check below, so disk probing also runs for items that
    // are then dropped.
    val enabled = if (detectInstalledState) {
      isEnabledInTargets(id, fileName, fileNames, type, appliedTargetRaw, source, isConfigType)
    } else {
      isEnabledInState(id)
    }
    val tips = meta?.tips
    val inList = meta == null || meta.inList
    val isHidden = meta?.hidden == true
    val displayName = if (meta == null || meta.displayName.isNullOrEmpty()) {
      mapOf("en_us" to fileName)
    } else {
      meta.displayName
    }
    // Hidden items are kept even when they are not in the list; without metadata, inList defaults
    // to true.
    if (!inList && !isHidden) {
      return
    }
    val dependencies = meta?.dependencies ?: emptyList()
    val conflicts = meta?.conflicts ?: emptyList()
    val isAlarm = meta?.alarm == true
    val allowEnableByAll = meta == null || meta.allowEnableByAll
    val filePaths = ArrayList<Path>()
    // Only UNKNOWN items get explicit file paths, resolved against the scan root with blank names
    // skipped.
    if (fileNames.isNotEmpty() && type == DlcType.UNKNOWN) {
      fileNames.forEach { name ->
        if (name.isBlank()) {
          return@forEach
        }
        val normalized = name.replace('\\', '/')
        filePaths.add(root.resolve(normalized))
      }
    }
    val item = if (filePaths.isEmpty()) {
      DlcItem(
        id,
        identifier,
        fileName,
        type,
        source,
        appliedTargetRaw,
        enabled,
        tips,
        displayName,
        dependencies,
        conflicts,
        allowEnableByAll,
        isHidden,
        isConfigType,
        isAlarm
      )
    } else {
      DlcItem(
        id,
        identifier,
        fileName,
        type,
        source,
        filePaths,
        appliedTargetRaw,
        enabled,
        tips,
        displayName,
        dependencies,
        conflicts,
        allowEnableByAll,
        isHidden,
        isConfigType,
        isAlarm
      )
    }
    if (meta != null) {
      item.redirectUrl = meta.redirectUrl
    }
    // Applied targets are recorded only when probing the disk and the item was found enabled.
    if (detectInstalledState && enabled) {
      item.appliedTargets.addAll(
        detectAppliedTargets(id, fileName, fileNames, type, appliedTargetRaw, source, isConfigType)
      )
    }
    // scan fills every type with a list, so the safe call only matters for maps built elsewhere.
    grouped[type]?.add(item)
  }

  /**
   * For UNKNOWN items, every listed file must be present at the target, or for config types must
   * have a backup; one miss returns false. Several files need a directory target, and with a
   * single file target only the first non-blank name is checked.
   */
  private fun isEnabledInTargets(
    itemId: String,
    fileName: String,
    fileNames: List<String>,
    type: DlcType,
    appliedTargetRaw: String?,
    source: Path,
    isConfigType: Boolean
  ): Boolean {
    if (type == DlcType.UNKNOWN) {
      val target = DlcPaths.resolveAppliedTarget(appliedTargetRaw) ?: return false
      val isDirectoryTarget = DlcPaths.isAppliedTargetDirectory(appliedTargetRaw, target, source)
      if (fileNames.isNotEmpty()) {
        if (!isDirectoryTarget && fileNames.size > 1) {
          return false
        }
        fileNames.forEach { name ->
          if (name.isBlank()) return@forEach
          val normalized = name.replace('\\', '/')
          val targetPath = if (isDirectoryTarget) target.resolve(normalized) else target
          if (isConfigType) {
            if (!DlcConfigTypeSupport.hasBackupForItemTarget(itemId, targetPath) &&
              !DlcConfigTypeSupport.hasBackupForTarget(targetPath)
            ) {
              return false
            }
          } else if (!Files.exists(targetPath)) {
            return false
          }
          if (!isDirectoryTarget) return true
        }
        return true
      }
      val targetPath = if (isDirectoryTarget) target.resolve(fileName) else target
      return if (isConfigType) {
        DlcConfigTypeSupport.hasBackupForItemTarget(itemId, targetPath) ||
          DlcConfigTypeSupport.hasBackupForTarget(targetPath)
      } else {
        Files.exists(targetPath)
      }
    }
    // Other types must have the file in every target directory. Resource packs are judged by the
    // selection check instead, so their root list here goes unused.
    val targetDirs = when (type) {
      DlcType.MOD -> listOf(DlcPaths.modsDir())
      DlcType.RESOURCE_PACK -> DlcConfig.getResourcepackRoots()
      DlcType.DATA_PACK -> DlcConfig.getDatapackRoots()
      DlcType.TACZ_PACK -> listOf(DlcPaths.taczDir())
      else -> emptyList()
    }
    if (type == DlcType.RESOURCE_PACK) {
      return isResourcePackSelected(fileName)
    }
    if (targetDirs.isEmpty()) {
      return false
    }
    return targetDirs.all { dir -> Files.exists(dir.resolve(fileName)) }
  }

  /**
   * A missing record counts as disabled.
   */
  private fun isEnabledInState(id: String): Boolean {
    val record = DlcStateConfig.getState(id)
    return record != null && record.enabled
  }

  /**
   * Applies the same target rules as isEnabledInTargets but collects the paths found. It is all or
   * nothing: any missing target empties the result. Resource packs are checked here by file
   * existence in each root, not by selection.
   */
  private fun detectAppliedTargets(
    itemId: String,
    fileName: String,
    fileNames: List<String>,
    type: DlcType,
    appliedTargetRaw: String?,
    source: Path,
    isConfigType: Boolean
  ): List<Path> {
    if (type == DlcType.UNKNOWN) {
      val target = DlcPaths.resolveAppliedTarget(appliedTargetRaw) ?: return emptyList()
      val isDirectoryTarget = DlcPaths.isAppliedTargetDirectory(appliedTargetRaw, target, source)
      if (fileNames.isNotEmpty()) {
        val results = ArrayList<Path>()
        if (!isDirectoryTarget && fileNames.size > 1) {
          return emptyList()
        }
        fileNames.forEach { name ->
          if (name.isBlank()) return@forEach
          val normalized = name.replace('\\', '/')
          val targetPath = if (isDirectoryTarget) target.resolve(normalized) else target
          if (isConfigType) {
            val statePath = detectConfigStatePath(itemId, targetPath) ?: return emptyList()
            results.add(statePath)
          } else {
            if (!Files.exists(targetPath)) {
              return emptyList()
            }
            results.add(targetPath)
          }
          if (!isDirectoryTarget) return results
        }
        return results
      }
      val targetPath = if (isDirectoryTarget) target.resolve(fileName) else target
      return if (isConfigType) {
        detectConfigStatePath(itemId, targetPath)?.let { listOf(it) } ?: emptyList()
      } else if (Files.exists(targetPath)) {
        listOf(targetPath)
      } else {
        emptyList()
      }
    }

    val targetDirs = when (type) {
      DlcType.MOD -> listOf(DlcPaths.modsDir())
      DlcType.RESOURCE_PACK -> DlcConfig.getResourcepackRoots()
      DlcType.DATA_PACK -> DlcConfig.getDatapackRoots()
      DlcType.TACZ_PACK -> listOf(DlcPaths.taczDir())
      else -> emptyList()
    }
    if (targetDirs.isEmpty()) {
      return emptyList()
    }
    val results = ArrayList<Path>()
    targetDirs.forEach { dir ->
      val targetPath = dir.resolve(fileName)
      if (!Files.exists(targetPath)) {
        return emptyList()
      }
      results.add(targetPath)
    }
    return results
  }

  /**
   * Checks, in order, the missing marker for the item-specific backup, that backup, then the
   * marker and backup keyed by target alone, so a marker always wins over a backup of the same
   * kind.
   */
  private fun detectConfigStatePath(itemId: String, target: Path): Path? {
    val backup = DlcConfigTypeSupport.backupPathForItemTarget(itemId, target)
    val marker = DlcConfigTypeSupport.missingMarkerPath(backup)
    if (Files.exists(marker)) {
      return marker
    }
    if (Files.exists(backup)) {
      return backup
    }
    val legacyBackup = DlcConfigTypeSupport.backupPathForTarget(target)
    val legacyMarker = DlcConfigTypeSupport.missingMarkerPath(legacyBackup)
    if (Files.exists(legacyMarker)) {
      return legacyMarker
    }
    if (Files.exists(legacyBackup)) {
      return legacyBackup
    }
    return null
  }

  /**
   * Resolves the file to a pack id through resolvePackId and checks whether method_29210 of the
   * repo contains that id. Any Throwable, including one raised when no client is running, counts
   * as not selected.
   */
  private fun isResourcePackSelected(fileName: String): Boolean {
    return try {
      val client = class_310.method_1551()
      val repo = client.method_1520()
      val packId = resolvePackId(repo, fileName) ?: return false
      repo.method_29210().contains(packId)
    } catch (_: Throwable) {
      false
    }
  }

  /**
   * Tries fixed prefixes first: "Foo.zip" gives "file/Foo.zip", "file/Foo", "vanilla/Foo.zip",
   * "vanilla/Foo". If none is found through method_14449, it returns the first id from
   * method_29206 that ends with "/Foo.zip" or "/Foo", or null.
   */
  private fun resolvePackId(repo: class_3283?, fileName: String): String? {
    if (repo == null) {
      return null
    }
    val alt = stripArchiveExtension(fileName)
    val candidates = arrayOf(
      "file/$fileName",
      "file/$alt",
      "vanilla/$fileName",
      "vanilla/$alt"
    )
    for (candidate in candidates) {
      if (repo.method_14449(candidate) != null) {
        return candidate
      }
    }
    return repo.method_29206()
      .stream()
      .filter { id -> id.endsWith("/$fileName") || id.endsWith("/$alt") }
      .findFirst()
      .orElse(null)
  }

  /**
   * Matching is case-insensitive but the original case is kept: "Pack.ZIP" gives "Pack"; other
   * names come back unchanged.
   */
  private fun stripArchiveExtension(fileName: String): String {
    val lower = fileName.lowercase(Locale.ROOT)
    return if (lower.endsWith(".zip") || lower.endsWith(".jar")) {
      fileName.substring(0, fileName.length - 4)
    } else {
      fileName
    }
  }

  /**
   * Maps each member file of a multi-file UNKNOWN tooltip entry, and the entry's own key, to that
   * key. If two entries list the same name, the one visited last wins.
   */
  private fun buildGroupedOwners(tooltips: Map<String, DlcTooltipLoader.TooltipData>): Map<String, String> {
    val owners = HashMap<String, String>()
    if (tooltips.isEmpty()) {
      return owners
    }
    tooltips.forEach { (primary, meta) ->
      if (primary.isBlank() || meta.type != DlcType.UNKNOWN) {
        return@forEach
      }
      val fileNames = meta.fileNames
      if (fileNames == null || fileNames.isEmpty()) {
        return@forEach
      }
      owners[primary] = primary
      fileNames.forEach { name ->
        if (name.isBlank()) return@forEach
        owners[name.replace('\\', '/')] = primary
      }
    }
    return owners
  }

  /**
   * Needs pack.mcmeta plus assets or data; a folder with both is treated as a resource pack.
   */
  internal fun classifyDirectory(dir: Path): DlcType? {
    val hasPack = Files.exists(dir.resolve("pack.mcmeta"))
    val hasAssets = Files.exists(dir.resolve("assets"))
    val hasData = Files.exists(dir.resolve("data"))
    if (!hasPack) {
      return null
    }
    if (!hasAssets && !hasData) {
      return null
    }
    return if (hasAssets && !hasData) {
      DlcType.RESOURCE_PACK
    } else if (hasData && !hasAssets) {
      DlcType.DATA_PACK
    } else {
      DlcType.RESOURCE_PACK
    }
  }

  /**
   * Same rule as classifyDirectory, with pack.mcmeta required at the archive root. Archives that
   * cannot be opened or read give null.
   */
  internal fun classifyZip(zipPath: Path): DlcType? {
    return try {
      ZipFile(zipPath.toFile()).use { zip ->
        val hasPack = zip.getEntry("pack.mcmeta") != null
        val hasAssets = hasZipPrefix(zip, "assets/")
        val hasData = hasZipPrefix(zip, "data/")
        if (!hasPack || (!hasAssets && !hasData)) {
          return null
        }
        if (hasAssets && !hasData) {
          return DlcType.RESOURCE_PACK
        }
        return if (hasData && !hasAssets) {
          DlcType.DATA_PACK
        } else {
          DlcType.RESOURCE_PACK
        }
      }
    } catch (_: IOException) {
      null
    }
  }

  /**
   * Reads every entry name until one matches, so a large archive is scanned in full when the
   * prefix is absent.
   */
  private fun hasZipPrefix(zip: ZipFile, prefix: String): Boolean {
    return zip.stream().map { it.name }.anyMatch { it.startsWith(prefix) }
  }

  /**
   * Only direct children of each TACZ root are considered: folders, or files whose names end in
   * ".zip" with that exact case. Each is added as TACZ_PACK with no tooltip or remote metadata, so
   * defaults apply, such as the file name as display name.
   */
  private fun scanTaczRoots(
    grouped: MutableMap<DlcType, MutableList<DlcItem>>,
    loader: DlcTooltipLoader,
    detectInstalledState: Boolean
  ) {
    val mainRoot = if (DlcConfig.getDlcRoots().isEmpty()) null else DlcConfig.getDlcRoots()[0]
    val infoDir = if (mainRoot == null) null else mainRoot.resolve("info")
    val tooltips: Map<String, DlcTooltipLoader.TooltipData> =
      if (mainRoot == null) emptyMap() else loader.loadTooltips(mainRoot)
    DlcConfig.getTaczDlcRoots().forEach { root ->
      if (!Files.exists(root) || !Files.isDirectory(root)) {
        return@forEach
      }
      try {
        Files.list(root).use { stream ->
          stream.forEach { path ->
            val name = path.fileName.toString()
            if (Files.isDirectory(path)) {
              addItem(grouped, root, path, DlcType.TACZ_PACK, emptyMap(), RemoteMetadataLookup.empty(), loader, infoDir, detectInstalledState)
            } else if (name.endsWith(".zip")) {
              addItem(grouped, root, path, DlcType.TACZ_PACK, emptyMap(), RemoteMetadataLookup.empty(), loader, infoDir, detectInstalledState)
            }
          }
        }
      } catch (_: IOException) {
      }
    }
  }

  /**
   * Keyed by the entry's file name hint. Entries with no hint and DLC_PACK entries are skipped,
   * and a missing type defaults to MOD with the type always marked valid.
   */
  private fun buildRemoteMetadata(root: Path?): RemoteMetadataLookup {
    if (root == null || !Files.isDirectory(root)) {
      return RemoteMetadataLookup.empty()
    }
    val entries = DlcRemoteLoader.load(root)
    if (entries.isEmpty()) {
      return RemoteMetadataLookup.empty()
    }
    val map = HashMap<String, DlcTooltipLoader.TooltipData>()
    val conflicts = HashSet<String>()
    entries.forEach { entry ->
      if (entry == null) {
        return@forEach
      }
      val fileName = entry.fileNameHint
      if (fileName.isNullOrBlank()) {
        return@forEach
      }
      if (entry.type == DlcType.DLC_PACK) {
        return@forEach
      }
      val identifier = if (entry.dlcIdentifier.isNullOrBlank()) fileName else entry.dlcIdentifier
      val type = entry.type ?: DlcType.MOD
      val data = DlcTooltipLoader.TooltipData(
        identifier,
        entry.getTips(),
        entry.getDisplayNames(),
        type,
        true,
        true,
        entry.isConfigType,
        entry.isInList,
        entry.isHidden,
        entry.isAllowEnableByAll,
        entry.getResolvedDependencyNames(),
        entry.getConflictNames(),
        entry.appliedTargetRaw,
        entry.redirectUrl,
        emptyList(),
        entry.isAlarm
      )
      // A hint seen twice is dropped entirely and blocked: two "x.jar" entries leave none, and a
      // third is ignored as well.
      if (conflicts.contains(fileName)) {
        return@forEach
      }
      if (map.containsKey(fileName)) {
        map.remove(fileName)
        conflicts.add(fileName)
        return@forEach
      }
      map[fileName] = data
    }
    return RemoteMetadataLookup(map)
  }

  /**
   * Lookup by exact file name; null or blank names never match.
   */
  internal class RemoteMetadataLookup(
    private val byFileName: Map<String, DlcTooltipLoader.TooltipData>
  ) {
    fun get(fileName: String?): DlcTooltipLoader.TooltipData? {
      if (fileName.isNullOrBlank()) {
        return null
      }
      return byFileName[fileName]
    }

    fun contains(fileName: String?): Boolean {
      return get(fileName) != null
    }

    companion object {
      /**
       * Used where no remote data applies, such as for TACZ packs.
       */
      @JvmStatic
      fun empty(): RemoteMetadataLookup = RemoteMetadataLookup(emptyMap())
    }
  }
}
