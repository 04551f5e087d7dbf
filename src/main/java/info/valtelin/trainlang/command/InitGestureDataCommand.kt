/*
 * Opens the kana gesture library from a raw resource as the object is made; it must be loaded
 * before gestures are read from it.
 */
package info.valtelin.trainlang.command

import android.content.Context
import android.gesture.GestureLibraries
import android.gesture.GestureLibrary
import info.valtelin.trainlang.hiragana.R

/**
 * 清音・濁音の仮名のジェスチャ（res/raw/kana_gestures、GestureStore の形式）を開く。load() は呼び出し側が行う。
 */
class InitGestureDataCommand(context: Context?) {
    val gestureLibrary: GestureLibrary = GestureLibraries.fromRawResource(context, R.raw.kana_gestures)
}
