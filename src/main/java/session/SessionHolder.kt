package session

import android.media.MediaPlayer

/**
 * One MediaPlayer reference shared across the process; null means none is held.
 */
object SessionHolder {
    var instance: MediaPlayer? = null
}
