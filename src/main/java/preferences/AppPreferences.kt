/*
 * Opens the private "UnitVPrefs" SharedPreferences together with a Gson instance. ApiClient stores
 * the panel's JSON answer here under APP_INFO_MODEL.
 */
package preferences

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

class AppPreferences(context: Context) {
    val sharedPreferences: SharedPreferences = context.getSharedPreferences("UnitVPrefs", Context.MODE_PRIVATE)
    val gson = Gson()
}
