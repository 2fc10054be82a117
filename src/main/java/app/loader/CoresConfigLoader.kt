/*
 * Runs one of two actions chosen by mode. In mode 0 it fetches a JSON theme over the network,
 * parses four colors plus border width and corner radius, and hands them to the CoresLayout on its
 * UI thread. In any other mode it reports the activity as fully drawn. The call returns Unit for
 * mode 0 and null otherwise, and the fetch blocks whichever thread calls invoke.
 */
package app.loader

import android.graphics.Color
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import com.example.unitv.ui.CoresLayout
import java.net.URL
import org.json.JSONObject

class CoresConfigLoader(val target: KeyEvent.Callback, val mode: Int) : () -> Any? {
    // Mode 0 loads the theme colors for a CoresLayout; any other mode reports the activity as fully drawn
    override fun invoke(): Any? {
        when (mode) {
            0 -> {
                val layout = target as CoresLayout
                // A network error, a missing key or an unparsable color ends in the catch, and
                // applyGradient is then never called.
                try {
                    val jsonStr = URL("https://apps.media-host.example/app/cores.json").readText()
                    val json = JSONObject(jsonStr)

                    val startColor = Color.parseColor(json.getString("START_COLOR_XML"))
                    val endColor = Color.parseColor(json.getString("END_COLOR_XML"))
                    val borderNormal = Color.parseColor(json.getString("BORDER_COLOR_NORMAL"))
                    val borderFocus = Color.parseColor(json.getString("BORDER_COLOR_FOCUS"))
                    // The dp value is scaled to pixels, so 2 dp at density 1.5 gives 3 px.
                    val borderWidth = (json.getInt("BORDER_WIDTH_DP") * layout.resources.displayMetrics.density).toInt()
                    // The value is truncated to an Int before becoming a Float, so 3 dp at density
                    // 1.5 gives 4.0 rather than 4.5.
                    val cornerRadius = (json.getInt("CORNER_RADIUS_DP") * layout.resources.displayMetrics.density).toInt().toFloat()

                    // The values were computed on the calling thread, so post is used to run
                    // applyGradient on the view's UI thread.
                    layout.post {
                        layout.applyGradient(startColor, endColor, cornerRadius, borderWidth, borderNormal, borderFocus)
                    }
                } catch (e: Exception) { e.printStackTrace() }
                return Unit
            }
            else -> {
                // Any mode other than 0 requires target to be an AppCompatActivity, or the cast throws.
                val activity = target as AppCompatActivity
                activity.reportFullyDrawn()
                return null
            }
        }
    }
}
