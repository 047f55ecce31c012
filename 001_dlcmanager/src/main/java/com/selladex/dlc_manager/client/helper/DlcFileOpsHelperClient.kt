/*
 * Lets DLC code queue file deletes, copies, moves and text writes through the FileOps Helper, and
 * cancel queued operations, but only on Windows when the helper reports support. Each public
 * schedule method rejects null paths, then passes through a shared invokeSchedule that checks
 * detectState, dispatches to the API by method name, and turns the map reply into a FileOpResult.
 * cancelPendingOperation first reads the pending list and matches the normalized target against
 * each entry's path, source or target. Only after a match does it ask the helper to cancel by
 * target. The object's init bootstraps the helper with the game and temp directories on first use,
 * before any of these calls run.
 */
package com.selladex.dlc_manager.client.helper

import com.selladex.dlc_fileops_helper.FileOpsHelperBootstrap
import com.selladex.dlc_fileops_helper.api.FileOpsHelperApi
import com.selladex.dlc_manager.core.DlcPaths
import java.nio.file.Path

object DlcFileOpsHelperClient{
  /**
   * Runs once, when the object is first accessed, so the helper is initialized before any schedule
   * or cancel call reaches FileOpsHelperApi.
   */
  init {
    FileOpsHelperBootstrap.initialize(
      DlcPaths.gameDir(),
      DlcPaths.tmpRoot()
    )
  }

  enum class HelperState {
    NOT_REQUIRED,
    READY,
    UNSUPPORTED
  }

  /**
   * Failures built through the factories always have helperScheduled=false, and successes always
   * have an empty message.
   */
  class FileOpResult(
    val ok: Boolean,
    val helperScheduled: Boolean,
    val message: String
  ) {
    fun ok(): Boolean = ok
    fun helperScheduled(): Boolean = helperScheduled
    fun message(): String = message

    companion object {
      @JvmStatic
      fun success(helperScheduled: Boolean): FileOpResult {
        return FileOpResult(
          ok = true,
          helperScheduled = helperScheduled,
          message = ""
        )
      }

      @JvmStatic
      fun failure(message: String?): FileOpResult {
        // A null message is stored as an empty string.
        return FileOpResult(
          ok = false,
          helperScheduled = false,
          message = message ?: ""
        )
      }
    }
  }

  /**
   * Depends only on the OS name; whether the API is actually supported is checked separately in
   * detectState.
   */
  @JvmStatic
  fun shouldUseHelper(): Boolean = isWindows()

  @JvmStatic
  fun detectState(): HelperState {
    // Linux/macOS：不启用 helper，不做 API 嗅探
    if (!shouldUseHelper()) return HelperState.NOT_REQUIRED

    // Windows：必须看到 helper-api 真实存在且 isSupported=true
    return if (isApiSupported()) HelperState.READY else HelperState.UNSUPPORTED
  }

  @JvmStatic
  fun scheduleDelete(path: Path?): FileOpResult {
    if (path == null) {
      return FileOpResult.failure("Failed to delete: missing target path")
    }
    // The path is sent as a one-element list holding its string form.
    return invokeSchedule("scheduleDelete", arrayOf(List::class.java), listOf(path.toString()), "delete")
  }

  @JvmStatic
  fun scheduleCopy(source: Path?, target: Path?, replaceExisting: Boolean): FileOpResult {
    if (source == null || target == null) {
      return FileOpResult.failure("Failed to copy: missing source or target path")
    }
    return invokeSchedule(
      "scheduleCopy",
      arrayOf(
        String::class.java,
        String::class.java,
        Boolean::class.javaPrimitiveType!!
      ),
      source.toString(),
      target.toString(),
      replaceExisting,
      "copy"
    )
  }

  @JvmStatic
  fun scheduleMove(source: Path?, target: Path?, replaceExisting: Boolean): FileOpResult {
    if (source == null || target == null) {
      return FileOpResult.failure("Failed to move: missing source or target path")
    }
    return invokeSchedule(
      "scheduleMove",
      arrayOf(
        String::class.java,
        String::class.java,
        Boolean::class.javaPrimitiveType!!
      ),
      source.toString(),
      target.toString(),
      replaceExisting,
      "move"
    )
  }

