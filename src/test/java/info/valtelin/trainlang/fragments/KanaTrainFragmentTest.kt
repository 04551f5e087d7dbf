/*
 * Robolectric tests for the kana-training tabs, driven as a user would drive them: tapping keys,
 * pressing the screen's buttons and drawing strokes on the gesture overlay. The screen shows the
 * prompt as a romaji reading, so prompt() turns it back into hiragana, and shuffleTo presses
 * shuffle until the wanted kana comes up. The tests cover judging with keys, shuffled key rows,
 * the one-time keyboard hint, the yoon tab refusing handwriting, and judging drawn kana along with
 * the canvas hint.
 */
package info.valtelin.trainlang.fragments

import android.gesture.GestureLibraries
import android.gesture.GestureOverlayView
import android.icu.text.Transliterator
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import info.valtelin.trainlang.hiragana.R
import info.valtelin.trainlang.key
import info.valtelin.trainlang.keyRows
import info.valtelin.trainlang.snackbarText
import info.valtelin.trainlang.startOnTab
import info.valtelin.trainlang.tabView
import info.valtelin.trainlang.tapKey
import info.valtelin.trainlang.views.PaintView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class KanaTrainFragmentTest {

    /**
     * Stored as false, this switch makes a kana tab take its answers from keys, and every test
     * that passes it relies on that.
     */
    private val keysInput = key(R.string.input_type_switch_preference_key) to false

    /** The prompt's kana, read back from the reading on screen. */
    private fun prompt(view: View) =
        Transliterator.getInstance("Latin-Hiragana").transliterate(text(view, R.id.kanaView))

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()

    /**
     * Each shuffle is random, so up to 2000 presses are allowed before fail() reports a kana that
     * never came up.
     */
    private fun shuffleTo(view: View, kana: String) {
        repeat(2000) {
            // Checked before clicking, so a prompt that already matches costs no shuffle.
            if (prompt(view) == kana) return
            click(view, R.id.shuffleButton)
        }
        fail("$kana was not shown after 2000 shuffles")
    }

    private fun click(view: View, id: Int) = view.findViewById<View>(id)!!.performClick()

    @Test
    fun keysJudgeTheShownPrompt() {
        val activity = startOnTab(1, keysInput).get()
        val view = tabView(activity, 1)
        shuffleTo(view, "か")
        tapKey(view, "か")
        // A right answer shows ○ with the kana and puts up a different prompt at once.
        assertEquals("○ か", text(view, R.id.resultView))
        assertNotEquals("か", prompt(view))
        // Next only clears the verdict, because judging has already changed the prompt.
        click(view, R.id.nextButton)
        assertEquals("", text(view, R.id.resultView))

        shuffleTo(view, "を")
        tapKey(view, "お")
        // Tapping お for the を prompt counts as right, and the verdict lists both kana.
        assertEquals("○ お/を", text(view, R.id.resultView))

        shuffleTo(view, "き")
        // A wrong tap keeps the prompt, so the second tap is judged against き as well, and each
        // miss appends き to failed_char.txt, which gives two lines.
        tapKey(view, "く")
        tapKey(view, "け")
        assertEquals("× け", text(view, R.id.resultView))
        assertEquals("き", prompt(view))
        assertEquals(listOf("き", "き"), File(activity.filesDir, "failed_char.txt").readLines())
        // Retry clears the verdict and keeps the same prompt.
        click(view, R.id.retryButton)
        assertEquals("", text(view, R.id.resultView))
        assertEquals("き", prompt(view))

        // Blank cells of the key table are buttons too, and tapping one must change neither the
        // verdict nor the prompt.
        keyRows(view).flatten().first { it.text == "" }.performClick()
        assertEquals("", text(view, R.id.resultView))
        assertEquals("き", prompt(view))
    }

    @Test
    fun shuffleSettingReordersEachRowOfKeys() {
        // Within one test the stored preferences carry over, so the second start keeps the keys
        // setting from the first and adds only the shuffle switch.
        val plain = keyRows(tabView(startOnTab(1, keysInput).get(), 1)).map { row -> row.map { it.text.toString() } }
        val view = tabView(startOnTab(1, key(R.string.button_keybord_switch_seion_preference_key) to true).get(), 1)
        val shuffled = keyRows(view).map { row -> row.map { it.text.toString() } }
        // Sorting each row shows that keys move only within their own row, and the next assert
        // checks that some order did change.
        assertEquals(plain.map { it.sorted() }, shuffled.map { it.sorted() })
        assertNotEquals(plain, shuffled)
    }

    @Test
    fun keyboardHintShowsUntilItsOkIsTapped() {
        val activity = startOnTab(2, keysInput).get()
        // The first time the dakuon tab opens with keys, a snackbar shows the hint.
        assertEquals("Dakuon: tap the kana that matches the reading.", snackbarText(activity))
        // Tapping the snackbar's action stores that the hint has been seen.
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action)!!.performClick()
        val sp = PreferenceManager.getDefaultSharedPreferences(activity)
        assertTrue(sp.getBoolean(key(R.string.is_showed_attention_keyboard_dakuon_preference_key), false))
        // The flag stored by the action keeps the hint away when the tab is opened again.
        assertNull(snackbarText(startOnTab(2).get()))
    }

    @Test
    fun yoonTakesKeysAndWarnsWhenHandwritingIsChosen() {
        // The keyboard hint is marked as seen beforehand, so the snackbar read is the warning
        // about handwriting.
        val activity = startOnTab(3, key(R.string.is_showed_attention_keyboard_yoon_preference_key) to true).get()
        assertEquals(key(R.string.snack_unable_use_handwriting_on_this_category), snackbarText(activity))
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action)!!.performClick()
        // The action stores its own flag under a literal key, not one from the string resources.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PREF_CANNOT_USE_CANVAS4YOON_KEY", false))

        val view = tabView(activity, 3)
        // Handwriting is still the stored choice here, yet the canvas is hidden and keys give the
        // answer.
        assertEquals(View.GONE, view.findViewById<View>(R.id.gestureCanvas)!!.visibility)
        shuffleTo(view, "ぢゃ")
        tapKey(view, "じゃ")
        // As with お/を, the verdict lists both kana.
        assertEquals("○ じゃ/ぢゃ", text(view, R.id.resultView))
    }

    @Test
    fun drawnKanaAreJudgedAndTheCanvasHasItsHint() {
        // With no keys preference given, the dakuon tab opens with the handwriting canvas.
        val activity = startOnTab(2).get()
        val view = tabView(activity, 2)
        val canvas = view.findViewById<View>(R.id.gestureCanvas)!!
        val overlay = view.findViewById<GestureOverlayView>(R.id.gestureOverlayView)!!
        val paintView = view.findViewById<PaintView>(R.id.paintView)!!
        shuffleTo(view, "ぢ")

        // The hint button toggles the prompt's kana in the paint view on and off, and each of the
        // two clear buttons removes it.
        click(canvas, R.id.drawTextButton)
        assertEquals("ぢ", paintView.drawText)
        click(canvas, R.id.drawTextButton)
        assertEquals("", paintView.drawText)
        click(canvas, R.id.drawTextButton)
        click(canvas, R.id.clearButton)
        assertEquals("", paintView.drawText)
        click(canvas, R.id.drawTextButton)
        click(view, R.id.clearButton)
        assertEquals("", paintView.drawText)

        // The overlay judges once its last stroke is a long one, so the strokes go from short to long.
        val library = GestureLibraries.fromRawResource(activity, R.raw.kana_gestures).apply { load() }
        // The stored gesture for じ is drawn while the prompt is ぢ, and the verdict shows that the
        // two count as one answer.
        val ji = library.getGestures("じ")[0]
        val box = ji.boundingBox
        // Scales the gesture into the overlay with a 10% margin and keeps its proportions: a 200
        // by 100 box in an 800 by 800 overlay gives min(4, 8) × 0.9 = 3.6.
        val scale = minOf(overlay.width / box.width(), overlay.height / box.height()) * 0.9f
        // Each point is shifted so that the box's top-left is the origin, then scaled; in the flat
        // point array even indexes are x and odd indexes are y.
        draw(overlay, ji.strokes.sortedBy { it.length }.map { stroke ->
            FloatArray(stroke.points.size) { i -> (stroke.points[i] - if (i % 2 == 0) box.left else box.top) * scale }
        })
        assertEquals("○ じ/ぢ", text(view, R.id.resultView))
        // A right answer moves on to another prompt.
        assertNotEquals("ぢ", prompt(view))

        // A dense scribble is far from every kana: its best score is not above 10.
        draw(overlay, listOf(FloatArray(200) { if (it % 2 == 0) it / 2 % 2 * 100f else it * 0.5f }))
        // The scribble zigzags: x is 0 and 100 by turns while y climbs by 1 per point, so point 0
        // is (0, 0.5) and point 1 is (100, 1.5). A failed match is reported in a snackbar, not on
        // the verdict line.
        assertEquals(key(R.string.gesture_failed), snackbarText(activity))
    }

    /**
     * Sends each stroke as a down event, moves and an up event, all sharing one timestamp, then
     * lets the main looper run so the overlay's delayed work is done before the result is read.
     */
    private fun draw(overlay: GestureOverlayView, strokes: List<FloatArray>) {
        for (points in strokes) {
            val time = SystemClock.uptimeMillis()
            for (i in points.indices step 2) {
                val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
                overlay.dispatchTouchEvent(MotionEvent.obtain(time, time, action, points[i], points[i + 1], 0))
            }
            // The up event repeats the last point: with 200 floats, the last pair is at indexes
            // 198 and 199.
            val end = points.size - 2
            overlay.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, points[end], points[end + 1], 0))
            // A short pause between strokes; the two seconds after the last stroke let the overlay
            // finish and report the gesture.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
    }
}
