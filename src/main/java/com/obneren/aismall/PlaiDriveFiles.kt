/*
 * Keeps recording clips in app storage: it creates ".part" files, turns finished ones into ".mp4",
 * stores a same-named ".json" sidecar for each clip and moves protected clips into an incident
 * subfolder. allocate first asks PlaiDriveRetention which clips to evict and then creates a new
 * part file. finish, or recover after a restart, decides whether a part file is renamed or
 * deleted. protect and protectRecent mark clips, and archive then moves the finished ones. Most
 * methods are @Synchronized on this object, so changes to the in-memory pinned set and to files
 * happen one at a time.
 */
package com.obneren.aismall

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import org.json.JSONObject

object PlaiDriveFiles {
    const val LIMIT = 10_000_000_000L
    const val PART_LIMIT = 24L * 1024 * 1024
    private const val RESERVE = 32L * 1024 * 1024
    /**
     * Only files whose names match this pattern are listed, removed or protected; allocate builds
     * names that match it from a 13-digit millisecond stamp and a UUID.
     */
    private val names = Regex("""lumi-[0-9]{13}-[a-f0-9-]{36}\.(mp4|part)""")
    /**
     * Holds base names without extension, so pinning a ".part" also covers its later ".mp4";
     * remove and archive skip pinned clips, and the set is kept only in memory.
     */
    private val pinned = mutableSetOf<String>()
    fun prefs(c: Context) =
        c.getSharedPreferences("garlarix_drive_recording", Context.MODE_PRIVATE)

    /**
     * Falls back to internal filesDir when external storage is unavailable; the folder is created
     * on every call, and the check throws IllegalStateException if that fails.
     */
    fun directory(c: Context) = (
        (c.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: c.filesDir)
            .let { File(it, "주행기록") }.apply {
                check(exists() || mkdirs()) {
                    "휴대폰 저장공간을 열 수 없습니다."
                }
            }
    )

    fun incidentDirectory(c: Context) = File(directory(c), "사고영상").apply {
        check(exists() || mkdirs()) {
            "사고영상 폴더를 만들지 못했습니다."
        }
    }

    private fun marker(file: File) = PlaiDriveProtection.marker(file)
    fun isIncident(file: File) = PlaiDriveProtection.contains(file)

    /**
     * Merges both folders and sorts by name; because the fixed prefix is followed by a 13-digit
     * stamp, name order is creation order.
     */
    private fun all(c: Context) = (directory(c).listFiles()?.filter { it.isFile && names.matches(it.name) }.orEmpty() + incidentDirectory(c).listFiles()?.filter { it.isFile && names.matches(it.name) }.orEmpty()).sortedBy(File::getName)

    @Synchronized
    fun metadata(file: File) = runCatching {
        val stream =
            AtomicFile(File(file.parentFile, "${file.nameWithoutExtension}.json")).openRead()
        val text = stream.bufferedReader().use { it.readText() }
        JSONObject(text)
    }.getOrDefault(JSONObject())

    @Synchronized
    fun saveMetadata(file: File, data: JSONObject) {
        val target = File(file.parentFile, "${file.nameWithoutExtension}.json")
        // The flag is forced from the protection marker, so a save cannot drop incident status.
        if (isIncident(file)) data.put("incident", true)
        val atomic = AtomicFile(target)
        val stream = atomic.startWrite()
        try {
            stream.write(data.toString().toByteArray(Charsets.UTF_8))
            atomic.finishWrite(stream)
        } catch (e: Exception) {
            // failWrite discards the partial write and leaves the previous sidecar as it was
            // before the exception is rethrown.
            atomic.failWrite(stream)
            throw e
        }
    }

    @Synchronized
    fun videos(c: Context) =
        all(c).filter { it.extension == "mp4" }.reversed()

    @Synchronized
    fun bytes(c: Context) =
        all(c).sumOf(File::length)

    @Synchronized
    fun pin(file: File) = file.exists() && pinned.add(file.nameWithoutExtension)

    @Synchronized
    fun unpin(file: File) {
        pinned.remove(file.nameWithoutExtension)
    }

    @Synchronized
    fun remove(
        c: Context,
        file: File,
        allowIncident: Boolean = false
    ): Boolean {
        val roots = listOf(
            directory(c).canonicalFile,
            incidentDirectory(c).canonicalFile
        )
        // Comparing canonical parents rejects any path whose resolved folder is not one of the two
        // roots.
        if (file.canonicalFile.parentFile !in roots ||
            !names.matches(file.name) || file.nameWithoutExtension in pinned
        ) {
            return false
        }
        if (isIncident(file) && !allowIncident) return false
        // The sidecar and marker are deleted only after the video itself is gone.
        if (!file.delete()) return false
        File(file.parentFile, "${file.nameWithoutExtension}.json").delete()
        marker(file).delete()
        return true
    }

    @Synchronized
    fun protect(c: Context, file: File, reason: String = "manual"): Boolean {
        if (!file.exists()) return false
        val roots = listOf(
            directory(c).canonicalFile,
            incidentDirectory(c).canonicalFile
        )
        if (!names.matches(file.name) || file.canonicalFile.parentFile !in roots) {
            return false
        }
        PlaiDriveProtection.mark(file, reason)
        val data = metadata(file).put("incident", true)
        // The time and reason are written only on the first protection, so protecting a clip again
        // keeps the original values.
        if (!data.has("incidentAt")) {
            data.put("incidentAt", System.currentTimeMillis())
                .put("incidentReason", reason)
        }
        saveMetadata(file, data)
        archive(c)
        return true
    }

