package melvilia.id.android.core

/**
 * Addresses of every server the app talks to. They all hang under one base address, the system
 * property melvilia.server.url (default http://localhost:8080/), each under its own prefix, so one
 * server on this machine can answer for all of them. Values are read on every access, so a
 * changed property takes effect for the next request.
 */
object Server {
    enum class EnvironmentType {
        PRODUCTION,
        STAGING
    }

    /** Ends with "/", e.g. "http://localhost:8080/"; the app appends paths such as "registration/save". */
    val BASE_URL: String
        get() {
            val url = System.getProperty("melvilia.server.url") ?: "http://localhost:8080/"
            return if (url.endsWith("/")) url else "$url/"
        }

    /** API gateway used by API.createPostRequest and API.createGetRequest. */
    val API_URL: String
        get() = BASE_URL + "api/"

    /** Package catalogue used by API.createGetPackages. */
    val PACKAGES_URL: String
        get() = BASE_URL + "packages/"

    /** Melvilia server: FAQ steps, renewals (API.createMelviliaPostRequest). */
    val MELVILIA_URL: String
        get() = BASE_URL + "melvilia/"

    /** Payment server used by API.createPaymentRequest. */
    val PAYMENT_URL: String
        get() = BASE_URL + "payment/"

    /** Stamps server (orders, bills, banners, FCM keys) used by StampsAPI. */
    val STAMPS_URL: String
        get() = BASE_URL + "stamps/"

    /** Loyalty server (rewards, memberships) used by CRMAPI. */
    val CRM_URL: String
        get() = BASE_URL + "crm/"

    /** Logging server that API.sendToLoggly posts its records to. */
    val LOGGLY_URL: String
        get() = BASE_URL + "loggly/"

    /**
     * STAGING unless the system property melvilia.server.type names another type, e.g.
     * "PRODUCTION" (any case). Outside production the app offers registration and marks its
     * version " DEV".
     */
    @get:JvmName("serverTypeValue")
    val serverType: EnvironmentType
        get() {
            val name = System.getProperty("melvilia.server.type") ?: return EnvironmentType.STAGING
            return EnvironmentType.values().firstOrNull { it.name.equals(name.trim(), ignoreCase = true) } ?: EnvironmentType.STAGING
        }

    fun getServerType(): EnvironmentType {
        return serverType
    }
}
