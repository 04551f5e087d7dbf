/*
 * Robolectric tests for the pronunciation tab. They cover the on-screen keys editing the field at
 * its cursor or selection, the settings that reverse the key rows or bring up the system keyboard,
 * speaking with the stored rate and pitch, and keeping both the text and the chosen key table when
 * the activity is recreated or the view is made again.
 */
package info.valtelin.trainlang.fragments

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import info.valtelin.trainlang.hiragana.R
import info.valtelin.trainlang.key
import info.valtelin.trainlang.keyRows
import info.valtelin.trainlang.startOnTab
import info.valtelin.trainlang.tabView
import info.valtelin.trainlang.tapKey
import info.valtelin.trainlang.utils.SpeechManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class PronunciationFragmentTest {

    /**
     * selectionStart is where the next key inserts, so it is checked along with the text.
     */
    private fun assertText(expected: String, cursor: Int, edit: EditText) {
        assertEquals(expected, edit.text.toString())
        assertEquals(cursor, edit.selectionStart)
    }

    @Test
    fun keysEditTheTextAtTheCursor() {
        val view = tabView(startOnTab(0).get(), 0)
        val edit = view.findViewById<EditText>(R.id.editTextPlay)!!
        tapKey(view, "か")
        tapKey(view, "な")
        // With the cursor after か, さ goes in between and the cursor moves past it, to 2.
        edit.setSelection(1)
        tapKey(view, "さ")
        assertText("かさな", 2, edit)
        // A selection is replaced by the key: かさ becomes あ, leaving the cursor at 1.
        edit.setSelection(0, 2)
        tapKey(view, "あ")
        assertText("あな", 1, edit)

        // 拗, 濁 and 清 switch the key table; きゃ is two characters, so the cursor moves from 1 to 3.
        tapKey(view, "拗")
        tapKey(view, "きゃ")
        assertText("あきゃな", 3, edit)
        tapKey(view, "っ")
        assertText("あきゃっな", 4, edit)
        tapKey(view, "濁")
        tapKey(view, "が")
        assertText("あきゃっがな", 5, edit)
        // Row 1 of the dakuon table is checked cell by cell, blank cells included.
        assertEquals(listOf("", "", "", "ぱ", "ば", "", "だ", "ざ", "が", ""), keyRows(view)[1].map { it.text })

        // BS deletes the character before the cursor: が at index 4 goes and the cursor drops from
        // 5 to 4.
        tapKey(view, "BS")
        assertText("あきゃっな", 4, edit)
        // With a selection, BS removes only the selection: きゃ at 1 to 3 goes and the cursor stays
        // at 1.
        edit.setSelection(1, 3)
        tapKey(view, "BS")
        assertText("あっな", 1, edit)
        // With nothing before the cursor, BS leaves the text as it is.
        edit.setSelection(0)
        tapKey(view, "BS")
        assertText("あっな", 0, edit)
        tapKey(view, "CLR")
        assertText("", 0, edit)
    }

    @Test
    fun settingsReverseTheRowsOrBringTheSystemKeyboard() {
        // With rows reversed, the control row with CLR and BS is row 0 and the seion heads are row
        // 1.
        val reversed = keyRows(tabView(startOnTab(0, key(R.string.pronunciation_button_keybord_switch_seion_preference_key) to true).get(), 0))
        assertEquals(listOf("CLR", "清", "濁", "拗", "", "", "", "", "", "BS"), reversed[0].map { it.text })
        assertEquals(listOf("あ", "か", "さ", "た", "な", "は", "ま", "や", "ら", "わ"), reversed[1].map { it.text })

        // With the system-keyboard switch on, the key table is hidden and the field takes plain
        // text.
        val view = tabView(startOnTab(0, key(R.string.pronunciation_input_type_switch_preference_key) to true).get(), 0)
        assertEquals(View.GONE, view.findViewById<View>(R.id.keybordLayout)!!.visibility)
        assertEquals(InputType.TYPE_CLASS_TEXT, view.findViewById<EditText>(R.id.editTextPlay)!!.inputType)
    }

    @Test
    fun speakSaysTheTrimmedTextAtTheSetRateAndPitch() {
        // The shared engine outlives a test whose activity is not destroyed: a new one is made below.
        SpeechManager.getInstance(RuntimeEnvironment.getApplication()).shutdown()
        // Seek positions are stored as Int: position 0 ends as a rate of 0.5 and position 8 as a
        // pitch of 1.3, which the asserts below read as 50 and 130.
        val view = tabView(startOnTab(0, key(R.string.pronunciation_sound_seek_rate_preference_key) to 0,
            key(R.string.pronunciation_sound_seek_pitch_preference_key) to 8).get(), 0)
        // The spaces around the text are trimmed before it is spoken.
        view.findViewById<EditText>(R.id.editTextPlay)!!.setText(" かな ")
        view.findViewById<View>(R.id.speakButton)!!.performClick()

        // The engine that SpeechManager made after the shutdown above is the last one Robolectric
        // saw.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertEquals("かな", shadowOf(tts).lastSpokenText)
        // TextToSpeech keeps the rate and pitch as percentages.
        val params = tts.javaClass.getDeclaredField("mParams").apply { isAccessible = true }.get(tts) as Bundle
        assertEquals(50, params.getInt("rate"))
        assertEquals(130, params.getInt("pitch"))
    }

    @Test
    fun typedTextSurvivesRecreation() {
        val controller = startOnTab(0)
        tapKey(tabView(controller.get(), 0), "か")
        tapKey(tabView(controller.get(), 0), "な")
        // The typed text must come back after the activity is recreated.
        controller.recreate()
        assertEquals("かな", tabView(controller.get(), 0).findViewById<EditText>(R.id.editTextPlay)!!.text.toString())

        // A view made again shows the table that was chosen, and its keys move the cursor to match.
        tapKey(tabView(controller.get(), 0), "拗")
        val fragments = controller.get().supportFragmentManager
        val fragment = fragments.findFragmentByTag("f0")!!
        // Detaching and attaching again destroys only the fragment's view and makes a new one,
        // while the fragment itself stays.
        fragments.beginTransaction().detach(fragment).commitNow()
        fragments.beginTransaction().attach(fragment).commitNow()
        val view = tabView(controller.get(), 0)
        view.findViewById<EditText>(R.id.editTextPlay)!!.setText("")
        // The new view still shows the yoon table chosen earlier, so きゃ puts the cursor at 2.
        tapKey(view, "きゃ")
        assertText("きゃ", 2, view.findViewById(R.id.editTextPlay)!!)
    }
}
