package info.valtelin.trainlang.views

import android.content.Context
import android.gesture.GestureOverlayView
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * 手書きキャンバスの下地。ヒントの仮名（drawText）を大きく描く。
 */
class PaintView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textAlign = Paint.Align.CENTER
    }

    var drawText = ""
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Clears the canvas: the hint and the strokes of the overlay around it that are not judged yet.
     */
    fun clear() {
        drawText = ""
        (parent as? GestureOverlayView)?.clear(false)
    }

    override fun onDraw(canvas: Canvas) {
        paint.textSize = height * 0.6f
        canvas.drawText(drawText, width / 2f, (height - paint.ascent() - paint.descent()) / 2, paint)
    }
}
