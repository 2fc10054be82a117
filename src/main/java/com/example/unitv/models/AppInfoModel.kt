/*
 * Gson reads these properties by their own names, with no SerializedName annotations. Renaming one
 * therefore stops that JSON field from parsing and from reading saved answers.
 */
package com.example.unitv.models

/** The panel server's answer for this device, kept as JSON under APP_INFO_MODEL. */
data class AppInfoModel(
    val mac_address: String? = null,
    val device_key: String? = null,
    val expiredDate: String? = null,
    val note_title: String? = null,
    val note_content: String? = null,
    val qr_url_short: String? = null,
    val result: List<UrlModel> = emptyList()
) {
    /**
     * One playlist entry from result, as shown by PlaylistAdapter.
     */
    data class UrlModel(val id: String? = null, val name: String? = null, val url: String = "")
}
