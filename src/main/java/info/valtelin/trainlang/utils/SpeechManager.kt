/*
 * Wraps one TextToSpeech engine kept in the companion object. The engine starts asynchronously,
 * and onInit sets the language only once it reports success.
 */
package info.valtelin.trainlang.utils

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * 日本語の音声読み上げ（TextToSpeech）。getInstance は共有の一つを返し、shutdown の後は新しく作る。
 */
class SpeechManager private constructor(context: Context) : TextToSpeech.OnInitListener {

    /**
     * Built on the application context, so the shared engine does not keep an activity alive.
     */
    private val textToSpeech = TextToSpeech(context.applicationContext, this)

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            textToSpeech.language = Locale.JAPANESE
        } else {
            DebugLog.error("TextToSpeech を初期化できません: $status")
        }
    }

    fun speak(text: String, rate: Float, pitch: Float) {
        textToSpeech.setSpeechRate(rate)
        textToSpeech.setPitch(pitch)
        // QUEUE_FLUSH drops whatever is still being spoken, so each call replaces the one before.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
    }

    fun shutdown() {
        textToSpeech.shutdown()
        instance = null
    }

    companion object {
        private var instance: SpeechManager? = null

        fun getInstance(context: Context): SpeechManager =
            instance ?: SpeechManager(context).also { instance = it }
    }
}