  @JvmStatic
  fun scheduleWriteText(target: Path?, content: String?): FileOpResult {
    if (target == null) {
      return FileOpResult.failure("Failed to write: missing target path")
    }
    // Null content is written as an empty string.
    return invokeSchedule(
      "scheduleWriteText",
      arrayOf(String::class.java, String::class.java),
      target.toString(),
      content ?: "",
      "write"
    )
  }

  @JvmStatic
  fun cancelPendingDelete(target: Path?): Boolean {
    return cancelPendingOperation(target, "delete")
  }

  /**
   * Returns true only when the state is READY, a pending operation of requiredType touches the
   * target (a blank type matches any type), and the helper reports removedCount > 0. Any exception
   * yields false.
   */
  @JvmStatic
  fun cancelPendingOperation(target: Path?, requiredType: String?): Boolean {
    if (target == null) return false
    val state = detectState()
    if (state != HelperState.READY) return false

    // Absolute, normalized form, so it compares equal to pending entries normalized the same way
    // in hasPendingOperation.
    val normalizedTarget = normalizePath(target)
    if (normalizedTarget.isBlank()) return false

    return try {
      val raw = FileOpsHelperApi.getPendingOperations()
      if (raw !is Map<*, *>) return false
      if (!asBoolean(raw["ok"])) return false

      // The cancel call takes only targets, so the requiredType filter is applied here, before
      // cancelling.
      val hasMatched = hasPendingOperation(raw["operations"], normalizedTarget, requiredType)
      if (!hasMatched) return false

      val cancelRaw = FileOpsHelperApi.cancelPendingOperationsByTarget(listOf(normalizedTarget))
      if (cancelRaw !is Map<*, *>) return false
      if (!asBoolean(cancelRaw["ok"])) return false
      asInt(cancelRaw["removedCount"]) > 0
    } catch (_: Throwable) {
      false
    }
  }

  private fun invokeSchedule(
    methodName: String,
    parameterTypes: Array<Class<*>>,
    arg1: Any?,
    operation: String
  ): FileOpResult {
    // These overloads only pack their arguments into an array for the general invokeSchedule.
    return invokeSchedule(methodName, parameterTypes, arrayOf(arg1), operation)
  }

  private fun invokeSchedule(
    methodName: String,
    parameterTypes: Array<Class<*>>,
    arg1: Any?,
    arg2: Any?,
    operation: String
  ): FileOpResult {
    return invokeSchedule(methodName, parameterTypes, arrayOf(arg1, arg2), operation)
  }

  private fun invokeSchedule(
    methodName: String,
    parameterTypes: Array<Class<*>>,
    arg1: Any?,
    arg2: Any?,
    arg3: Boolean,
    operation: String
  ): FileOpResult {
    return invokeSchedule(methodName, parameterTypes, arrayOf(arg1, arg2, arg3), operation)
  }

  /**
   * parameterTypes is unused; dispatch is by methodName. An unknown name gives null, which becomes
   * an invalid-response failure.
   */
  private fun invokeSchedule(
    methodName: String,
    @Suppress("UNUSED_PARAMETER") parameterTypes: Array<Class<*>>,
    args: Array<Any?>,
    operation: String
  ): FileOpResult {
    val state = detectState()
    if (state == HelperState.NOT_REQUIRED) {
      return FileOpResult.failure("Failed to $operation: helper is not enabled on this platform")
    }

    if (state == HelperState.UNSUPPORTED) {
      return FileOpResult.failure("Failed to $operation: FileOps Helper is not supported on this platform.")
    }

    // A cast such as args[0] as String that throws is caught here and turned into a failure.
    return runCatching {
      val returned = when (methodName) {
        "scheduleDelete" -> FileOpsHelperApi.scheduleDelete(asStringList(args[0]))
        "scheduleWriteText" -> FileOpsHelperApi.scheduleWriteText(args[0] as String, args[1] as String)
        "scheduleCopy" -> FileOpsHelperApi.scheduleCopy(args[0] as String, args[1] as String, args[2] as Boolean)
        "scheduleMove" -> FileOpsHelperApi.scheduleMove(args[0] as String, args[1] as String, args[2] as Boolean)
        else -> null
      }

      val map = returned as? Map<*, *> ?: return@runCatching FileOpResult.failure("Failed to $operation: invalid helper response")
      val ok = asBoolean(map["ok"])
      val message = asString(map["message"])

      if (ok) {
        FileOpResult.success(true)
      } else {
        val finalMessage = when {
          message.isBlank() -> "Failed to $operation: helper scheduling failed"
          // Example: helper message "disk full" becomes "Failed to copy: disk full". "Failed to
          // copy: locked" is kept as is, so the prefix is not doubled.
          message.startsWith("Failed to ") -> message
          else -> "Failed to $operation: $message"
        }
        FileOpResult.failure(finalMessage)
      }
    }.getOrElse { throwable ->
      val message = throwable.message?.takeIf { it.isNotBlank() } ?: "helper API unavailable"
      // A null or blank exception message falls back to "helper API unavailable".
      FileOpResult.failure("Failed to $operation: $message")
    }
  }

