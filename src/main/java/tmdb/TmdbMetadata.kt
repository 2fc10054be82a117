package tmdb

/** Details of a title read from TMDB for the home screen's spotlight. */
data class TmdbMetadata(
    val director: String?,
    val runtime: String?,
    val genres: String?,
    val cast: String?,
    val overview: String?
)
