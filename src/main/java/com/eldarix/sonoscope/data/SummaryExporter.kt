/*
 * Turns a markdown summary plus saved frequency-response measurements into a paginated PDF, a
 * single tall PNG, or a plain markdown text. The two drawn outputs parse the markdown into a short
 * list of blocks, then call renderAll on a Sink: a hero band, the blocks, an appendix with one
 * chart and stats line per measurement, and a closing brand box. Each render step reads and
 * advances the shared cursor Sink.y, calling ensure first so PdfSink can start a new page. The
 * long image runs renderAll twice: once on MeasureSink to learn the height, then on ImageSink to
 * draw onto a bitmap of that height.
 */
package com.eldarix.sonoscope.data

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan

import com.eldarix.sonoscope.dsp.ResponseAnalyzer

import java.io.IOException
import java.io.OutputStream
import java.util.Locale

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * AI摘要导出：把markdown摘要 + 测量原始频响按统一视觉以 A4 版面渲染导出。
 *
 * 两种成品形态：分页PDF（续页页眉、水印、页码，正文逐行拆分跨页——见[drawWrapped]）
 * 与长图PNG（同一套布局写进单张自适应高度的画布，无分页边界）。两者共用同一份
 * 解析/渲染代码。[markdownDocument]另给无版面的原文md。
 *
 * 渲染：PDF 矢量文字；长图 ARGB 栅格。
 */
object SummaryExporter {

    /**
     * Page geometry is in points; the long image keeps these units and scales its canvas to
     * pixels.
     */
    private const val PAGE_W = 595f
    private const val PAGE_H = 842f          // A4 pt

    private val INK = Color.parseColor("#0B0B0B")
    private val BRAND_DARK = Color.parseColor("#0D366B")
    private val BRAND_MID = Color.parseColor("#256ABF")
    private val BRAND_LIGHT = Color.parseColor("#2A78D6")
    private val ACCENT_WARM = Color.parseColor("#EB6834")
    private val MUTED = Color.parseColor("#898781")
    private val ROW_ALT = Color.parseColor("#F9F9F7")
    private val QUOTE_BG = Color.parseColor("#FCFCFB")
    private val LINE = Color.parseColor("#C3C2B7")

    /** A code-fence line on its own, with or without a language name. */
    private val FENCE_LINE = Regex("^```[^`]*$")

    /**
     * Margins leave CONTENT_W = 595 - 54 - 54 = 487 pt for text, tables and charts.
     */
    private const val ML = 54f
    private const val MR = 54f
    private const val MT = 60f
    private const val MB = 56f
    private const val CONTENT_W = PAGE_W - ML - MR

    /**
     * Height of the gradient band at the top of the first page or image; drawHero puts the cursor
     * at 140 + 22 = 162 below it.
     */
    private const val HERO_H = 140f

    // ---- 块模型（摘要markdown的最小子集） ----

    private sealed interface Block
    /**
     * Only levels 2 and 3 are created here; renderHeading draws any level up to 2 in the larger
     * style.
     */
    private class Heading(val level: Int, val text: String) : Block
    private class Para(val text: String) : Block
    private class Bullet(val text: String) : Block
    /**
     * The label always ends in "." even when the source item used ")".
     */
    private class Numbered(val label: String, val text: String) : Block
    private class Quote(val text: String) : Block
    /**
     * Row 0 is drawn as the header; rows may have different cell counts.
     */
    private class Table(val rows: List<List<String>>) : Block

    // ---- 对外入口 ----

    @Throws(IOException::class)
    fun writePdf(os: OutputStream, markdown: String, measurements: List<SavedMeasurement>, labels: SummaryLabels) {
        // The first "# " line becomes the title; without one the label's default title is used.
        val (title, blocks) = parse(markdown, labels.defaultTitle)
        // Each chart is rendered once up front; a repeated id keeps only the last measurement's
        // bitmap.
        val charts = measurements.associate { it.id to chartBitmap(it) }
        val doc = PdfDocument()
        // The document is closed even when rendering or writing throws.
        try {
            val s = PdfSink(doc, title, labels)
            // A page must be open before renderAll, since it is what sets PdfSink.canvas and the
            // starting cursor.
            s.startPage()
            renderAll(s, title, blocks, measurements, charts, labels)
            // Closes the last page; every earlier page was closed by ensure.
            s.finishPage()
            doc.writeTo(os)
        } finally {
            doc.close()
        }
    }

