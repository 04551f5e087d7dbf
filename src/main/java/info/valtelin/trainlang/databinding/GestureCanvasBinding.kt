/*
 * Looks up the handwriting canvas's views from its outer view, so each search stays inside the
 * canvas and cannot return a view with the same id from elsewhere on the screen.
 */
package info.valtelin.trainlang.databinding

import android.gesture.GestureOverlayView
import android.view.View
import android.widget.Button
import info.valtelin.trainlang.hiragana.R
import info.valtelin.trainlang.views.PaintView

/**
 * gesture_canvas.xml（include）のバインディング。container はその一番外のビュー。
 */
class GestureCanvasBinding(val container: View) {
    val gestureOverlayView: GestureOverlayView = container.findViewById(R.id.gestureOverlayView)
    val paintView: PaintView = container.findViewById(R.id.paintView)
    val strokeOrderButton: Button = container.findViewById(R.id.strokeOrderButton)
    val clearButton: Button = container.findViewById(R.id.clearButton)
    val drawTextButton: Button = container.findViewById(R.id.drawTextButton)
}
