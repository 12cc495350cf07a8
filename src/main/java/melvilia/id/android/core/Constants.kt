package melvilia.id.android.core

object Constants {
    const val METRONET_TELEPHONE = "1500100"
    const val METRONET_EMAIL = "customercare@provider.example"
    const val HOME_TELEPHONE = "1500200"
    const val HOME_EMAIL = "homecare@provider.example"

    const val FACEBOOK_URL = "https://www.facebook.com/provider.example"
    const val INSTAGRAM_URL = "https://www.instagram.com/provider.example"
    const val YOUTUBE_URL = "https://www.youtube.com/c/provider.example"

    /** Request code of the "turn on location" prompt on the engineer tracking screen. */
    const val GPS_SERVICES = 1001
    /** Request code of the banner detail screen opened from the home tab. */
    const val BANNER_ACTION = 1002

    /** The title sent to the registration server; the app reads "Mr" as male. */
    enum class Gender(val value: String) {
        MALE("Mr"),
        FEMALE("Ms")
    }

    /** Whether a package comes with a bought or a rented modem. */
    enum class PackageType {
        BUY,
        RENT
    }
}
