/*
 * hex and display return the same six bytes: hex as twelve uppercase digits, display split into
 * colon-separated pairs. The activation screen test compares the shown MAC with display.
 */
package com.example.unitv.utils

import android.content.Context
import android.provider.Settings
import java.net.NetworkInterface
import java.security.MessageDigest

/** The device MAC that the panel knows this device by. */
object DeviceMac {
    /** The MAC as 12 hex digits, from the first network interface with a hardware address, else from ANDROID_ID. */
    fun hex(context: Context): String {
        val mac = try {
            // Addresses that are missing, not six bytes long or all zeros are skipped. Any
            // exception falls through to the hashed ANDROID_ID.
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .mapNotNull { it.hardwareAddress }.firstOrNull { it.size == 6 && it.any { b -> b != 0.toByte() } }
        } catch (e: Exception) {
            null
        } ?: MessageDigest.getInstance("SHA-256").digest(
            (Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "").toByteArray()
        ).copyOf(6)
        // %02X prints each byte unsigned, so byte -86 gives "AA".
        return mac.joinToString("") { "%02X".format(it) }
    }

    /** The same MAC as shown to the user, AA:BB:CC:DD:EE:FF. */
    fun display(context: Context): String = hex(context).chunked(2).joinToString(":")
}
