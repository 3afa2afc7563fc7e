/*
 * Round-trips the app's local stores through Robolectric's Application: measurements with a draft
 * slot, pipeline settings in shared preferences, calibration files, chats, and the summary
 * exporter. Where persistence matters, a test writes through one instance and reads through a new
 * one. That way the data must come back from storage rather than from the same object. result
 * builds a measurement from a fixed spectrum and is called again wherever a value is compared, so
 * repeated calls must give equal output.
 */
package com.eldarix.sonoscope.data

import android.content.Context
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class DataStoresTest {
    /**
     * A getter, so each access returns the current test's Application.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * The first 20 points sit 12 dB below the rest. copy fills in the RT60 and mic fields so their
     * persistence is checked too.
     */
    private fun result() = ResponseAnalyzer.fromSpectrum(
        FloatArray(ResponseAnalyzer.POINTS) { if (it < 20) -12f else 0f }, "music", "Track 1", null, 44_100, calibrated = true,
    ).copy(rt60Seconds = 0.4f, rt60Method = "T20", micLabel = "UMIK-1", micKind = "usb")

    @Test
    fun measurementStoreSavesListsRenamesDeletesAndKeepsADraft() {
        val store = MeasurementStore(context)
        // Only the first save gets a project id, which get(a.id) must keep.
        val a = store.save("Left", result(), projectId = "p1")
        val b = store.save("Right", result())
        assertEquals(setOf(a.id, b.id), store.list().map { it.id }.toSet())
        val got = store.get(a.id)!!
        assertEquals("Left", got.name); assertEquals("p1", got.projectId); assertEquals("T20", got.rt60Method)
        assertArrayEquals(result().magsDb, got.magsDb, 1e-4f)
        store.rename(a.id, "Left tweeter")
        assertEquals("Left tweeter", store.list().single { it.id == a.id }.name)
        store.delete(b.id)
        // After the delete, only a remains and get(b.id) returns null.
        assertEquals(listOf(a.id), store.list().map { it.id })
        assertNull(store.get(b.id))

        store.saveDraft(result())
        // The draft is read through a new store instance, so it must come from storage.
        val draft = MeasurementStore(context).loadDraft()!!
        assertEquals("music", draft.mode); assertEquals(44_100, draft.sampleRate); assertTrue(draft.calibrated)
        assertEquals(result().flatnessDb, draft.flatnessDb, 1e-4f)
        store.clearDraft()
        assertNull(store.loadDraft())
    }

    @Test
    fun pipelineSettingsPersistModesAndParams() {
        // A separate preferences name keeps this test's values out of other settings.
        val prefs = context.getSharedPreferences("pipeline_test", Context.MODE_PRIVATE)
        val p = PipelineSettings(prefs)
        p.setMode(PipelineStage.GATING, StageMode.ON)
        p.setMode(PipelineStage.HUM_REMOVAL, StageMode.OFF)
        p.setParam(PipelineStage.SMOOTHING, "octave", "6")
        val again = PipelineSettings(prefs)
        assertEquals(StageMode.ON, again.mode(PipelineStage.GATING))
        assertEquals(StageMode.OFF, again.configs.value.getValue(PipelineStage.HUM_REMOVAL).mode)
        // A stage that was never set reads as AUTO.
        assertEquals(StageMode.AUTO, again.mode(PipelineStage.AVERAGING))
        assertEquals("6", again.param(PipelineStage.SMOOTHING, "octave"))
        // resetAllAuto must write through to prefs, so a new instance sees every stage at AUTO.
        again.resetAllAuto()
        assertTrue(PipelineSettings(prefs).configs.value.values.all { it.mode == StageMode.AUTO })
    }

    @Test
    fun calibrationParseReadsRewUmikFilesAndRejectsBadOnes() {
        // A quoted header with the sensitivity factor, a * comment line, then frequency and gain
        // rows out of order.
        val umik = "\"Sens Factor =-1.378dB, AGain =18dB, SERNO: 7001234\"\n* comment\n" +
            "1000.0\t0.00\n20.0\t-2.50\n10000.0\t1.25\n"
        val cal = CalibrationStore.parse("UMIK-1", umik)!!
        assertEquals(-1.378f, cal.sensFactorDb!!, 1e-4f)
        // Rows come back sorted by frequency, with each gain following its frequency.
        assertArrayEquals(floatArrayOf(20f, 1_000f, 10_000f), cal.freqs, 0f)
        assertArrayEquals(floatArrayOf(-2.5f, 0f, 1.25f), cal.gainsDb, 0f)
        // 3162.28 Hz is half a decade above 1 kHz. Interpolating on log frequency between 0 dB
        // there and 1.25 dB at 10 kHz gives 0.625.
        assertEquals(0.625f, cal.gainsAt(floatArrayOf(3_162.28f))[0], 0.01f)
        // This input, one numeric row among text lines, must parse to null.
        assertNull(CalibrationStore.parse("bad", "freq gain\nnot numbers here\n1000 0\n"))

        val store = CalibrationStore(context)
        val entry = store.`import`("UMIK-1", umik)!!
        // points counts the three data rows; the header and comment lines are not included.
        assertEquals(3, entry.points)
        assertEquals(-1.378f, store.load(entry.id)!!.sensFactorDb!!, 1e-4f)
        assertNull(store.`import`("bad", "hello"))
    }

    @Test
    fun chatStoreRoundTripsMessagesAndAttachments() {
        val store = ChatStore(context)
        // Attachments and the project id are set at creation. The message is appended to the live
        // list before save writes it.
        val c = store.create("Room", projectId = "p1", attachedIds = setOf("m1"))
        c.messages.add(StoredMessage("user", "How flat is it?"))
        store.save(c)
        val back = store.get(c.id)!!
        assertEquals(listOf(StoredMessage("user", "How flat is it?")), back.messages)
        assertEquals(setOf("m1"), back.attachedIds); assertEquals("p1", back.projectId)
    }

    /**
     * NATIVE graphics mode gives real bitmap rendering, so the exported PNG can be decoded.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun summaryExportKeepsTheTextAndTheMeasurementAppendix() {
        val m = MeasurementStore(context).save("Desk", result())
        val labels = SummaryLabels("Summary", "SonoScope", "Appendix", "Made with SonoScope", "Report", "1 measurement")
        val md = "# Desk speaker\n\n- **Bass** is light\n1. Raise the sub\n\n| Hz | dB |\n|---|:-:|\n| 100 | -3 |"
        val doc = SummaryExporter.markdownDocument(md, listOf(m), labels)
        // The exporter keeps the markdown verbatim and appends an Appendix section with one ###
        // heading per measurement.
        assertTrue(doc, doc.startsWith(md + "\n\n## Appendix\n\n### Desk\n- Flatness ±"))
        // The extension line rounds bass to whole Hz and shows treble in kHz. The response points
        // then begin with 20:-12.0, from the -12 dB low end.
        assertTrue(doc, doc.contains("- Bass / Treble −10 dB: ${kotlin.math.round(m.bassExtensionHz).toInt()} Hz / 20.0 kHz\n\n20:-12.0 "))
        // (PdfDocument has no natives under Robolectric; the long image shares its layout code.)
        val png = java.io.ByteArrayOutputStream().also { SummaryExporter.writeLongImage(it, md, listOf(m), labels) }
        val bmp = android.graphics.BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size())
        // The long image is 1200 px wide and taller than it is wide.
        assertEquals(1200, bmp.width)
        assertTrue(bmp.height > bmp.width)
    }
}
