package info.valtelin.trainlang.fragments

import android.graphics.Color
import android.icu.text.Transliterator
import androidx.annotation.StringRes
import info.valtelin.trainlang.databinding.FragmentRandomShuffleBinding
import info.valtelin.trainlang.hiragana.R

/*
 * KanaTrainFragment の画面表示。出題はローマ字で表示し、仮名そのものはヒントでだけ見せる。
 */

/**
 * Turns a kana into its reading. Made once: getInstance builds it from ICU's rules.
 */
private val toReading by lazy { Transliterator.getInstance("Hiragana-Latin") }

/**
 * Picks the next prompt at random from [chars], another than the one shown, and keeps it for [updateKanaView].
 */
fun FragmentRandomShuffleBinding.pickNextKana(chars: Array<String>): String {
    kana = chars.filter { it != kana }.random()
    return kana
}

/**
 * Draws the prompt: the reading of the kana kept by [pickNextKana].
 */
fun FragmentRandomShuffleBinding.updateKanaView() {
    kanaView.text = toReading.transliterate(kana)
}

fun FragmentRandomShuffleBinding.showCorrectAnswer(text: String, gestureEnabled: Boolean) {
    showAnswer(R.string.answer_correct, text, Color.rgb(0, 128, 0), gestureEnabled)
}

fun FragmentRandomShuffleBinding.showWrongAnswer(input: String, gestureEnabled: Boolean) {
    showAnswer(R.string.answer_wrong, input, Color.RED, gestureEnabled)
}

/**
 * Shows the verdict on [text]. In handwriting the canvas is cleared, so that its hint does not stay
 * for the next kana.
 */
private fun FragmentRandomShuffleBinding.showAnswer(@StringRes format: Int, text: String, color: Int, gestureEnabled: Boolean) {
    resultView.text = root.context.getString(format, text)
    resultView.setTextColor(color)
    if (gestureEnabled) {
        gestureCanvas.paintView.clear()
    }
}

/**
 * Puts [kana] back as the prompt for another try, with no verdict and an empty canvas.
 */
fun FragmentRandomShuffleBinding.retryAnswer(kana: String) {
    this.kana = kana
    updateKanaView()
    resultView.text = ""
    gestureCanvas.paintView.clear()
}

/**
 * Lets the hint put in the paint view be seen whole: the strokes not judged yet are wiped from above it.
 */
fun FragmentRandomShuffleBinding.showGestureHint() {
    gestureCanvas.gestureOverlayView.clear(false)
}
