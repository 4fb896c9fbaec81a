/*
 * Two read-only maps share the same six league-name keys, so a league found in one is found in the
 * other; lookups are exact, case-sensitive string matches and return null for any other name.
 */
package com.zalnelia.plus.data

// League banner and logo images, keyed by league name
object LeagueAssets {
    /**
     * Banner image URL per league; iterating the map follows this insertion order.
     */
    val BANNERS = mapOf(
        "La Liga"          to "https://assets.example/league-banners/laliga.png",
        "Premier League"   to "https://assets.example/league-banners/premier-league.png",
        "Bundesliga"       to "https://assets.example/league-banners/bundesliga.png",
        "Champions League" to "https://assets.example/league-banners/champions-league.png",
        "Serie A"          to "https://assets.example/league-banners/serie-a.png",
        "Formula 1"        to "https://assets.example/league-banners/formula-1.png",
    )

    /**
     * Logo URL per league, listed with Serie A before Champions League; the Formula 1 entry ends
     * in .svg while the others end in .png.
     */
    val LOGOS = mapOf(
        "La Liga"          to "https://assets.laliga.com/assets/public/logospage/pressroom/laliga/LL_RGB_v_monocromatic_negativo.png",
        "Premier League"   to "https://assets.football-logos.cc/logos/england/700x700/english-premier-league.ee1e9b08.png",
        "Bundesliga"       to "https://assets.football-logos.cc/logos/germany/700x700/bundesliga.dd519ce6.png",
        "Serie A"          to "https://assets.football-logos.cc/logos/italy/512x512/serie-a.1289b16a.png",
        "Champions League" to "https://assets.football-logos.cc/logos/tournaments/512x512/uefa-champions-league--no-text-white.8a19633c.png",
        "Formula 1"        to "https://cdn.brandfetch.io/idjfWKGaHd/theme/light/logo.svg?c=YOUR_BRANDFETCH_CLIENT_ID",
    )
}
