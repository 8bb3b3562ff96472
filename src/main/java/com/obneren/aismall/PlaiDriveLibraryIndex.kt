/*
 * Filters, sorts and pages recorded items for a library view. page narrows the list by time
 * period, storage state and a search keyword, orders it newest first and slices out one page of
 * PAGE_SIZE items, clamping the requested page so a valid Page always comes back.
 */
package com.obneren.aismall

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object PlaiDriveLibraryIndex {
    const val PAGE_SIZE = 20

    data class Item(
        val id: String,
        val time: Long,
        val bytes: Long,
        val uploaded: Boolean,
        val incident: Boolean = false
    )

    data class Page(
        val items: List<Item>,
        val total: Int,
        val index: Int,
        val pages: Int
    )

    fun page(
        items: List<Item>, query: String, period: Int, storage: Int, requestedPage: Int,
        now: Long = System.currentTimeMillis()
    ): Page {
        // Start of today; period 2 reaches back over the last 7 days, period 3 over the last 30 days
        val start = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // Since start is already midnight today, going back 6 days covers 7 calendar days
            // including today.
            if (period == 2) add(Calendar.DAY_OF_YEAR, -6)
            if (period == 3) add(Calendar.DAY_OF_YEAR, -29)
        }.timeInMillis
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA)
        /**
         * Slashes become dashes so a slash-separated date query can match the dash-separated
         * timestamp text.
         */
        val keyword = query.trim().replace('/', '-').lowercase(Locale.ROOT)
        val filtered = items.asSequence()
            .filter { period == 0 || it.time in start..now }
            // storage: 0 all, 1 uploaded, 2 not uploaded, 3 incidents
            .filter {
                storage == 0 ||
                    storage == 1 && it.uploaded || storage == 2 && !it.uploaded || storage == 3 && it.incident
            }
            .filter {
                // A keyword matches either the formatted local timestamp or the id, both compared
                // in lowercase.
                keyword.isEmpty() || format.format(Date(it.time)).contains(keyword) ||
                    it.id.lowercase(Locale.ROOT).contains(keyword)
            }
            .sortedWith(compareByDescending<Item> { it.time }.thenByDescending { it.id })
            .toList()
        /**
         * Ceiling division: 41 items give 3 pages, while 0 items still give 1 page.
         */
        val pages = maxOf(1, (filtered.size + PAGE_SIZE - 1) / PAGE_SIZE)
        /**
         * With 3 pages, a request for page 5 becomes 2 and a request for -1 becomes 0.
         */
        val index = requestedPage.coerceIn(0, pages - 1)
        return Page(filtered.drop(index * PAGE_SIZE).take(PAGE_SIZE), filtered.size, index, pages)
    }
}
