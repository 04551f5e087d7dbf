/*
 * Looks up the views of the pronunciation screen once, when the binding is made, and keeps them as
 * fields.
 */
package info.valtelin.trainlang.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import info.valtelin.trainlang.hiragana.R
import info.valtelin.trainlang.views.KeyboardLayout

/**
 * fragment_pronunciation.xml のバインディング（手で書いたもの）。
 */
class FragmentPronunciationBinding private constructor(val root: View) {
    val adContainer: FrameLayout = root.findViewById(R.id.adContainer)
    val editTextPlay: EditText = root.findViewById(R.id.editTextPlay)
    val speakButton: Button = root.findViewById(R.id.speakButton)
    val keybordLayout: KeyboardLayout = root.findViewById(R.id.keybordLayout)

    companion object {
        // Always inflates unattached and then adds the view by hand, so root is the layout's own
        // view; parent must not be null when attachToParent is true.
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentPronunciationBinding(inflater.inflate(R.layout.fragment_pronunciation, parent, false)
                .also { if (attachToParent) parent!!.addView(it) })
    }
}
