package su.selralia.forestplaces.utils

import android.media.AudioManager
import android.media.ToneGenerator

object Beeper {

    /**
     * Created once, when the object is first used. Volume 60 is on the 0 to 100 scale.
     */
    private val toneGenerator: ToneGenerator =
        ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60)

    @JvmStatic
    fun beep(tone: Int = ToneGenerator.TONE_PROP_BEEP) {
        // The requested tone is ignored; a fixed tone is always played.
        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150)
    }
}
