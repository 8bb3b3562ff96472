package com.obneren.aismall

object PlaiDriveRetention {
    const val LIMIT = 10_000_000_000L
    const val FREE_FLOOR = 256L * 1024L * 1024L
    const val RESERVE = 32L * 1024L * 1024L

    data class Entry(
        val name: String,
        val bytes: Long,
        val open: Boolean,
        val pinned: Boolean,
        val incident: Boolean = false
    )

    /**
     * Names to delete, in name order, so that the library stays under [LIMIT] and
     * free space stays above [FREE_FLOOR] plus [RESERVE]. Open, pinned, and
     * incident entries are never candidates.
     */
    fun evictions(entries: List<Entry>, freeBytes: Long): List<String> {
        /**
         * Each open entry counts as RESERVE. Every other entry counts as its bytes plus 32768
         * per-file overhead.
         */
        var used = entries.sumOf { if (it.open) RESERVE else it.bytes + 32768L }
        var free = freeBytes
        val victims = mutableListOf<String>()
        for (e in entries
            .filter { !it.open && !it.pinned && !it.incident }
            .sortedBy { it.name }) {
            // Both goals must hold. With used at 9,990,000,000, 9,990,000,000 + 33,554,432 exceeds
            // LIMIT, so names are taken in order until used is at most 9,966,445,568.
            if (used + RESERVE <= LIMIT && free >= FREE_FLOOR + RESERVE) break
            victims += e.name
            used -= e.bytes + 32768L
            free += e.bytes
        }
        /**
         * Throws IllegalStateException when deleting every candidate is still not enough. No
         * partial list is returned.
         */
        check(used + RESERVE <= LIMIT && free >= FREE_FLOOR + RESERVE) {
            "저장공간이 부족해 녹화를 중지했습니다. 사고영상은 자동 삭제하지 않습니다."
        }
        return victims
    }
}
