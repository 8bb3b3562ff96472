/*
 * Shows a dialog that lists recorded driving videos and lets the user filter, page through, play,
 * share, delete or protect them. refresh() reads the video files on a background thread and builds
 * one Item per file, then posts the results back to the main thread. A generation counter there
 * discards results from a load that has been superseded. render() hands the full list, the search
 * text, both spinner positions and the page index to PlaiDriveLibraryIndex.page, then rebuilds the
 * visible rows grouped by day. Actions that change files call changed() and then refresh().
 * Dismissal shuts down the executor, so refresh() does nothing afterwards, even if the dialog is
 * shown again.
 */
package com.obneren.aismall

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.obneren.aismall.PlaiDriveLibraryIndex.Item
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min

/**
 * The changed callback runs after every protect or delete attempt, so the caller can update its
 * own view of the stored videos.
 */
class PlaiDriveLibraryDialog(
    private val activity: Activity,
    private val changed: () -> Unit,
) : Dialog(activity) {
    private val ink = Color.rgb(23, 49, 73)
    private val blue = Color.rgb(30, 97, 193)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Uses a single thread, so file scans run one after another and never in parallel.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Bumped by each refresh() and by dismissal; a posted load result is applied only if its
     * captured number still equals this value.
     */
    private var generation = 0
    /**
     * Blocks overlapping refreshes and is cleared only when a current (non-superseded) result is
     * handled on the main thread.
     */
    private var loading = false
    /**
     * Holds the full, unfiltered list; filtering and paging happen in render() on every call.
     */
    private var items = emptyList<Item>()
    /**
     * Maps each file name (the Item id) to its File, so play, share, delete and protect can find
     * the file behind a row.
     */
    private var files = emptyMap<String, File>()
    private val root = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(14), dp(18), dp(12))
        setBackgroundColor(Color.rgb(243, 247, 251))
    }
    private val summary = label("영상 목록을 불러오는 중…", 12f)
    private val search = EditText(activity).apply {
        hint = "날짜·시간 검색 · 예: 09-11"
        textSize = 14f
        setTextColor(ink)
        setHintTextColor(Color.rgb(94, 115, 135))
        isSingleLine = true
        setPadding(dp(12), 0, dp(12), 0)
        background = shape(Color.WHITE)
        contentDescription = "주행 영상 날짜 또는 시간 검색"
    }
    private val period = Spinner(activity)
    private val storage = Spinner(activity)
    private val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val scroll = ScrollView(activity).apply {
        isFillViewport = true
        addView(rows)
    }
    private val pageText = label("", 12f)
    /**
     * These click lambdas run only after construction, and render() replaces pageIndex with
     * whatever index the page result reports.
     */
    private val previous = action("이전", false) { pageIndex--; render() }
    private val next = action("다음", false) { pageIndex++; render() }
    private var pageIndex = 0

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label("주행 영상 보관함", 21f, true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(action("닫기", false) { dismiss() })
        })
        root.addView(summary, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) })
        root.addView(search, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)))
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(7), 0, dp(7))
            setupSpinner(period, listOf("전체 기간", "오늘", "최근 7일", "최근 30일"), "녹화 기간")
            setupSpinner(storage, listOf("전체 저장 상태", "Cloud 저장됨", "휴대폰만 저장", "사고영상"), "영상 저장 상태")
            addView(period, LinearLayout.LayoutParams(0, dp(48), 1f))
            addView(storage, LinearLayout.LayoutParams(0, dp(48), 1.2f))
        })
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label("최근 순 · 날짜별 · 20개씩", 12f), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(action("새로고침", false) { refresh() })
        })
        root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(8), 0, 0)
            addView(previous)
            addView(pageText, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            pageText.gravity = Gravity.CENTER
            addView(next)
        })
        setContentView(root)
        // Bumping generation makes any in-flight result stale, and clearing the handler drops
        // results that are already queued.
        setOnDismissListener {
            generation++
            handler.removeCallbacksAndMessages(null)
            io.shutdownNow()
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Any edit to the search text returns the view to the first page.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { pageIndex = 0; render() }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        // Resizing keeps the list above the keyboard, and the keyboard starts hidden.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    override fun show() {
        super.show()
        val metrics = activity.resources.displayMetrics
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The width is the screen width minus 16dp, capped at 600dp. For example, a 1080px-wide
        // screen at density 3 gives min(1032, 1800) = 1032px; the height is 90% of the screen.
        window?.setLayout(min(metrics.widthPixels - dp(16), dp(600)), (metrics.heightPixels * .9).toInt())
        // Must come after super.show(), because refresh() returns early unless the dialog is
        // showing.
        refresh()
    }

    fun refresh() {
        if (!isShowing || loading || io.isShutdown) return
        loading = true
        summary.text = "영상 목록을 확인하는 중…"
        // For example, if generation is 4, this load captures 5; a dismissal meanwhile makes it 6,
        // and the result is ignored.
        val run = ++generation
        io.execute {
            runCatching {
                val videos = PlaiDriveFiles.videos(activity)
                val loaded = videos.map {
                    // Uses createdAt from the stored metadata when present, otherwise the file's
                    // last-modified time; uploaded defaults to false.
                    val local = PlaiDriveFiles.metadata(it)
                    Item(it.name, local.optLong("createdAt", it.lastModified()), it.length(), local.optBoolean("uploaded"), PlaiDriveFiles.isIncident(it))
                }
                // Bundles the items, a name-to-file lookup and the total bytes used, so the main
                // thread can swap all of them in together.
                Triple(loaded, videos.associateBy { it.name }, PlaiDriveFiles.bytes(activity))
            }.also { result -> handler.post {
                // Results of a load superseded by a newer refresh or a dismissal are dropped.
                if (run == generation && isShowing) {
                loading = false
                result.onSuccess { (loaded, map, used) ->
                    items = loaded; files = map
                    // Used bytes are shown in decimal gigabytes; for example, 2,345,000,000 bytes
                    // becomes "2.35 / 10GB".
                    summary.text = "${loaded.size}개 · 휴대폰 %.2f / 10GB\n사고영상 ${loaded.count { it.incident }}개 보호 · 일반 영상만 순환 교체".format(Locale.KOREA, used / 1_000_000_000.0)
                    render()
                }
                // On failure, the previous items and files stay in place, and only the summary
                // changes.
                result.onFailure { summary.text = "목록을 읽지 못했습니다. 새로고침해 주세요." }
            } } }
        }
    }
    private fun setupSpinner(spinner: Spinner, options: List<String>, description: String) {
        spinner.contentDescription = description
        spinner.adapter = object : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, options) {
            // Colours only the collapsed spinner view; dropdown rows use the platform layout set
            // just below.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                super.getView(position, convertView, parent).also { (it as? TextView)?.setTextColor(ink) }
        }.apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { pageIndex = 0; render() }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    private fun render() {
        // Spinner positions can be -1 when nothing is selected, so they are raised to 0, the "all"
        // option.
        val page = PlaiDriveLibraryIndex.page(items, search.text.toString(), period.selectedItemPosition.coerceAtLeast(0), storage.selectedItemPosition.coerceAtLeast(0), pageIndex)
        pageIndex = page.index; rows.removeAllViews()
        // Next is enabled only while another page remains; for example, index 2 of 3 pages gives 3
        // < 3, so it is disabled.
        previous.isEnabled = pageIndex > 0; next.isEnabled = pageIndex + 1 < page.pages
        previous.alpha = if (previous.isEnabled) 1f else .4f; next.alpha = if (next.isEnabled) 1f else .4f
        pageText.text = "${pageIndex + 1} / ${page.pages}페이지 · ${page.total}개"
        val day = SimpleDateFormat("yyyy.MM.dd EEEE", Locale.KOREA)
        val time = SimpleDateFormat("HH:mm:ss", Locale.KOREA)
        // Items are walked in page order, and a day header is added only when the formatted day
        // differs from the previous item's, so same-day rows share one header.
        var lastDay = ""
        // Separates "no videos at all" from "filters matched nothing" by checking the unfiltered
        // list.
        if (page.items.isEmpty()) rows.addView(label(if (items.isEmpty()) "완료된 주행 영상이 없습니다.\n녹화가 저장되면 여기에 표시됩니다." else "조건에 맞는 영상이 없습니다.\n검색어나 필터를 바꿔 주세요.", 15f).apply {
            setPadding(dp(8), dp(24), dp(8), dp(24))
        })
        page.items.forEach { item ->
            val nextDay = day.format(Date(item.time))
            if (nextDay != lastDay) { lastDay = nextDay; rows.addView(label(nextDay, 13f, true).apply { setPadding(dp(2), dp(16), 0, dp(9)) }) }
            rows.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(13), dp(12), dp(13), dp(9)); background = shape(Color.WHITE)
                addView(LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(label(time.format(Date(item.time)), 19f, true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    addView(label(if (item.uploaded) "Cloud 저장됨" else "휴대폰 저장", 11f, true).apply {
                        setTextColor(if (item.uploaded) Color.rgb(8, 105, 81) else Color.rgb(130, 79, 12))
                        setPadding(dp(8), dp(5), dp(8), dp(5))
                        background = shape(if (item.uploaded) Color.rgb(224, 246, 236) else Color.rgb(255, 240, 212))
                    })
                })
                if (item.incident) addView(label("🔒 사고영상 · 자동 덮어쓰기 안 됨", 12f, true).apply {
                    setTextColor(Color.rgb(173, 54, 32)); setPadding(0, dp(8), 0, 0)
                })
                addView(label("MP4 · %.1f MB".format(Locale.KOREA, item.bytes / 1_000_000.0), 12f).apply { setPadding(0, dp(5), 0, dp(8)) })
                addView(LinearLayout(activity).apply {
                    addView(action("▶ 재생", true) { open(item, false) }, LinearLayout.LayoutParams(0, dp(46), 1f))
                    addView(action("공유", false) { open(item, true) }, LinearLayout.LayoutParams(0, dp(46), 1f).apply { leftMargin = dp(6) })
                    addView(action("삭제", false) { remove(item) }.apply { setTextColor(Color.rgb(162, 49, 57)) }, LinearLayout.LayoutParams(0, dp(46), .8f).apply { leftMargin = dp(6) })
                })
                // Shown only for unprotected videos. A missing file or a false result from protect
                // makes check() throw its message, which the toast then shows.
                if (!item.incident) addView(action("사고영상으로 보호", false) {
                    runCatching {
                        val file = files[item.id]
                        check(file != null && PlaiDriveFiles.protect(activity, file)) { "이미 순환 교체된 영상입니다." }
                        // Upload scheduling, the callback and the reload run only after protection
                        // succeeds.
                        PlaiDriveUploadJob.schedule(activity)
                        changed(); refresh()
                    }.onFailure { toast(it.message ?: "사고영상 보호에 실패했습니다.") }
                }, LinearLayout.LayoutParams(MATCH_PARENT, dp(44)).apply { topMargin = dp(7) })
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(9) })
        }
        // Posted so the scroll happens after the new rows are laid out, returning each new page to
        // its top.
        scroll.post { scroll.scrollTo(0, 0) }
    }

    private fun open(item: Item, share: Boolean) {
        // A missing entry or a deleted file reloads the list, so the stale row disappears.
        val file = files[item.id]?.takeIf(File::exists) ?: run { toast("이미 순환 교체된 영상입니다."); refresh(); return }
        runCatching {
            // The authority must match a FileProvider the app declares, or getUriForFile throws
            // and the toast is shown.
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
            val intent = if (share) Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, uri)
            else Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4")
            // The read-permission flag lets the chosen app open the content URI; if no app can
            // handle the intent, the failure toast is shown.
            activity.startActivity(Intent.createChooser(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "주행 영상"))
        }.onFailure { toast("영상을 열 앱을 찾지 못했습니다.") }
    }

    private fun remove(item: Item) {
        val file = files[item.id] ?: return
        AlertDialog.Builder(activity)
            .setTitle("휴대폰 영상 삭제")
            .setMessage(if (item.incident) "자동 삭제가 금지된 사고영상입니다.\n이 보호 영상을 직접 삭제할까요?\nCloud에 저장된 영상은 유지됩니다." else "이 영상을 휴대폰에서 삭제할까요?\nCloud에 저장된 영상은 유지됩니다.")
            .setNegativeButton("취소", null)
            .setPositiveButton("삭제") { _, _ ->
                if (!PlaiDriveFiles.remove(activity, file, item.incident)) toast("업로드 중이거나 이미 교체·보호된 영상입니다.")
                // Runs whether or not the removal succeeded, so the list is re-read either way.
                changed(); refresh()
            }.show()
    }

    private fun label(value: String, size: Float, bold: Boolean = false) = TextView(activity).apply {
        text = value; textSize = size; setTextColor(ink); if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /**
     * Primary buttons are filled blue with white text; others are light with blue text. Each has a
     * 44dp minimum height.
     */
    private fun action(value: String, primary: Boolean = false, click: () -> Unit) = Button(activity).apply {
        text = value; textSize = 12f; isAllCaps = false; minWidth = dp(60); minimumWidth = dp(60); minHeight = dp(44)
        setPadding(dp(8), 0, dp(8), 0); setTextColor(if (primary) Color.WHITE else blue)
        background = shape(if (primary) blue else Color.rgb(230, 238, 250)); setOnClickListener { click() }
    }

    private fun shape(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(12).toFloat() }
    /**
     * Truncates toward zero; for example, 18dp at density 2.75 gives 49.5, which becomes 49px.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
    private fun toast(message: String) = Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
}