    /** 长图PNG：同一套布局写进单张自适应高度的画布（无分页边界）。 */
    fun writeLongImage(os: OutputStream, markdown: String, measurements: List<SavedMeasurement>, labels: SummaryLabels) {
        val (title, blocks) = parse(markdown, labels.defaultTitle)
        val charts = measurements.associate { it.id to chartBitmap(it) }
        // 第一遍量高度（离屏布局，不上屏）
        val measure = MeasureSink()
        renderAll(measure, title, blocks, measurements, charts, labels)
        // Measured content height plus the bottom margin, in points.
        val totalH = measure.y + MB
        var scale = 2.0168068f   // 页宽约 1200px
        // Keeps the image near 14,000 px tall: totalH = 10,000 gives scale 1.4 (833 px wide), but
        // totalH = 20,000 hits the floor of 1 and stays 20,000 px.
        if (totalH * scale > 14_000f) {
            scale = max(1f, 14_000f / totalH)
        }
        val img = Bitmap.createBitmap((PAGE_W * scale).toInt(), (totalH * scale).toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(img)
        canvas.scale(scale, scale)
        canvas.drawColor(Color.WHITE)
        // Watermarks repeat every 640 pt from 380 pt down, drawn before the content so text paints
        // over them.
        var wy = 380f
        while (wy < totalH) {
            drawWatermark(canvas, PAGE_W / 2, wy, labels.watermark)
            wy += 640f
        }
        // Second pass with a fresh cursor; no paging applies to either sink, so it reproduces the
        // measured layout.
        renderAll(ImageSink(canvas), title, blocks, measurements, charts, labels)
        img.compress(Bitmap.CompressFormat.PNG, 100, os)
        img.recycle()
    }

    /** Markdown 文档：摘要原文 + 频响点位阵列附录。 */
    fun markdownDocument(markdown: String, measurements: List<SavedMeasurement>, labels: SummaryLabels): String = buildString {
        // The summary text is kept verbatim; only the appendix and brand line are appended.
        append(markdown.trim()).appendLine()
        if (measurements.isNotEmpty()) {
            append("\n## ").append(labels.appendixTitle).append('\n')
            for (m in measurements) {
                append("\n### ").append(m.name).append('\n')
                append("- Flatness ±%.1f dB (200 Hz–10 kHz)".format(Locale.US, m.flatnessDb)).append("\n- Bass / Treble −10 dB: ")
                append(hzText(m.bassExtensionHz)).append(" / ").append(hzText(m.trebleExtensionHz)).append("\n\n")
                // Same smoothing call and 1/6 argument as chartBitmap, so the listed values match
                // the drawn curve.
                val sm = ResponseAnalyzer.smooth(m.magsDb, 1f / 6f)
                // About 32 evenly spaced samples: 512 points give step 16, 100 points give step 3
                // (34 samples), and fewer than 32 points list all.
                val step = (m.freqs.size / 32).coerceAtLeast(1)
                for (i in m.freqs.indices step step) {
                    // Each sample prints as "roundedHz:dB " on one line.
                    append(m.freqs[i].roundToInt()).append(':').append("%.1f".format(Locale.US, sm[i])).append(' ')
                }
                append('\n')
            }
        }
        // The brand line is appended as a blockquote.
        append("\n> ").append(labels.brandLine).append('\n')
    }

    // ---- 解析：markdown子集 → 块列表 ----

    private fun parse(md: String, defaultTitle: String): Pair<String, List<Block>> {
        val blocks = mutableListOf<Block>()
        var title: String? = null
        // Consecutive plain lines collect here, joined by spaces, until a blank line or another
        // block type ends the paragraph.
        val para = StringBuilder()
        // Table rows collect until a blank or non-table line.
        val table = mutableListOf<List<String>>()

        fun flushPara() {
            if (para.isNotBlank()) blocks += Para(para.toString().trim())
            para.setLength(0)
        }
        fun flushTable() {
            if (table.isNotEmpty()) blocks += Table(table.toList())
            table.clear()
        }

        for (raw in md.lines()) {
            // A whole fence line matches FENCE_LINE and becomes empty, so it acts as a blank line;
            // content between fences is parsed like any other text.
            val line = raw.trim().replace(FENCE_LINE, "").removePrefix("```").trim()   // 吞掉围栏标记（保留围栏内内容）
            // A blank line ends both a pending paragraph and a pending table.
            if (line.isEmpty()) { flushPara(); flushTable(); continue }
            if (line.startsWith("|")) {
                flushPara()
                // "| a | b |" gives ["a", "b"], since every leading and trailing pipe is stripped
                // first.
                val cells = line.trim('|').split('|').map { it.trim() }
                // Alignment rows such as "|---|:--:|" are dropped; a row with an empty cell does
                // not match and is kept.
                if (cells.all { it.matches(Regex(":?-+:?")) }) continue
                table += cells
                continue
            }
            // Any non-table line closes the table before being parsed.
            flushTable()
            when {
                // "#### " and deeper match no prefix here and fall through to paragraph text.
                line.startsWith("### ") -> { flushPara(); blocks += Heading(3, line.drop(4).trim()) }
                line.startsWith("## ") -> { flushPara(); blocks += Heading(2, line.drop(3).trim()) }
                line.startsWith("# ") -> {
                    flushPara()
                    val t = line.drop(2).trim()
                    // The second and later "# " lines become level-2 headings.
                    if (title == null) title = t else blocks += Heading(2, t)   // 多余的#级按子标题处理
                }
                line.startsWith("- ") || line.startsWith("* ") || line.startsWith("+ ") -> {
                    flushPara(); blocks += Bullet(line.drop(2).trim())
                }
                line.startsWith("> ") -> { flushPara(); blocks += Quote(line.drop(2).trim()) }
                // Accepts "3. x" and "3) x"; "3.x" with no whitespace falls through to paragraph
                // text.
                Regex("^(\\d+)[.)]\\s+(.*)").containsMatchIn(line) -> {
                    flushPara()
                    val m = Regex("^(\\d+)[.)]\\s+(.*)").find(line)!!
                    blocks += Numbered(m.groupValues[1] + ".", m.groupValues[2].trim())
                }
                // Rules only end the paragraph; no block is emitted, so they leave just the usual
                // gap.
                line == "---" || line == "***" -> { flushPara() }   // 分隔线→留白
                else -> { if (para.isNotEmpty()) para.append(' '); para.append(line) }
            }
        }
        flushPara(); flushTable()
        // Returns the title and the blocks in source order.
        return (title ?: defaultTitle) to blocks
    }

    /** 行内 **加粗** / `代码` → 样式文本（其余 markdown 标记照字输出）。 */
    private fun styled(src: String): CharSequence {
        val sb = SpannableStringBuilder()
        var i = 0
        while (i < src.length) {
            when {
                // A matched pair is bolded with its markers removed; an unmatched "**" is copied
                // one character per pass, so it stays literal.
                src.startsWith("**", i) -> {
                    val j = src.indexOf("**", i + 2)
                    if (j > i) {
                        val start = sb.length
                        // Text inside a bold run is copied raw, so "`x`" inside "**…**" keeps its
                        // backticks.
                        sb.append(src, i + 2, j)
                        sb.setSpan(StyleSpan(Typeface.BOLD), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        i = j + 2
                        continue
                    }
                    sb.append(src[i])
                }
                src[i] == '`' -> {
                    val j = src.indexOf('`', i + 1)
                    // An unmatched backtick is copied as-is.
                    if (j > i) {
                        val start = sb.length
                        sb.append(src, i + 1, j)
                        sb.setSpan(TypefaceSpan("monospace"), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        // Code spans get both a monospace face and the brand color.
                        sb.setSpan(ForegroundColorSpan(BRAND_MID), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        i = j + 1
                        continue
                    }
                    sb.append(src[i])
                }
                else -> sb.append(src[i])
            }
            i++
        }
        return sb
    }

    // ---- 渲染（PDF分页 / 图片长画布 各走同一套） ----

    /** 输出目标：自带一块高度游标；[ensure]在PDF里触发分页，在图片里不做任何事。 */
    private abstract class Sink {
        /**
         * PdfSink swaps this for each new page; the other sinks fix it at construction.
         */
        abstract val canvas: Canvas
        /**
         * Vertical cursor in points from the top of the current page or canvas; every render step
         * draws at y and then advances it.
         */
        var y = 0f
        open fun ensure(h: Float) {}
    }

    private class PdfSink(
        private val doc: PdfDocument,
        private val headerText: String,
        private val labels: SummaryLabels,
    ) : Sink() {
        /**
         * Unset until startPage runs.
         */
        override lateinit var canvas: Canvas
        private var page: PdfDocument.Page? = null
        private var pageNum = 0

        fun startPage() {
            pageNum++
            val p = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_W.toInt(), PAGE_H.toInt(), pageNum).create())
            page = p
            canvas = p.canvas
            // 水印 + 页码
            drawWatermark(canvas, PAGE_W / 2, PAGE_H / 2, labels.watermark)
            // Footer sits 28 pt above the page bottom and shows the watermark text plus the page
            // number.
            canvas.drawText(
                labels.watermark + " · " + pageNum,
                PAGE_W / 2, PAGE_H - 28f,
                tp(7.5f, MUTED).apply { textAlign = Paint.Align.CENTER },
            )
            // Continuation pages get the title at 34 pt and a rule at 40 pt, and content starts at
            // MT = 60.
            if (pageNum > 1) {
                // 续页页眉
                canvas.drawText(headerText, ML, MT - 26f, tp(7.5f, MUTED))
                canvas.drawLine(ML, MT - 20f, PAGE_W - MR, MT - 20f, strokePaint(LINE, 0.6f))
                y = MT
            } else {
                y = 0f   // 首页竖向由 drawHero 接管
            }
        }

        fun finishPage() {
            // No page open means nothing to finish.
            val p = page ?: return
            doc.finishPage(p)
        }

        /**
         * Bottom limit is 842 - 56 = 786: at y = 770 a request of 20 pt starts a new page with y =
         * 60. It checks once, so a block taller than a fresh page still draws past the margin.
         */
        override fun ensure(h: Float) {
            if (y + h > PAGE_H - MB) {
                finishPage()
                startPage()
            }
        }
    }

    /**
     * ensure stays a no-op, so everything lands on one canvas.
     */
    private class ImageSink(override val canvas: Canvas) : Sink()

    /** 离屏量高：画到 1×1 的占位画布上，只为累加游标。 */
    private class MeasureSink : Sink() {
        /**
         * Drawing onto one pixel is cut away; only the cursor moves.
         */
        override val canvas: Canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
    }

    private fun renderAll(
        s: Sink,
        title: String,
        blocks: List<Block>,
        measurements: List<SavedMeasurement>,
        charts: Map<String, Bitmap>,
        labels: SummaryLabels,
    ) {
        // hero（首页/长图顶部一样）
        drawHero(s, title, labels)
        // Fixed order: hero, summary blocks, appendix heading with one section per measurement,
        // then the brand box.
        for (b in blocks) renderBlock(s, b)
        if (measurements.isNotEmpty()) {
            renderHeading(s, Heading(2, labels.appendixTitle))
            // A missing chart bitmap is passed as null and renderMeasurement then leaves out the
            // image.
            for (m in measurements) renderMeasurement(s, m, charts[m.id])
        }
        renderBrandBox(s, labels.brandLine)
    }

    private fun drawHero(s: Sink, title: String, labels: SummaryLabels) {
        val c = s.canvas
        // 渐变顶带
        c.drawRect(0f, 0f, PAGE_W, HERO_H, Paint().apply {
            // Gradient runs diagonally from the band's top-left corner to its bottom-right corner.
            shader = LinearGradient(0f, 0f, PAGE_W, HERO_H, BRAND_DARK, BRAND_LIGHT, Shader.TileMode.CLAMP)
        })
        // kicker
        c.drawText(
            labels.kicker.uppercase(Locale.US),
            ML, 46f,
            tp(8f, Color.argb(200, 255, 255, 255), true).apply { letterSpacing = 0.18f },
        )
        // 标题（同时作为续页页眉）
        val titlePaint = tp(20f, Color.WHITE, true)
        // The title may wrap to several lines within the content width.
        val titleLayout = layout(styled(title), titlePaint, CONTENT_W)
        c.save()
        c.translate(ML, MT)
        titleLayout.draw(c)
        c.restore()
        // The accent bar sits 6 pt under the title and is 3 pt tall (rule to meta) and 34 pt wide.
        val rule = MT + titleLayout.height + 6f
        val meta = MT + titleLayout.height + 9f
        c.drawRect(ML, rule, ML + 34f, meta, Paint().apply { color = ACCENT_WARM })
        // Baseline follows the bar but is capped at 122 pt inside the band: title height 25 gives
        // 113, height 50 gives min(122, 138) = 122.
        c.drawText(labels.metaLine, ML, min(HERO_H - 18f, meta + 19f), tp(9f, Color.argb(220, 255, 255, 255)))
        // The cursor after the hero is fixed and does not depend on the title's height.
        s.y = HERO_H + 22f
    }

    private fun renderBlock(s: Sink, b: Block) {
        when (b) {
            is Heading -> renderHeading(s, b)
            is Para -> {
                // Paragraphs may split across pages line by line via drawWrapped.
                drawWrapped(s, styled(b.text), tp(10f, INK), ML, CONTENT_W, lineSpacing = 1.5f)
                s.y += 7f
            }
            is Bullet -> {
                // Reserves room for the first line so the bullet dot and its text start on the
                // same page.
                s.ensure(16f)
                // The dot is centered 7.5 pt below the cursor, level with the first line's text.
                s.canvas.drawCircle(ML + 6f, s.y + 7.5f, 1.8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BRAND_LIGHT })
                drawWrapped(s, styled(b.text), tp(10f, INK), ML + 16f, CONTENT_W - 16f, lineSpacing = 1.45f)
                s.y += 4f
            }
            is Numbered -> {
                s.ensure(16f)
                val lp = tp(10f, BRAND_MID, bold = true)
                // Label baseline is 11 pt below the cursor, in the 20 pt gutter left of the item
                // text.
                s.canvas.drawText(b.label, ML, s.y + 11f, lp)
                drawWrapped(s, styled(b.text), tp(10f, INK), ML + 20f, CONTENT_W - 20f, lineSpacing = 1.45f)
                s.y += 4f
            }
            is Quote -> renderQuote(s, b)
            is Table -> renderTable(s, b)
        }
    }

    private fun renderHeading(s: Sink, h: Heading) {
        // Headings up to level 2 add 10 pt above and reserve 64 pt, more than the heading itself,
        // so there is room for following content on the same page.
        if (h.level <= 2) {
            s.y += 10f
            s.ensure(64f)
            val paint = tp(13f, BRAND_DARK, bold = true)
            val layout = layout(styled(h.text), paint, CONTENT_W - 12f)
            // The accent bar is 4 pt wide and spans the heading's full wrapped height.
            s.canvas.drawRect(ML, s.y + 1f, ML + 4f, s.y + layout.height + 3f, Paint().apply { color = BRAND_MID })
            s.canvas.save()
            s.canvas.translate(ML + 12f, s.y)
            layout.draw(s.canvas)
            s.canvas.restore()
            s.y += layout.height + 9f
        } else {
            // Level-3 headings reserve 50 pt and draw a rule under the text.
            s.y += 6f
            s.ensure(50f)
            val paint = tp(11f, BRAND_MID, bold = true)
            val layout = layout(styled(h.text), paint, CONTENT_W)
            s.canvas.save()
            s.canvas.translate(ML, s.y)
            layout.draw(s.canvas)
            s.canvas.restore()
            s.y += layout.height + 3f
            s.canvas.drawLine(ML, s.y, ML + CONTENT_W, s.y, strokePaint(LINE, 0.6f))
            s.y += 7f
        }
    }

    private fun renderQuote(s: Sink, q: Quote) {
        val pad = 7f
        val paint = tp(9.5f, INK)
        // The quote is laid out as one piece and kept whole, not split line by line like
        // drawWrapped.
        val layout = layout(styled(q.text), paint, CONTENT_W - 26f)
        val h = layout.height + pad * 2
        s.ensure(h + 6f)
        // Background box first, then the warm 3 pt bar on the left edge, then the text on top.
        s.canvas.drawRoundRect(RectF(ML, s.y, ML + CONTENT_W, s.y + h), 3f, 3f, Paint().apply { color = QUOTE_BG })
        s.canvas.drawRect(ML, s.y, ML + 3f, s.y + h, Paint().apply { color = ACCENT_WARM })
        s.canvas.save()
        s.canvas.translate(ML + 14f, s.y + pad)
        layout.draw(s.canvas)
        s.canvas.restore()
        s.y += h + 8f
    }

    private fun renderTable(s: Sink, t: Table) {
        if (t.rows.isEmpty()) return
        // Column count comes from the longest row; shorter rows get empty cells below.
        val cols = t.rows.maxOf { it.size }
        // 列宽按内容字符数比例分，钳到 [4,26] 字再归一
        val weights = FloatArray(cols) { c ->
            t.rows.maxOf { it.getOrNull(c)?.length ?: 0 }.coerceIn(4, 26).toFloat()
        }
        val wsum = weights.sum()
        val colW = FloatArray(cols) { CONTENT_W * weights[it] / wsum }
        val cellPad = 5f
        s.y += 4f
        t.rows.forEachIndexed { ri, row ->
            val head = ri == 0
            val paint = if (head) tp(8.5f, Color.WHITE, bold = true) else tp(8.5f, INK)
            val layouts = (0 until cols).map { ci ->
                val cellText = row.getOrNull(ci).orEmpty()
                layout(styled(cellText), paint, colW[ci] - 2 * cellPad)
            }
            // Row height is the tallest cell plus 5 pt padding above and below.
            val rowH = layouts.maxOf { it.height } + 2 * cellPad
            // Each row checks space on its own, so a table can break between rows; the header is
            // drawn only as row 0.
            s.ensure(rowH + 2f)
            // After the header row, even-indexed rows get the alternate fill and odd ones stay
            // white.
            val bg = when {
                head -> BRAND_MID
                ri % 2 == 0 -> ROW_ALT
                else -> Color.WHITE
            }
            s.canvas.drawRect(ML, s.y, ML + CONTENT_W, s.y + rowH, Paint().apply { color = bg })
            var x = ML
            for (ci in 0 until cols) {
                s.canvas.save()
                s.canvas.translate(x + cellPad, s.y + cellPad)
                layouts[ci].draw(s.canvas)
                s.canvas.restore()
                x += colW[ci]
            }
            // Only the outer border of each row is stroked, after the text; columns get no divider
            // lines.
            s.canvas.drawRect(ML, s.y, ML + CONTENT_W, s.y + rowH, strokePaint(LINE, 0.5f))
            s.y += rowH
        }
        s.y += 10f
    }

    private fun renderMeasurement(s: Sink, m: SavedMeasurement, chart: Bitmap?) {
        // 章节整体尽量不被页边切成半截：预留标题+一张图的高度
        s.ensure(332.72f)
        renderHeading(s, Heading(3, m.name))
        if (chart != null) {
            // Scales the bitmap to the content width at its own aspect: 1460×820 px becomes 487 ×
            // 820 / 1460 ≈ 273.5 pt.
            val chartH = CONTENT_W * chart.height / chart.width
            s.ensure(chartH + 20f)
            s.canvas.drawBitmap(chart, null, RectF(ML, s.y, ML + CONTENT_W, s.y + chartH), Paint(Paint.FILTER_BITMAP_FLAG))
            s.y += chartH + 4f
        }
        val stats = "Flatness ±%.1f dB (200 Hz–10 kHz)   Bass −10 dB: %s   Treble −10 dB: %s".format(
            Locale.US, m.flatnessDb, hzText(m.bassExtensionHz), hzText(m.trebleExtensionHz),
        )
        // Plain text is passed here, so no inline markdown styling applies to the stats line.
        drawWrapped(s, stats, tp(8.5f, MUTED), ML, CONTENT_W, lineSpacing = 1.3f)
        s.y += 10f
    }

    private fun renderBrandBox(s: Sink, brandLine: String) {
        s.y += 8f
        val paint = tp(9f, BRAND_MID, bold = true)
        paint.textAlign = Paint.Align.LEFT
        // The layout's ALIGN_CENTER centers the text within CONTENT_W - 24 pt, which is indexed 12
        // pt in from the box edge.
        val layout = layout(styled(brandLine), paint, CONTENT_W - 24f, Layout.Alignment.ALIGN_CENTER)
        // The box is the text height plus 8 pt padding above and below, and it is kept whole on
        // one page.
        val h = layout.height + 16f
        s.ensure(h)
        s.canvas.drawRoundRect(RectF(ML, s.y, ML + CONTENT_W, s.y + h), 4f, 4f, Paint().apply { color = ROW_ALT })
        s.canvas.save()
        s.canvas.translate(ML + 12f, s.y + 8f)
        layout.draw(s.canvas)
        s.canvas.restore()
        s.y += h
    }

    // ---- 版面/绘原语 ----

    private fun drawWatermark(c: Canvas, cx: Float, cy: Float, text: String) {
        // Alpha 16 of 255 keeps the watermark faint behind the content.
        val p = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 42f
            typeface = Typeface.DEFAULT_BOLD
            color = BRAND_MID
            alpha = 16
            textAlign = Paint.Align.CENTER
        }
        c.save()
        // Rotating about (cx, cy) turns the text in place around its anchor.
        c.rotate(-28f, cx, cy)
        c.drawText(text, cx, cy, p)
        c.restore()
    }