  private fun isApiSupported(): Boolean {
    // Any Throwable from the call, including a missing class, counts as unsupported.
    return runCatching { FileOpsHelperApi.isSupported() }.getOrDefault(false)
  }

  private fun isWindows(): Boolean {
    val osName = System.getProperty("os.name", "")
    // Case-insensitive substring match. A missing property gives an empty string and false.
    return osName.lowercase().contains("win")
  }

  private fun safeTrim(value: String?): String {
    return value?.trim().orEmpty()
  }

  private fun hasPendingOperation(operationsRaw: Any?, normalizedTarget: String, requiredType: String?): Boolean {
    if (operationsRaw !is Iterable<*>) return false
    val normalizedType = safeTrim(requiredType).lowercase()
    for (entry in operationsRaw) {
      val map = entry as? Map<*, *> ?: continue
      val type = safeTrim(asString(map["type"])).lowercase()
      // A blank requiredType matches every entry type.
      if (normalizedType.isNotBlank() && normalizedType != type) continue

      val path = normalizePath(asString(map["path"]))
      val source = normalizePath(asString(map["source"]))
      val target = normalizePath(asString(map["target"]))

      // An entry matches if any of its three normalized paths equals the target.
      if (normalizedTarget == path || normalizedTarget == source || normalizedTarget == target) {
        return true
      }
    }
    return false
  }

  private fun normalizePath(path: Path?): String {
    if (path == null) return ""
    // If conversion fails, the result is "", which cancelPendingOperation treats as no target.
    return runCatching { path.toAbsolutePath().normalize().toString() }.getOrDefault("")
  }

  private fun normalizePath(path: String?): String {
    if (path.isNullOrBlank()) return ""
    return runCatching {
      val raw = Path.of(path)
      // Relative paths are resolved against the game directory, e.g. "mods/a.jar" becomes
      // gameDir/mods/a.jar. If parsing fails, the trimmed raw string is returned instead.
      val resolved = if (raw.isAbsolute) raw else DlcPaths.gameDir().resolve(raw)
      resolved.toAbsolutePath().normalize().toString()
    }.getOrElse { safeTrim(path) }
  }

  private fun asString(value: Any?): String = value?.toString().orEmpty()

  private fun asStringList(value: Any?): List<String> {
    // A non-iterable value gives an empty list, and each element is stringified with null as "".
    return (value as? Iterable<*>)?.map { asString(it) } ?: emptyList()
  }

  /**
   * Strings parse case-insensitively, so "TRUE" is true and any other text is false.
   */
  private fun asBoolean(value: Any?): Boolean {
    return when (value) {
      is Boolean -> value
      null -> false
      else -> value.toString().toBoolean()
    }
  }

  /**
   * Numbers are truncated by toInt. Non-numeric strings and null give 0.
   */
  private fun asInt(value: Any?): Int {
    return when (value) {
      is Number -> value.toInt()
      null -> 0
      else -> value.toString().toIntOrNull() ?: 0
    }
  }
}
