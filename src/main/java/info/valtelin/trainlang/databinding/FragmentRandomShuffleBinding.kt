/*
 * Holds the kana-training screen's views, looked up once from the inflated layout, together with
 * the kana of the current prompt. It extends ViewDataBinding but has no variables or bindings, so
 * the overrides below bind nothing and report nothing pending. The screen's text and colours are
 * set by the extension functions in KanaTrainBindings.kt, which read and write kana.
 */
package info.valtelin.trainlang.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.databinding.ViewDataBinding
import info.valtelin.trainlang.hiragana.R
import info.valtelin.trainlang.views.KeyboardLayout

/**
 * fragment_random_shuffle.xml のバインディング（データバインディングのコンパイラが作る形を手で書いたもの）。
 */
class FragmentRandomShuffleBinding private constructor(root: View) : ViewDataBinding(null as Any?, root, 0) {
    val adContainer: FrameLayout = root.findViewById(R.id.adContainer)
    val kanaView: TextView = root.findViewById(R.id.kanaView)
    val resultView: TextView = root.findViewById(R.id.resultView)
    val shuffleButton: Button = root.findViewById(R.id.shuffleButton)
    val nextButton: Button = root.findViewById(R.id.nextButton)
    val retryButton: Button = root.findViewById(R.id.retryButton)
    val clearButton: Button = root.findViewById(R.id.clearButton)
    val coordinatorLayout: CoordinatorLayout = root.findViewById(R.id.coordinatorLayout)
    /**
     * The included canvas gets a binding of its own, built on the include's outer view, so its
     * buttons are reached through gestureCanvas.
     */
    val gestureCanvas = GestureCanvasBinding(root.findViewById(R.id.gestureCanvas))
    val keybordLayout: KeyboardLayout = root.findViewById(R.id.keybordLayout)

    /**
     * The kana of the prompt, from which kanaView is drawn.
     */
    var kana = ""

    /**
     * Returning false tells the base class that no field change needs the views bound again.
     */
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false

    override fun setVariable(variableId: Int, value: Any?) = false

    override fun executeBindings() {}

    override fun invalidateAll() {}

    override fun hasPendingBindings() = false

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentRandomShuffleBinding(inflater.inflate(R.layout.fragment_random_shuffle, parent, false)
                .also { if (attachToParent) parent!!.addView(it) })
    }
}
