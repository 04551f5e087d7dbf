package info.valtelin.trainlang.views

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout

/**
 * 仮名キーボード。表の一マスに一つのキーを行ごとに並べる。
 */
class KeyboardLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }

    /**
     * Shows [table] row by row. A tap calls [listener] with the key's text, also for a blank cell (""),
     * which the callers skip.
     */
    fun setKeyTable(table: Array<Array<String>>, listener: (String) -> Unit) {
        removeAllViews()
        for (row in table) {
            val rowLayout = LinearLayout(context)
            for (key in row) {
                val button = Button(context)
                button.text = key
                button.minWidth = 0
                button.minimumWidth = 0
                button.setPadding(0, 0, 0, 0)
                button.setOnClickListener { listener(key) }
                rowLayout.addView(button, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            }
            addView(rowLayout, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }
}
