/*
 * Checks three fields, then runs ApiClient.loginPlaylist on the IO dispatcher inside
 * lifecycleScope. Back on the main thread, it either opens MainActivity as the only task or shows
 * a failure toast. The Entrar button stays disabled while the request runs and is re-enabled
 * whatever the result.
 */
package com.example.unitv.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.unitv.R
import com.example.unitv.utils.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Manual login: a playlist server, username and password typed in, then the home screen. */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val edtServer = findViewById<EditText>(R.id.edtServer)
        val edtUsername = findViewById<EditText>(R.id.edtUsername)
        val edtPassword = findViewById<EditText>(R.id.edtPassword)
        val btnEntrar = findViewById<Button>(R.id.btnEntrar)

        btnEntrar.setOnClickListener {
            val server = edtServer.text.toString().trim()
            val username = edtUsername.text.toString().trim()
            val password = edtPassword.text.toString().trim()
            // The fields are trimmed first, so input made only of spaces counts as empty and no
            // request is sent.
            if (server.isEmpty() || username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Preencha servidor, usuário e senha.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // Disabling the button stops repeated presses from starting overlapping logins.
            btnEntrar.isEnabled = false
            lifecycleScope.launch {
                // The base URL ends with "/" as ApiClient appends "player_api.php" to it.
                val ok = withContext(Dispatchers.IO) {
                    // trimEnd followed by one "/" always leaves exactly one trailing slash:
                    // ":8089", ":8089/" and ":8089//" all end as ":8089/".
                    ApiClient.loginPlaylist(this@LoginActivity, server.trimEnd('/') + "/", username, password)
                }
                btnEntrar.isEnabled = true
                if (ok) {
                    val i = Intent(this@LoginActivity, MainActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK removes this screen and any earlier ones,
                    // so Back from the home screen does not return to login.
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(i)
                    finish()
                } else {
                    Toast.makeText(this@LoginActivity, "Falha ao autenticar. Confira os dados.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
