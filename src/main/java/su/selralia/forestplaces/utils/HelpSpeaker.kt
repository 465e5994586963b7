/*
 * Shows a message as a long toast and, unless silent mode is on, reads it aloud through a
 * TextToSpeech engine created on first use. The engine's init callback sets the language from a
 * string resource and speaks that first message only when the result is non-negative. The result
 * is kept in state, so later messages are spoken at once when the language was accepted and
 * dropped when it was not. stopSpeaking releases the engine and resets state, so the next call
 * builds a new one.
 */
package su.selralia.forestplaces.utils

import android.content.Context
import android.os.Build
import android.speech.tts.TextToSpeech
import android.widget.Toast
import java.util.Locale
import java.util.UUID
import su.selralia.forestplaces.ErrorTrap
import su.selralia.forestplaces.R
import timber.log.Timber

class HelpSpeaker(val context: Context) {
    /**
     * Stays -1 until the engine has initialised and a language was set; after that it holds the
     * setLanguage result, where negative values mean missing data or an unsupported language.
     */
    private var state = -1
    private var textToSpeech: TextToSpeech? = null

    fun showAndSay(msg: String, silentMode: Boolean) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        if (silentMode) {
            return
        }
        // A message that arrives while the engine is still initialising finds it non-null with
        // state still -1, so it is not spoken.
        if (textToSpeech == null) {
            textToSpeech = TextToSpeech(context) { status: Int ->
                if (status == TextToSpeech.SUCCESS) {
                    state = setTextToSpeechLanguage()
                    if (state >= 0) {
                        speakOut(msg)
                    }
                }
            }
        } else if (state >= 0) {
            speakOut(msg)
        }
    }

    private fun speakOut(speech: String) {
        if (speech.isEmpty()) {
            return
        }
        if (textToSpeech == null) {
            ErrorTrap.showErrorMsg(context, context.getString(R.string.msg_missing_language_data))
            return
        }
        val utteranceId = UUID.randomUUID().toString()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // QUEUE_FLUSH cuts off any message still being read.
            textToSpeech?.speak(speech, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
        } else {
            @Suppress("DEPRECATION")
            textToSpeech?.speak(speech, TextToSpeech.QUEUE_FLUSH, null)
        }
    }

    private fun setTextToSpeechLanguage(): Int {
        var set: Int = -1
        val speakLanguage = getSpeakLanguage()
        Timber.i("Setting speech language: $speakLanguage")
        textToSpeech?.let {
            if (speakLanguage != null) {
                set = it.setLanguage(speakLanguage)
                when (set) {
                    TextToSpeech.LANG_COUNTRY_AVAILABLE -> {
                    }
                    TextToSpeech.LANG_MISSING_DATA -> ErrorTrap.showErrorMsg(context, context.getString(R.string.msg_missing_language_data))
                    TextToSpeech.LANG_NOT_SUPPORTED -> ErrorTrap.showErrorMsg(context, context.getString(R.string.msg_missing_language_data))
                }
            } else ErrorTrap.showErrorMsg(context, context.getString(R.string.msg_missing_language_data))
        }
        return set
    }

    private fun getSpeakLanguage(): Locale? {
        val language = context.getString(R.string.text2speech_locale)
        return Locale(language)
    }

    fun stopSpeaking() {
        textToSpeech?.let {
            if (it.isSpeaking) it.stop()
            it.shutdown()
        }
        textToSpeech = null
        state = -1
    }
}
