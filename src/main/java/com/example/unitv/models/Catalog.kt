/*
 * Plain data holders that Gson fills from the catalog endpoints and that AppDataCleaner writes
 * back to disk. SerializedName maps each snake_case key to a camelCase property, so a property can
 * be renamed freely. Changing an annotation, though, breaks both parsing and the reading of files
 * saved earlier.
 */
package com.example.unitv.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** Gson models of the playlist server's Xtream API answers. */
data class Category(
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("category_name") val categoryName: String? = null
)

/**
 * streamId is the key FilmeDetalhesActivity uses to find a movie and the id the player puts in the
 * stream path. A missing stream_id reads as 0.
 */
data class VodStream(
    @SerializedName("stream_id") val streamId: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("rating") val rating: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("container_extension") val containerExtension: String? = null,
    @SerializedName("backdrop_path") val backdropPath: String? = null,
    @SerializedName("cover_big") val coverBig: String? = null,
    @SerializedName("director") val director: String? = null,
    @SerializedName("cast") val cast: String? = null,
    @SerializedName("duration") val duration: String? = null,
    @SerializedName("duration_secs") val durationSecs: Long? = null,
    @SerializedName("genre") val genre: String? = null,
    @SerializedName("plot") val plot: String? = null,
    @SerializedName("description") val description: String? = null
)

/**
 * Serializable so InfoSeriesActivity can receive a whole Series as an intent extra. Every property
 * is a String or an Int, and those serialize too.
 */
data class Series(
    @SerializedName("series_id") val seriesId: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("cover") val cover: String? = null,
    @SerializedName("rating") val rating: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("director") val director: String? = null,
    @SerializedName("cast") val cast: String? = null,
    @SerializedName("genre") val genre: String? = null,
    @SerializedName("plot") val plot: String? = null
) : Serializable

/** The saved login: the playlist server's base URL and credentials. */
data class UserInfo(
    val serverUrl: String = "",
    val username: String = "",
    val password: String = ""
)
