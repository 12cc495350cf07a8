/*
 * Keeps the signed-in user's session in key-value preferences and in the default Realm database.
 * bootstrap stores the account number and token from a login response. syncServiceInstances
 * fetches the account's service instances, keeps one instance number and then starts the bill
 * inquiry fetch. syncProfile fetches customer details, and saveUserProfile flattens them into many
 * preference keys that the getters and address builders read back. isAuthenticated needs both the
 * token and the instance number, so a session counts as complete only after bootstrap and a
 * service-instance sync that stored a number; clear wipes both stores.
 */
package melvilia.id.android.core

import android.content.Context

import melvilia.id.android.models.Inquiry
import melvilia.id.android.models.ServiceInstance

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.realm.Realm

import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

object Session {
    /**
     * True only when both keys hold non-empty strings, so a stored token alone is not enough.
     */
    fun isAuthenticated(context: Context) : Boolean {
        val preferences = Preferences(context)
        return (preferences.getString("token").isNotEmpty() && Session.getServiceInstanceNumber(preferences).isNotEmpty())
    }

    /**
     * Accepts two response shapes: the fields wrapped in a non-null "responseObject", or the same
     * fields at the top level. getString throws JSONException if accountNumber or token is absent
     * from the chosen object, and nothing is stored when the first of the two reads throws.
     */
    fun bootstrap(context: Context, response: JSONObject) {
        val preferences = Preferences(context)
        val crashlytics = FirebaseCrashlytics.getInstance()
        // A present but JSON-null "responseObject" falls through to the flat branch, which reads
        // the fields from the outer object.
        if (response.has("responseObject") && !response.isNull("responseObject")) {
			val responseObject = response.getJSONObject("responseObject")
            preferences.set("accountNumber", responseObject.getString("accountNumber"))
            preferences.set("token", responseObject.getString("token"))
            crashlytics.setCustomKey("ID", responseObject.getString("accountNumber"))
		} else {
			preferences.set("accountNumber", response.getString("accountNumber"))
			preferences.set("token", response.getString("token"))
            crashlytics.setCustomKey("ID", response.getString("accountNumber"))
		}
    }

