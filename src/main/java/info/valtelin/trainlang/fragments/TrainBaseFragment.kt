package info.valtelin.trainlang.fragments

import android.content.Context
import android.widget.TextView
import androidx.fragment.app.Fragment
import info.valtelin.trainlang.hiragana.R
import info.valtelin.trainlang.views.PaintView

/**
 * 練習画面の共通部分。間違えた出題の記録と、答えの表示に対する操作。
 */
open class TrainBaseFragment : Fragment() {

    /**
     * Appends [kana] as a line to [fileName] in the app's own files.
     */
    protected fun saveFailedChar(fileName: String, kana: String) {
        requireContext().openFileOutput(fileName, Context.MODE_APPEND).bufferedWriter().use { it.appendLine(kana) }
    }

    /**
     * Moves on from the verdict shown: judging has already put the next prompt on screen.
     */
    protected fun nextQuestion() {
        requireView().findViewById<TextView>(R.id.resultView).text = ""
    }

    /**
     * Clears the handwriting canvas.
     */
    protected fun clearInput() {
        requireView().findViewById<PaintView>(R.id.paintView).clear()
    }
}
