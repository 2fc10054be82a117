/*
 * One Robolectric test walks LoginActivity through three outcomes in order. An empty password
 * gives the fill-in toast, a wrong password gives the failure toast and starts nothing, and the
 * right one starts MainActivity with NEW_TASK and CLEAR_TASK. The fields keep their text between
 * clicks, so each step changes only the password.
 */
package com.example.unitv

import android.content.Intent
import android.widget.EditText
import com.example.unitv.activities.LoginActivity
import com.example.unitv.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : StandInTest() {

    @Test
    fun manualLoginChecksItsFieldsThenOpensTheHomeScreen() {
        val activity = buildActivity(LoginActivity::class.java).setup().get()
        fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)
        val login = activity.findViewById<android.view.View>(R.id.btnEntrar)
        type(R.id.edtServer, "http://iptv.example:8089")
        type(R.id.edtUsername, "demo")

        login.performClick()
        // No waitFor is needed: the empty-field check shows its toast synchronously inside the
        // click handler.
        assertEquals("Preencha servidor, usuário e senha.", ShadowToast.getTextOfLatestToast())

        type(R.id.edtPassword, "errada")
        login.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Falha ao autenticar. Confira os dados." }
        assertNull(shadowOf(activity).nextStartedActivity)

        type(R.id.edtPassword, "demo123")
        login.performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags)
    }
}