    /**
     * Ends the session. Because the token is removed, isAuthenticated returns false afterwards.
     */
    fun clear(context: Context) {
        val preferences = Preferences(context)
        // successLogin and the device's fcmToken survive logout; they are read before the wipe and
        // written back after it.
        val successLogin = preferences.getBoolean("successLogin")
        val fcmToken = preferences.getString("fcmToken")
        // Must come after the two reads above, or the saved values would already be gone.
        preferences.clear()
        preferences.set("successLogin", successLogin)
        preferences.set("fcmToken", fcmToken)

        // deleteAll removes every object in the default Realm, including the ServiceInstance and
        // Inquiry data written by the sync methods.
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            it.deleteAll()
        }
    }

    /**
     * Sends no handler and returns nothing. The result is only written to Realm when the request
     * completes, after the caller has moved on. It reads the token and instance number from
     * preferences, so both must already be stored.
     */
    fun syncInqury(context: Context) {
        val preferences = Preferences(context)
        val json = JSONObject()
        json.put("token", Session.getToken(preferences))
        json.put("service_instance_number", Session.getServiceInstanceNumber(preferences))

		val req = StampsAPI.createPostRequest(context, "bills/details", json)
        req.getAsJSONObject(object : JSONObjectRequestListener {
            // The whole response is passed to Inquiry.fromJSON inside one transaction, so the
            // write either fully lands or rolls back.
            override fun onResponse(response: JSONObject) {
                val realm = Realm.getDefaultInstance()
                realm.executeTransaction {
                    Inquiry.fromJSON(it, response)
                }
            }

            override fun onError(anError: ANError?) {
				API.handleErrorResponse(context, anError!!)
            }
        })
    }

    /**
     * Reports the outcome through the handler only after the request completes. Both branches that
     * end in onFailure leave the stored serviceInstanceNumber unchanged.
     */
    fun syncServiceInstances(context: Context, handler: syncHandler) {
        val preferences = Preferences(context)
        val json = JSONObject()
        json.put("accountNumber", Session.getAccountNumber(preferences))

        val req =
            API.createPostRequest(
                context,
                "islrest/rest/CustomerOperationRestService/getServiceInstanceDetails",
                json
            )
        req.getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
				API.sendToLoggly(context, json, response, "islrest/rest/CustomerOperationRestService/getServiceInstanceDetails")

                // response!! is used only after callIsSuccesful accepts it, and the data is read
                // from the "responseObject" array.
                if (API.callIsSuccesful(response)) {
                    val realm = Realm.getDefaultInstance()
                    val responseData: JSONArray = response!!.getJSONArray("responseObject")
                    realm.executeTransaction {
                        ServiceInstance.fromJSONArray(it, responseData, context)
                    }

                    // Selecting the instance number: a single instance is stored whatever its
                    // status. With several, each "Active" one overwrites the last, so the last
                    // active one wins. Example: statuses [Active, Suspended, Active] store the
                    // number at index 2. With none active, the key keeps its earlier value, which
                    // may be empty.
                    val total: Int = responseData.length()
                    if (total == 1) {
                        preferences.set("serviceInstanceNumber", responseData.getJSONObject(0).getString("serviceInstanceNumber"))
                    } else {
                        // An empty array also takes this branch and stores nothing.
                        var i = 0; while (i < total) {
							val data = responseData.getJSONObject(i)
                            val serviceStatus = data.getString("serviceStatus")

                            if (serviceStatus == "Active") {
                                preferences.set("serviceInstanceNumber", data.getString("serviceInstanceNumber"))
                            }
							i++
                        }
                    }

                    // Called after the instance number is stored, because syncInqury reads it from
                    // preferences when building its request.
                    Session.syncInqury(context)

                    // Runs right after the inquiry request is started, not after it finishes, so
                    // the inquiry data may not be in Realm yet.
                    handler.onSuccess()
                } else {
                    API.handleMelviliaError(context, response)
                    handler.onFailure()
                }
            }

            override fun onError(anError: ANError?) {
				API.sendToLoggly(context, json, null, "islrest/rest/CustomerOperationRestService/getServiceInstanceDetails", anError!!.errorCode.toString(), anError)
				API.handleErrorResponse(context, anError)
                handler.onFailure()
            }
        })
    }

    /**
     * Uses the accountNumber written by bootstrap. On success the profile is saved before
     * App.refreshFcmToken and the handler run, so both see the new preference values.
     */
    fun syncProfile(context: Context, handler: syncHandler) {
        val json = JSONObject()
        val customerAccount = JSONObject()
        customerAccount.put("account_no", Preferences(context).getString("accountNumber"))
		// The request body has the shape {"CustomerAccount": {"account_no": ...}}.
		json.put("CustomerAccount", customerAccount)

        val req =
            API.createPostRequest(
                context,
                "islrest/rest/CustomerOrderRestService/getCustomerDetailsFromCRM",
                json
            )

        req.getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
				API.sendToLoggly(context, json, response, "islrest/rest/CustomerOrderRestService/getCustomerDetailsFromCRM")

                if (API.callIsSuccesful(response)) {
                    // A JSONException from a missing field in saveUserProfile is thrown here and
                    // is not caught, so the handler is then not called.
                    saveUserProfile(context, response!!)

                    App.refreshFcmToken(context)
                    handler.onSuccess()
                } else {
                    API.handleMelviliaError(context, response)
                    handler.onFailure()
                }
            }

            override fun onError(anError: ANError?) {
				API.sendToLoggly(context, json, null, "islrest/rest/CustomerOrderRestService/getCustomerDetailsFromCRM", anError!!.errorCode.toString(), anError)
				API.handleErrorResponse(context, anError)
                handler.onFailure()
            }
        })
    }

    /**
     * Copies fields from result.customerAccountDetails, plus optional billing and service account
     * arrays, into flat preference keys. Each plain getString throws JSONException on a missing
     * key. Only firstname, mobile_country_code, DOB and the two lastname fields are guarded, so
     * the keys written before a throw stay stored.
     */
    fun saveUserProfile(context: Context, response: JSONObject) {
        val preferences = Preferences(context)
		val result = response.getJSONObject("result")
		val customerAccountDetails = result.getJSONObject("customerAccountDetails")
        // When firstname is absent, the previous firstName value stays in place.
        if (customerAccountDetails.has("firstname")){
            preferences.set("firstName", customerAccountDetails.getString("firstname"))
        }
        preferences.set("accountName", customerAccountDetails.getString("accountname"))
        preferences.set("lastName", customerAccountDetails.getString("lastname"))
        preferences.set("email", customerAccountDetails.getString("email"))
        preferences.set("mobileNumber", customerAccountDetails.getString("mobile"))
        preferences.set("homePhone", customerAccountDetails.getString("customerhomephome"))
        preferences.set("customerSegment", customerAccountDetails.getString("customerSegment"))
        preferences.set("gender", customerAccountDetails.getString("customergender"))
        preferences.set("city", customerAccountDetails.getString("city"))
        preferences.set("customerIdType", customerAccountDetails.getString("customerid_type"))
        preferences.set("idNumber", customerAccountDetails.getString("customeridentityno"))
        preferences.set("fax", customerAccountDetails.getString("fax"))
        preferences.set("npwp", customerAccountDetails.getString("customercompnyregnum"))

        // When the key is missing or null, the earlier countryCode is kept.
        if (customerAccountDetails.has("mobile_country_code") && !customerAccountDetails.isNull("mobile_country_code")) {
            preferences.set("countryCode", customerAccountDetails.getString("mobile_country_code"))
        }

        // A birthday of 0L marks "no date", and getBirthday turns it back into null. A null, the
        // text "null" or an empty DOB all store 0L. Any other value must parse as yyyy-MM-dd.
        if (customerAccountDetails.isNull("DOB") || customerAccountDetails.getString("DOB") == "null" || customerAccountDetails.getString("DOB") == "") {
            preferences.set("birthday", 0L)
        } else {
            preferences.set("birthday", DateUtils.fromDateString(customerAccountDetails.getString("DOB"), "yyyy-MM-dd")!!.time)
        }
        preferences.set("address", customerAccountDetails.getString("address1"))
        preferences.set("complexBuilding", customerAccountDetails.getString("complex_building"))
        preferences.set("street", customerAccountDetails.getString("street"))
        preferences.set("subDistrict", customerAccountDetails.getString("subdistrict"))
        preferences.set("district", customerAccountDetails.getString("district"))
        preferences.set("city", customerAccountDetails.getString("city"))
        preferences.set("state", customerAccountDetails.getString("state"))
        preferences.set("country", customerAccountDetails.getString("country"))
        preferences.set("zipCode", customerAccountDetails.getString("zipcode"))

        // This block is skipped when the key is absent, and the billingAccount* keys then keep
        // their previous values.
        if(result.has("billingAccountDetails")) {
			val billingAccountDetails = result.getJSONArray("billingAccountDetails")
            val countBA = billingAccountDetails.length()
            // The first entry is the fallback when no entry is active. An empty array makes
            // getJSONObject(0) throw.
            var billingAccount: JSONObject = billingAccountDetails.getJSONObject(0)

            // Each active entry replaces the choice, so the last active one wins. Example:
            // [Active, Closed, Active] picks index 2, and [Closed, Closed] keeps index 0.
            var i = 0; while (i < countBA) {
				val statusBA = billingAccountDetails.getJSONObject(i).getString("accountStatus")
                if (statusBA == "Active") {
                    billingAccount = billingAccountDetails.getJSONObject(i)
                }
				i++
            }
            preferences.set("billingAccountNumber", billingAccount.getString("accountNumber"))
            preferences.set("billingAccountFirstName", billingAccount.getString("firstname"))

            if (!billingAccount.isNull("lastname")) {
                preferences.set("billingAccountLastName", billingAccount.getString("lastname"))
            }
            preferences.set("billingAccountEmail", billingAccount.getString("email"))
            preferences.set("billingAccountPhone", billingAccount.getString("mobile"))
            preferences.set("billingAccountFax", billingAccount.getString("fax"))
            preferences.set("billingAccountAddress", billingAccount.getString("bill_address"))
            preferences.set("billingAccountComplexBuilding", billingAccount.getString("complex_building"))
            preferences.set("billingAccountStreet", billingAccount.getString("street"))
            preferences.set("billingAccountSubDistrict", billingAccount.getString("subdistrict"))
            preferences.set("billingAccountDistrict", billingAccount.getString("district"))
            preferences.set("billingAccountCity", billingAccount.getString("city"))
            preferences.set("billingAccountState", billingAccount.getString("state"))
            preferences.set("billingAccountCountry", billingAccount.getString("country"))
            preferences.set("billingAccountZipCode", billingAccount.getString("zipcode"))
        }

        // The selection rule here differs from the billing loop: the first active entry wins.
        // Until an active entry is seen, each entry overwrites the choice, so with none active the
        // last entry is used. Example: [Closed, Active, Active] picks index 1, and [Closed,
        // Closed] picks index 1. With an empty array the empty JSONObject stays, and
        // getString("accountNumber") throws.
        if (result.has("serviceAccountDetails")) {
			val serviceAccountDetails = result.getJSONArray("serviceAccountDetails")
            val countSA = serviceAccountDetails.length()
            var serviceAccount: JSONObject = JSONObject()
            // Once an active account is found, later ones must not replace it
            var activeFound = false

            var i = 0; while (i < countSA) {
                val candidate = serviceAccountDetails.getJSONObject(i)
                if (!activeFound) {
                    serviceAccount = candidate
                }
				val statusSA = candidate.getString("accountStatus")
                if(!activeFound && statusSA == "Active") {
                    serviceAccount = candidate
                    activeFound = true
                }
				i++
            }


            preferences.set("serviceAccountNumber", serviceAccount.getString("accountNumber"))
            preferences.set("serviceAccountFirstName", serviceAccount.getString("firstname"))
            if (!serviceAccount.isNull("lastname")) {
                preferences.set("serviceAccountLastName", serviceAccount.getString("lastname"))
            }
            preferences.set("serviceAccountEmail", serviceAccount.getString("email"))
            preferences.set("serviceAccountPhone", serviceAccount.getString("mobile"))
            preferences.set("serviceAccountAddress", serviceAccount.getString("address1"))

            // Stores an empty string when the value is empty or the literal text "null", so the
            // address builder gets an empty part in place of the word null. The street check below
            // follows the same rule.
            if (serviceAccount.getString("complex_building") == null || serviceAccount.getString("complex_building").isEmpty() || serviceAccount.getString("complex_building") == "null" || serviceAccount.getString("complex_building") == null || serviceAccount.getString("complex_building") == "") {
                preferences.set("serviceAccountComplexBuilding", "")
            } else {
                preferences.set("serviceAccountComplexBuilding", serviceAccount.getString("complex_building"))
            }

            if(serviceAccount.getString("street") == null || serviceAccount.getString("street").isEmpty() || serviceAccount.getString("street") == "null" || serviceAccount.getString("street") == null || serviceAccount.getString("street") == "") {
                preferences.set("serviceAccountStreet", "")
            } else {
                preferences.set("serviceAccountStreet", serviceAccount.getString("street"))
            }
            preferences.set("serviceAccountSubDistrict", serviceAccount.getString("subdistrict"))
            preferences.set("serviceAccountDistrict", serviceAccount.getString("district"))
            preferences.set("serviceAccountCity", serviceAccount.getString("city"))
            preferences.set("serviceAccountState", serviceAccount.getString("state"))
            preferences.set("serviceAccountCountry", serviceAccount.getString("country"))
            preferences.set("serviceAccountZipCode", serviceAccount.getString("zipcode"))
        }
    }

    /**
     * Joins the stored customer address parts: the first three are separated by spaces and the
     * rest by ", ". Example: parts B, S, A, SD, D, C, ST, CO, Z give "B S A, SD, D, C, ST, CO, Z".
     * Empty parts still leave their separators. The billing and service builders below use the
     * same pattern on their own keys.
     */
    fun getCustomerAddress(preferences: Preferences): String {
		return (preferences.getString("complexBuilding") + " " + preferences.getString("street") + " "
		 + preferences.getString("address") + ", " + preferences.getString("subDistrict") + ", "
		 + preferences.getString("district") + ", " + preferences.getString("city") + ", "
		 + preferences.getString("state") + ", " + preferences.getString("country") + ", "
		 + preferences.getString("zipCode"))
	}

    fun getBillingAccountAddress(preferences: Preferences): String {
        return (preferences.getString("billingAccountComplexBuilding") + " " + preferences.getString("billingAccountStreet") + " "
		 + preferences.getString("billingAccountAddress") + ", " + preferences.getString("billingAccountSubDistrict") + ", "
		 + preferences.getString("billingAccountDistrict") + ", " + preferences.getString("billingAccountCity") + ", "
		 + preferences.getString("billingAccountState") + ", " + preferences.getString("billingAccountCountry") + ", "
		 + preferences.getString("billingAccountZipCode"))
	}

    fun getServiceAccountAddress(preferences: Preferences): String {
		return (preferences.getString("serviceAccountComplexBuilding") + " " + preferences.getString("serviceAccountStreet") + " "
		 + preferences.getString("serviceAccountAddress") + ", " + preferences.getString("serviceAccountSubDistrict") + ", "
		 + preferences.getString("serviceAccountDistrict") + ", " + preferences.getString("serviceAccountCity") + ", "
		 + preferences.getString("serviceAccountState") + ", " + preferences.getString("serviceAccountCountry") + ", "
		 + preferences.getString("serviceAccountZipCode"))
	}

    /**
     * Only the exact text "Metronet" gives METRONET. Any other value, including an empty one,
     * gives HOME.
     */
    fun getUserType(context: Context): ServiceInstance.lineBusinessType {
		val preferences = Preferences(context)
		return if ((preferences.getString("lineOfBusiness") == "Metronet")) ServiceInstance.lineBusinessType.METRONET else ServiceInstance.lineBusinessType.HOME
	}

    fun getAccountNumber(preferences: Preferences): String {
		return preferences.getString("accountNumber")
	}

    fun getServiceInstanceNumber(preferences: Preferences): String {
		return preferences.getString("serviceInstanceNumber")
	}

    fun getServiceAccountNumber(preferences: Preferences): String {
		return preferences.getString("serviceAccountNumber")
	}

    fun getAccountName(preferences: Preferences): String {
		return preferences.getString("accountName")
	}

    fun getFirstName(preferences: Preferences): String {
		return preferences.getString("firstName")
	}

    fun getBillingAccountNumber(preferences: Preferences): String {
		return preferences.getString("billingAccountNumber")
	}

    fun getBillingAccountFirstName(preferences: Preferences): String {
		return preferences.getString("billingAccountFirstName")
	}

    fun getBillingAccountLastName(preferences: Preferences): String {
		return preferences.getString("billingAccountLastName")
	}

    fun getBillingAccountEmail(preferences: Preferences): String {
		return preferences.getString("billingAccountEmail")
	}

    fun getToken(preferences: Preferences): String {
		return preferences.getString("token")
	}

    /**
     * 0L is the "no birthday" value written by saveUserProfile, so it maps to null.
     */
    fun getBirthday(preferences: Preferences): Date? {
		return if ((preferences.getLong("birthday") != 0L)) Date(preferences.getLong("birthday")) else null
	}

    /**
     * Callback used by syncServiceInstances and syncProfile. Exactly one method is called per
     * completed request, once for each outcome: success, rejected response or network error.
     */
    interface syncHandler {
        fun onSuccess()
        fun onFailure()
    }

    /**
     * Gives "Anda" for METRONET users and "Kamu" for all others, following getUserType.
     */
    fun getPersonification(context: Context): String {
        return if (Session.getUserType(context) == ServiceInstance.lineBusinessType.METRONET) "Anda" else "Kamu"
    }
}
