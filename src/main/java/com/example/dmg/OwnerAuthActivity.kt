/*
 * Gates the app behind a one-time owner PIN check. onCreate opens an encrypted preferences store
 * and goes straight to MainActivity if its authorization flag is already set. Otherwise it wires
 * the login button to compare the trimmed entry with the stored PIN, save the flag on a match and
 * then continue to MainActivity.
 */
package com.example.dmg

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class OwnerAuthActivity : AppCompatActivity() {

    // Owner PIN required to authorize this device
    private val ownerPin = "4321"

    private lateinit var securePrefs: EncryptedSharedPreferences


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_owner_auth)

        // Initialize Encrypted Shared Preferences
        val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        // Both keys and values are encrypted, with the master key held under the alias from
        // MasterKeys, and the cast gives the concrete type the field declares.
        securePrefs = EncryptedSharedPreferences.create(
            "SecureOwnerPrefs",
            masterKeyAlias,
            this,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        ) as EncryptedSharedPreferences

        // ✅ CHECK IF ALREADY AUTHORIZED
        if (securePrefs.getBoolean("isAuthorized", false)) {
            goToMain()
            // return stops setup of the PIN controls, since the activity is already finishing.
            return
        }

        val edtPin = findViewById<EditText>(R.id.edtPin)
        val btnLogin = findViewById<Button>(R.id.btnLogin)


        // LOGIN BUTTON
        btnLogin.setOnClickListener {

            val enteredPin = edtPin.text.toString().trim()

            if (enteredPin == ownerPin) {
                // Save authorization securely
                securePrefs.edit().putBoolean("isAuthorized", true).apply()
                Toast.makeText(this, "Device authorized!", Toast.LENGTH_SHORT).show()
                goToMain()
            } else {
                Toast.makeText(this, "Incorrect PIN", Toast.LENGTH_SHORT).show()
            }
        }
    }



    private fun goToMain() {
        startActivity(
            Intent(this, MainActivity::class.java)
        )
        // finish removes this screen, so Back from MainActivity does not return to the PIN prompt.
        finish()
    }
}