    @Synchronized
    fun protectRecent(c: Context, reason: String): Int {
        val now = System.currentTimeMillis()
        // The 120 s window saved here lets allocate protect part files created soon after the
        // incident; commit is synchronous, and a failure throws.
        check(prefs(c).edit()
            .putLong("incidentUntil", now + 120_000)
            .putLong("lastIncidentAt", now)
            .putString(
                "incidentMessage",
                "사고영상 자동 덮어쓰기 방지 · 전후 2분 구간 보호"
            )
            .commit()) { "사고영상 보호 설정을 저장하지 못했습니다." }
        // Protect the recording in progress and every clip that ended within the last two minutes
        return all(c)
            .filter {
                // Uses lastModified when endedAt is missing. Example: now = 1,000,000 gives a
                // cutoff of 880,000, so a clip that ended at 900,000 is protected and one that
                // ended at 850,000 is not.
                it.extension == "part" ||
                    metadata(it)
                        .optLong("endedAt", it.lastModified()) >= now - 120_000
            }
            .count { protect(c, it, reason) }
    }

    @Synchronized
    fun archive(c: Context) {
        directory(c).listFiles()
            .orEmpty()
            .filter {
                // Scans only the main folder and moves only finished ".mp4" files; part files wait
                // until finish calls archive.
                it.extension == "mp4" &&
                    names.matches(it.name) &&
                    isIncident(it) &&
                    it.nameWithoutExtension !in pinned
            }
            .forEach { source ->
                val target = File(incidentDirectory(c), source.name)
                // An existing target is never overwritten.
                if (target.exists()) return@forEach
                // The sidecar is written at the target before the move, and the source sidecar is
                // deleted only if the rename succeeds.
                saveMetadata(
                    target,
                    metadata(source).put("incident", true)
                )
                if (source.renameTo(target)) {
                    File(source.parentFile, "${source.nameWithoutExtension}.json")
                        .delete()
                }
            }
    }

    @Synchronized
    fun allocate(c: Context, owner: String): File {
        val files = all(c).map {
            PlaiDriveRetention.Entry(
                it.name,
                it.length(),
                it.extension == "part",
                it.nameWithoutExtension in pinned,
                isIncident(it)
            )
        }
        PlaiDriveRetention.evictions(
            files,
            directory(c).usableSpace
        ).forEach { name ->
            val target = File(directory(c), name)
            // An evicted clip counts as lost if it was never uploaded and has an owner recorded.
            val unuploadedWasLost = !metadata(target)
                .optBoolean("uploaded", false) &&
                metadata(target).optString("owner").isNotEmpty()
            // remove is called without allowIncident, so an incident or pinned eviction candidate
            // makes the check throw and aborts the allocation.
            check(remove(c, target)) { "오래된 주행 영상을 교체하지 못했습니다." }
            if (unuploadedWasLost) {
                prefs(c).edit()
                    .putInt(
                        "unuploadedReplaced",
                        prefs(c).getInt("unuploadedReplaced", 0) + 1
                    )
                    .apply()
            }
        }
        return File(
            directory(c),
            "lumi-${System.currentTimeMillis()}-${UUID.randomUUID()}.part"
        ).also {
            check(it.createNewFile()) { "녹화 파일을 만들지 못했습니다." }
            saveMetadata(
                it,
                JSONObject()
                    .put("owner", owner)
                    .put("uploaded", false)
                    .put("createdAt", System.currentTimeMillis())
            )
            val now = System.currentTimeMillis()
            val lastIncident = prefs(c).getLong("lastIncidentAt", 0)
            // Protects only while now is inside the window and the recorded incident time is not
            // later than now.
            if (now <= prefs(c).getLong("incidentUntil", 0) &&
                lastIncident <= now
            ) {
                protect(c, it, "impact-window")
            }
        }
    }

    @Synchronized
    fun finish(c: Context, file: File?, valid: Boolean) {
        if (file == null || !file.exists()) return
        // Files under 512 bytes are deleted even if they are incidents.
        if (file.length() < 512) {
            remove(c, file, true)
            return
        }
        // An invalid incident clip stays as a ".part"; other invalid clips are deleted.
        if (!valid) {
            if (!isIncident(file)) {
                remove(c, file)
            }
            return
        }
        // A metadata failure must not stop the rename that follows.
        runCatching {
            saveMetadata(
                file,
                metadata(file).put("endedAt", System.currentTimeMillis())
            )
        }
        if (!file.renameTo(File(file.parentFile, file.nameWithoutExtension + ".mp4"))) {
            prefs(c).edit().putString("recordError", "일부 녹화 파일 정리가 필요합니다. 앱을 다시 열어 주세요.").apply()
        }
        // An archive failure is reported through incidentMessage instead of being thrown, so
        // finish still returns normally.
        runCatching { archive(c) }
            .onFailure {
                prefs(c).edit()
                    .putString(
                        "incidentMessage",
                        "사고영상은 보호 중이며 폴더 정리를 다시 시도합니다."
                    )
                    .apply()
            }
    }

    @Synchronized
    fun recover(c: Context) {
        all(c)
            .filter { it.extension == "part" }
            .forEach {
                // A clip is valid only if the retriever reports a positive duration; any exception
                // counts as invalid, and release runs in every case.
                val valid = runCatching {
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(it.path)
                        (retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION
                        )?.toLongOrNull() ?: 0L) > 0
                    } finally {
                        retriever.release()
                    }
                }.getOrDefault(false)
                finish(c, it, valid)
            }
        archive(c)
    }
}