    private fun tp(size: Float, color: Int, bold: Boolean = false) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        this.color = color
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    private fun strokePaint(color: Int, width: Float) = Paint().apply {
        this.color = color; strokeWidth = width; style = Paint.Style.STROKE
    }

    /**
     * Width is truncated to whole points and kept at least 1, so a very narrow table column minus
     * padding still lays out.
     */
    private fun layout(text: CharSequence, paint: TextPaint, width: Float, align: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL) =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, max(1, width.toInt()))
            .setAlignment(align)
            .setLineSpacing(0f, 1.25f)
            .setIncludePad(false)
            .build()

    /**
     * 逐行粒度排版：PDF里逐行前 [Sink.ensure] 真实高度，放得下就画、放不下就分页
     * （不把整段推到下一页）；长图一段画到底，只累加游标。
     */
    private fun drawWrapped(s: Sink, text: CharSequence, paint: TextPaint, x: Float, width: Float, lineSpacing: Float) {
        // The whole text is laid out once with the caller's line spacing; each pass below draws
        // only a range of its lines.
        val probe = StaticLayout.Builder.obtain(text, 0, text.length, paint, max(1, width.toInt()))
            .setLineSpacing(0f, lineSpacing)
            .setIncludePad(false)
            .build()
        var i = 0
        while (i < probe.lineCount) {
            val lh = probe.getLineBottom(i) - probe.getLineTop(i)
            s.ensure(lh.toFloat())   // PDF：放不下自动开新页
            // Room left on the current PDF page after ensure; the image and measure sinks ignore
            // it.
            val pageBudget = PAGE_H - MB - s.y
            // 把"放得下"的连续行划成本轮一段（PDF在预算处切段，图片一段到底）
            var j = i
            var h = 0f
            while (j < probe.lineCount) {
                val needed = (probe.getLineBottom(j) - probe.getLineTop(j)).toFloat()
                // Only PdfSink stops at the page budget; other sinks take every remaining line in
                // one pass.
                if (s is PdfSink && h + needed > pageBudget) break
                h += needed
                j++
            }
            // Forces at least one line per pass so the loop always progresses, even if a line is
            // taller than the budget.
            if (j == i) j = i + 1   // 单行兜底
            val top = probe.getLineTop(i).toFloat()
            val bottom = probe.getLineBottom(j - 1).toFloat()
            s.canvas.save()
            // Shifts the layout so line i's top lands at the cursor.
            s.canvas.translate(x, s.y - top)
            // Hides the layout's lines outside i until j - 1, since draw paints all of them.
            s.canvas.clipRect(0f, top, width, bottom)   // 放不下的后续行由下一页再收
            probe.draw(s.canvas)
            s.canvas.restore()
            // Example: five 15 pt lines at y = 750 fit two (budget 36), y = 780; the next
            // ensure(15) starts a new page and the last three go at y = 60.
            s.y += bottom - top
            i = j
        }
    }

    // ---- 频响曲线图 → Bitmap（对数频率轴） ----

    private fun chartBitmap(m: SavedMeasurement): Bitmap {
        // Pixel size of the chart bitmap; renderMeasurement scales it to the content width.
        val w = 1460
        val h = 820
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)
        val sm = ResponseAnalyzer.smooth(m.magsDb, 1f / 6f)
        // The plot area leaves 90 px on the left and at the bottom for axis labels, and 40 px on
        // the top and right.
        val left = 90f
        val top = 40f
        val right = w - 40f
        val bottom = h - 90f
        val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = MUTED; textSize = 26f }
        val grid = Paint().apply { color = Color.parseColor("#E1E0D9"); strokeWidth = 2f }
        val axis = Paint().apply { color = LINE; strokeWidth = 3f }
        val curve = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = BRAND_LIGHT
            strokeWidth = 5f
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
        // The range uses only finite smoothed values.
        var lo = Float.MAX_VALUE
        var hi = -Float.MAX_VALUE
        for (v in sm) {
            if (v.isFinite()) {
                lo = min(lo, v)
                hi = max(hi, v)
            }
        }
        // No finite values at all falls back to a -20…10 dB axis.
        if (lo > hi) {
            lo = -20f
            hi = 10f
        }
        // 纵轴取 5 dB 整格，跨度限制在 20~50 dB
        var yMax = ceil((hi + 1f) / 5f) * 5f
        var yMin = floor((lo - 1f) / 5f) * 5f
        // Example: lo = -40, hi = 5 give yMax 10 and yMin -45, raised to -40 for a 50 dB span;
        // values below are clamped by yOf.
        yMin = max(yMin, yMax - 50f)
        if (yMax - yMin < 20f) {
            val mid = (yMax + yMin) / 2f
            yMax = mid + 10f
            yMin = mid - 10f
        }
        // Spans up to 30 dB get 5 dB gridlines, and wider ones 10 dB.
        val stepDb = if (yMax - yMin <= 30f) 5f else 10f

        // Log frequency axis: 20 Hz maps to left, 20 kHz (20 × 1000) to right, and 1 kHz about 57%
        // across.
        fun xOf(hz: Float) = left + (right - left) * (ln(hz / 20f) / ln(1000f))
        // dB is clamped into the range first, with yMax at the top edge.
        fun yOf(db: Float) = top + (bottom - top) * (1f - (db.coerceIn(yMin, yMax) - yMin) / (yMax - yMin))

        val ticks = floatArrayOf(20f, 50f, 100f, 200f, 500f, 1000f, 2000f, 5000f, 10000f, 20000f)
        for (f in ticks) {
            c.drawLine(xOf(f), top, xOf(f), bottom, grid)
        }
        var db = yMin
        label.textAlign = Paint.Align.RIGHT
        // The 0.01 tolerance keeps the top gridline despite float error from repeated addition.
        while (db <= yMax + 0.01f) {
            c.drawLine(left, yOf(db), right, yOf(db), grid)
            c.drawText(db.roundToInt().toString(), left - 12f, yOf(db) + 9f, label)
            db += stepDb
        }
        label.textAlign = Paint.Align.CENTER
        for (f in ticks) {
            c.drawText(
                if (f < 1000f) f.roundToInt().toString() else (f / 1000f).roundToInt().toString() + "k",
                xOf(f), bottom + 38f, label,
            )
        }
        c.drawLine(left, top, left, bottom, axis)
        c.drawLine(left, bottom, right, bottom, axis)
        val path = Path()
        // Assumes the smoothed array has an entry for each frequency index; x is not clamped, so
        // points outside 20 Hz–20 kHz lie beyond the plot edges.
        for (i in m.freqs.indices) {
            val px = xOf(m.freqs[i])
            val py = yOf(sm[i])
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        c.drawPath(path, curve)
        return bmp
    }

    /**
     * The 999.5 cutoff keeps 999.6 Hz from printing as "1000 Hz": it becomes "1.0 kHz", while
     * 999.4 stays "999 Hz".
     */
    private fun hzText(f: Float): String =
        if (f < 999.5f) f.roundToInt().toString() + " Hz" else "%.1f kHz".format(Locale.US, f / 1000f)
}
