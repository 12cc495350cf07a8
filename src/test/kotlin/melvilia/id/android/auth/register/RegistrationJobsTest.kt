/*
 * Drives the customer registration and sales-lead screens end to end under Robolectric. Each
 * helper returns the next screen, so tests chain them from the identity form through the coverage
 * map, area search, package choice, optional promotions, customer data, payment method and
 * confirmation to the login screen. A screen started for a result gets its answer through
 * handBack, and geocoder answers are set on a screen before the step that reads them. Tests check
 * what the user sees (field errors, alerts, toasts, dialogs) and the request JSON that the
 * coverage and confirmation screens keep in a static requestData.
 */
package melvilia.id.android.auth.register

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.material.textfield.TextInputLayout
import melvilia.id.android.JobTest
import melvilia.id.android.R
import melvilia.id.android.activities.leads.RequestLeadsActivity
import melvilia.id.android.activities.leads.ServiceSelectionActivity
import melvilia.id.android.activities.payments.PaymentMethodSelectionActivity
import melvilia.id.android.auth.LoginActivity
import melvilia.id.android.auth.RegistrationActivity
import melvilia.id.android.auth.register.areas.AreaSelectionActivity
import melvilia.id.android.auth.register.confirmation.RegisterConfirmationActivity
import melvilia.id.android.auth.register.coverage.CheckCoverageActivity
import melvilia.id.android.auth.register.customerData.CustomerDataActivity
import melvilia.id.android.auth.register.edit.EditCustomerData
import melvilia.id.android.auth.register.packages.SelectPackagesActivity
import melvilia.id.android.auth.register.promotions.PackagePromotionsActivity
import melvilia.id.android.dialogs.NotCoverageDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar
import java.util.Locale

/** Registering a new customer, and a sales lead where the area isn't covered. */
class RegistrationJobsTest : JobTest() {
    /**
     * The label the area search is expected to show for the chosen result. After the pick, the
     * coverage screen's address view shows this text, while the request's address_detail takes the
     * geocoder's line unless the geocoder finds nothing.
     */
    private val kemang = "Kemang Village Residence, Jl. Pangeran Antasari No.36, Bangka, Mampang Prapatan, Jakarta Selatan"
    /**
     * The last known GPS position given to the device. The coverage and lead maps are expected to
     * open centred here before any search.
     */
    private val device = LatLng(-6.2, 106.8)

    /**
     * Returns the error text of the TextInputLayout with id wrapper, or null when that field shows
     * none. This lets a list of wrappers be compared with the expected errors position by
     * position.
     */
    private fun error(activity: Activity, wrapper: Int) = activity.findViewById<TextInputLayout>(wrapper).error?.toString()

    /**
     * Builds an Indonesian-locale geocoder result with a fixed admin area and postal code. The
     * lead screen is expected to copy these into province and zipCode when its geocoder returns
     * this address.
     */
    private fun address(line: String, lat: Double, lng: Double) = Address(Locale("in", "ID")).apply {
        setAddressLine(0, line)
        featureName = line
        latitude = lat
        longitude = lng
        countryCode = "ID"
        adminArea = "Papua Barat Daya"
        subAdminArea = "Kota Sorong"
        locality = "Sorong Kota"
        postalCode = "98416"
    }

    /** Hands what [child] answered back to [from], which started it for a result. */
    private fun handBack(from: Activity, child: Activity) {
        // receiveResult hands the child's starting intent, result code and result data to the
        // parent as an activity result. idle is then called so the parent's handling has run
        // before the caller asserts on it.
        shadowOf(from).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        idle()
    }

    /** Fills in the identity and opens the coverage map, the device standing at [device]. */
    private fun identity(mobile: String = "81355551234"): CheckCoverageActivity {
        // Location permission and a last known fix are set before the registration screen
        // launches, so the coverage screen can read the device position when it opens.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = device.latitude; longitude = device.longitude })
        // Fills the three identity fields with values that pass identityIsCheckedFieldByField's
        // checks and moves on. Only the mobile number can be varied by the caller.
        val registration = launch(RegistrationActivity::class.java)
        type(registration, R.id.fullNameEditText, "Dewi Lestari")
        type(registration, R.id.emailEditText, "dewi.lestari@mail.co.id")
        type(registration, R.id.mobileNumberEditText, mobile)
        tap(registration, "Lanjut")
        return follow(registration, CheckCoverageActivity::class.java)
    }

    /** Searches [words] on the area screen and picks the area showing [pick], if given. */
    private fun searchArea(coverage: CheckCoverageActivity, words: String, pick: String? = null): AreaSelectionActivity {
        // The address view opens the area search. With pick null the search screen is left open
        // for the caller, as leadForm needs.
        coverage.findViewById<View>(R.id.addressTextView).performClick()
        val area = follow(coverage, AreaSelectionActivity::class.java)
        type(area, R.id.addressEditText, words)
        Thread.sleep(600) // the search starts once typing has stopped, timed on the real clock
        // Advancing the main looper by a second after the wait lets the delayed search run and its
        // rows appear before one is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        if (pick != null) {
            // The coverage screen's geocoder answer is set before the pick is handed back. The
            // line it gives for the picked point is the one later checked as address_detail.
            shadowOf(coverage.geocoder).setFromLocation(listOf(address("Jl. Pangeran Antasari No.36, Jakarta Selatan", 0.0, 0.0)))
            tap(area, pick)
            handBack(coverage, area)
        }
        return area
    }

    private fun choosePackage(coverage: CheckCoverageActivity, name: String): SelectPackagesActivity {
        // Confirms the current map location. The package list opens only when an address was given
        // and the place is covered, as coverageNeedsAnAddressAndTellsWhenItIsNotCovered checks.
        tap(coverage, "Gunakan Lokasi Ini")
        val packages = follow(coverage, SelectPackagesActivity::class.java)
        // Tapping a package opens a dialog. The package is taken only when that dialog's confirm
        // button, found in its decor view, is tapped.
        tap(packages, name)
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Pilih Paket Ini")
        return packages
    }

    private fun pickDate(activity: Activity, field: Int, date: Calendar) {
        activity.findViewById<View>(field).performClick()
        // The field's click is expected to open a DatePickerDialog as the latest dialog; otherwise
        // the cast fails the test.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Calendar months are zero-based, as DatePicker's are, so the values pass straight
        // through; May is 4 in both.
        picker.updateDate(date[Calendar.YEAR], date[Calendar.MONTH], date[Calendar.DAY_OF_MONTH])
        // DatePickerDialog calls its date-set listener when the positive button is clicked, not on
        // updateDate. The click is therefore what writes the date to the form.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Picks an answer to "where did you hear of us", as the spinner's list does. */
    private fun choose(data: CustomerDataActivity, position: Int) {
        // With animate set to false the row is selected at once. position is an index into the
        // spinner's list; customerDataIsCheckedInOrder shows the answer counts as missing until a
        // row is chosen.
        data.findViewById<Spinner>(R.id.spinnerInfo).setSelection(position, false)
        idle()
    }

    /**
     * Today on the device clock, shifted by days. Negative values give past dates; for example,
     * -30 * 365 is 10950 days back.
     */
    private fun daysFromNow(days: Int) = Calendar.getInstance().apply { add(Calendar.DATE, days) }

    private fun fillCustomerData(data: CustomerDataActivity): RegisterConfirmationActivity {
        // Fills every field with values that pass the checks in customerDataIsCheckedInOrder. A
        // birthday about 30 years back passes the age check, and an installation 10 days ahead
        // passes the 7-day minimum.
        type(data, R.id.numberIDEditText, "3174055708950001")
        pickDate(data, R.id.birthdayEditText, daysFromNow(-30 * 365))
        choose(data, 3)
        type(data, R.id.streetNumberEditText, "36")
        type(data, R.id.propertyDetail, "Tower Infinity lantai 12")
        pickDate(data, R.id.installationEditText, daysFromNow(10))
        // The payment method is chosen on its own screen, started for a result, and reaches the
        // form only through handBack.
        data.findViewById<View>(R.id.paymentMethodEditText).performClick()
        val methods = follow(data, PaymentMethodSelectionActivity::class.java)
        tap(methods, "Visa / Mastercard")
        handBack(data, methods)
        tap(data, "Lanjut")
        return follow(data, RegisterConfirmationActivity::class.java)
    }

    /** Types the one-time code, sends the registration and closes the success dialog. */
    private fun send(confirmation: RegisterConfirmationActivity, otp: String) {
        // The caller must already have tapped the terms checklist. Without it, Daftar shows an
        // alert instead of sending, as registerANewCustomer checks.
        type(confirmation, R.id.otpEditText, otp)
        tap(confirmation, "Daftar")
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "OK")
        // The success dialog's OK is expected to lead to the login screen.
        follow(confirmation, LoginActivity::class.java)
    }

    @Test
    fun registerANewCustomer() {
        val coverage = identity()
        // Before any search the map is centred on the device's last known fix.
        assertEquals(device, coverage.googleMap.cameraPosition.target)
        searchArea(coverage, "Kemang", kemang)
        assertEquals(kemang, coverage.findViewById<TextView>(R.id.addressTextView).text.toString())
        // The picked search result moves the camera to its own coordinates.
        assertEquals(LatLng(-6.2607, 106.8136), coverage.googleMap.cameraPosition.target)
        val packages = choosePackage(coverage, "Internet 50 Mbps")
        val confirmation = fillCustomerData(follow(packages, CustomerDataActivity::class.java))
        // requestData is static on the confirmation screen's class, so it is read from the class
        // rather than from the activity.
        val request = RegisterConfirmationActivity.requestData
        val selection = request.getJSONObject("package_selection")
        // The plain 50 Mbps package gives is_promotion 0, since no promotion screen was passed.
        assertEquals(listOf("PLN-H50", 0, 1357600), listOf(selection["product_id"], selection["is_promotion"], selection["grand_total"]))
        // address_detail holds the geocoder's line for the point, not the search label shown in
        // the address view.
        assertEquals("Jl. Pangeran Antasari No.36, Jakarta Selatan", request.getString("address_detail"))
        assertEquals("CREDIT_CARD", request.getJSONObject("payment_information").getString("payment_method"))
        assertEquals("Internet 50 Mbps", confirmation.findViewById<TextView>(R.id.packageNameTextView).text.toString())

        // Editing the package goes through the map, whose geocoder names the stored point, the packages and the
        // stored customer data to a new confirmation.
        ArrayList<View>().also { confirmation.window.decorView.findViewsWithText(it, "Ubah", View.FIND_VIEWS_WITH_TEXT) }.last().performClick()
        // The last view labelled "Ubah" leads to the map. Here the map is built by hand from the
        // intent the confirmation started, so its geocoder can be given an answer after create and
        // before start and resume.
        val map = Robolectric.buildActivity(CheckCoverageActivity::class.java, shadowOf(confirmation).nextStartedActivity).create()
        shadowOf(map.get().geocoder).setFromLocation(listOf(address("Jl. Pangeran Antasari No.36, Jakarta Selatan", -6.2607, 106.8136)))
        map.start().resume().visible()
        idle()
        // The customer data kept from the first pass fills the form again, so one Lanjut reaches a
        // new confirmation with the 20 Mbps package.
        val data = follow(choosePackage(map.get(), "Internet 20 Mbps"), CustomerDataActivity::class.java)
        tap(data, "Lanjut")
        val edited = follow(data, RegisterConfirmationActivity::class.java)
        assertEquals("Internet 20 Mbps", edited.findViewById<TextView>(R.id.packageNameTextView).text.toString())

        // Daftar checks the terms checklist first and the code second. Each alert appears only
        // once the one before it is settled.
        tap(edited, "Kirim OTP")
        tap(edited, "Daftar")
        assertEquals("Mohon setujui syarat dan ketentuan.", alertMessage())
        edited.findViewById<View>(R.id.checklistIcon).performClick()
        tap(edited, "Daftar")
        assertEquals("OTP harus diisi", alertMessage())
        send(edited, "4321")
    }

    @Test
    fun registerWithAPromotedPackage() {
        val coverage = identity("81366667777")
        searchArea(coverage, "Kemang", kemang)
        // The 100 Mbps package goes on to the promotions screen before customer data, unlike the
        // packages picked in the other tests.
        val packages = choosePackage(coverage, "Internet 100 Mbps")
        val promotions = follow(packages, PackagePromotionsActivity::class.java)
        tap(promotions, "Pilih Promo")
        val confirmation = fillCustomerData(follow(promotions, CustomerDataActivity::class.java))
        val selection = RegisterConfirmationActivity.requestData.getJSONObject("package_selection")
        // With a promotion chosen, the selection carries the promotion's product id, is_promotion
        // 1 and a total_month_qty of 14.
        assertEquals(listOf("PRM-H100-12", 1, 14), listOf(selection["product_id"], selection["is_promotion"], selection["total_month_qty"]))
        tap(confirmation, "Kirim OTP")
        confirmation.findViewById<View>(R.id.checklistIcon).performClick()
        send(confirmation, "7777")
    }

    @Test
    fun registrationStopsWhenTheServerRefusesTheCode() {
        val coverage = identity("81377778888")
        searchArea(coverage, "Kemang", kemang)
        val confirmation = fillCustomerData(follow(choosePackage(coverage, "Internet 20 Mbps"), CustomerDataActivity::class.java))
        // Started only after the flow, so the check below concerns what follows the confirmation
        // screen.
        val requests = recordRequests()
        tap(confirmation, "Kirim OTP")
        confirmation.findViewById<View>(R.id.checklistIcon).performClick()
        // The validation path answers HTTP 200 with success false. The refusal must come from the
        // body's flag, not from the status.
        answer("/stamps/auth/validate-otp", 200, """{"success":false,"message":"Kode OTP salah"}""")
        type(confirmation, R.id.otpEditText, "1111")
        tap(confirmation, "Daftar")
        assertEquals("Kode OTP salah", alertMessage())
        // A refused code must stop the flow before anything reaches the registration save path.
        assertTrue(requests.none { it.startsWith("/registration/save") })

        // A code asked for again and refused is told too, not taken as sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        answer("/stamps/auth/validate-mobile-number", 200, """{"success":false,"message":"Nomor handphone sudah terdaftar"}""")
        // The resend button, labelled over two lines, is tapped after the 61 seconds the looper
        // was moved on. Its mobile-number check is refused, and that message must show as an
        // alert.
        tap(confirmation, "Kirim ulang\nOTP")
        assertEquals("Nomor handphone sudah terdaftar", alertMessage())
    }

    @Test
    fun registrationScreensReopenedInANewProcessClose() {
        for (type in listOf(CheckCoverageActivity::class.java, SelectPackagesActivity::class.java, PackagePromotionsActivity::class.java,
                CustomerDataActivity::class.java, RegisterConfirmationActivity::class.java, EditCustomerData::class.java)) {
            // A new process has none of the data the screen before handed over.
            type.declaredFields.filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && !java.lang.reflect.Modifier.isFinal(it.modifiers) && !it.type.isPrimitive }
                .forEach { it.isAccessible = true; it.set(null, null) }
            // Only create is run, so each screen must finish itself from onCreate when its
            // handed-over data is gone. The class name labels any failure.
            assertTrue(type.simpleName, Robolectric.buildActivity(type).create().get().isFinishing)
        }
    }

    @Test
    fun identityIsCheckedFieldByField() {
        val registration = launch(RegistrationActivity::class.java)
        // Types all three fields, taps Lanjut and returns the name, email and phone errors in that
        // order.
        fun next(name: String, email: String, mobile: String): List<String?> {
            type(registration, R.id.fullNameEditText, name)
            type(registration, R.id.emailEditText, email)
            type(registration, R.id.mobileNumberEditText, mobile)
            tap(registration, "Lanjut")
            return listOf(R.id.fullNameWrapper, R.id.emailWrapper, R.id.phoneWrapper).map { error(registration, it) }
        }
        // Only the first failing field shows an error: an empty name hides the empty email and
        // mobile errors.
        assertEquals(listOf("Nama harus diisi", null, null), next("", "", ""))
        assertEquals(listOf(null, "Email harus diisi", null), next("Dewi", "", ""))
        assertEquals(listOf(null, null, "Nomor HP harus diisi"), next("Dewi", "dewi", ""))
        // The email format is checked only once all three fields are filled. "dewi" passes the
        // presence check above and fails here.
        assertEquals(listOf(null, "Format email belum sesuai", null), next("Dewi", "dewi", "81355551234"))
        // The prefix is checked before the length. Nine characters starting with 0 give the prefix
        // error; eight starting with 8 give the length error.
        assertEquals(listOf(null, null, "Nomor HP dimulai dengan '8XX'"), next("Dewi", "dewi@mail.co.id", "081355551"))
        assertEquals(listOf(null, null, "Nomor HP minimal 9 karakter"), next("Dewi", "dewi@mail.co.id", "81355551"))
        // While any check fails, no screen starts.
        assertNull(shadowOf(registration).nextStartedActivity)
    }

    @Test
    fun coverageNeedsAnAddressAndTellsWhenItIsNotCovered() {
        val coverage = identity()
        // Without an address from the search, confirming the location shows an alert and starts
        // nothing.
        tap(coverage, "Gunakan Lokasi Ini")
        assertEquals("Harap masukkan alamat Anda terlebih dahulu.", alertMessage())
        searchArea(coverage, "Bekasi", "Bekasi Timur Regency, Jl. Cut Meutia, Margahayu, Bekasi Timur, Kota Bekasi")
        tap(coverage, "Gunakan Lokasi Ini")
        // A place outside coverage shows the not-covered dialog fragment instead of the package
        // list.
        assertTrue(coverage.supportFragmentManager.fragments.any { it is NotCoverageDialog })
        assertNull(shadowOf(coverage).nextStartedActivity)

        // A map moved off the searched place is checked again at the place itself.
        searchArea(coverage, "Tebet", "Jl. Tebet Raya, Tebet Timur, Tebet, Jakarta Selatan")
        // The camera is moved to (-6.0, 106.0) after the search, away from the searched place.
        coverage.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-6.0, 106.0), 17f))
        tap(coverage, "Gunakan Lokasi Ini")
        follow(coverage, SelectPackagesActivity::class.java)
        // The coverage request carries the searched place's latitude, -6.2268, not the -6.0 the
        // camera was moved to. A delta of 0.0 asks for exact equality.
        assertEquals(-6.2268, SelectPackagesActivity.requestData.getDouble("lat"), 0.0)
        assertEquals("HFC", SelectPackagesActivity.requestData.getString("technology"))
    }

    @Test
    fun coverageCheckReportsAConnectionFailure() {
        val coverage = identity()
        searchArea(coverage, "Kemang", kemang)
        // A status of 0 on the package path must be reported as a connection failure toast.
        answer("/packages/registration", 0)
        tap(coverage, "Gunakan Lokasi Ini")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tidak dapat terhubung ke server."))
        // On failure the loading dialog is dismissed and no package screen starts.
        assertFalse(coverage.loadingDialog.isShowing)
        assertNull(shadowOf(coverage).nextStartedActivity)
    }

    @Test
    fun aPlaceTheGeocoderCannotNameKeepsTheSearchedAddress() {
        val coverage = identity()
        searchArea(coverage, "Kemang", kemang)
        // Set after the search, so the geocoder has no name for the point when the package is
        // confirmed.
        shadowOf(coverage.geocoder).setFromLocation(emptyList())
        val confirmation = fillCustomerData(follow(choosePackage(coverage, "Internet 50 Mbps"), CustomerDataActivity::class.java))
        // With no geocoder result the request keeps the search label as address_detail. Reopening
        // the map through the last "Ubah" view shows that label again.
        assertEquals(kemang, RegisterConfirmationActivity.requestData.getString("address_detail"))
        ArrayList<View>().also { confirmation.window.decorView.findViewsWithText(it, "Ubah", View.FIND_VIEWS_WITH_TEXT) }.last().performClick()
        val map = follow(confirmation, CheckCoverageActivity::class.java)
        assertEquals(kemang, map.findViewById<TextView>(R.id.addressTextView).text.toString())
    }

    @Test
    fun customerDataIsCheckedInOrder() {
        val coverage = identity()
        searchArea(coverage, "Kemang", kemang)
        val data = follow(choosePackage(coverage, "Internet 20 Mbps"), CustomerDataActivity::class.java)
        // The wrappers are listed in the order the form checks them. shown taps Lanjut and expects
        // exactly one of them to carry an error, so single() fails the test if none or several do.
        val wrappers = listOf(R.id.numberIDWrapper, R.id.birthdayWrapper, R.id.spinnerWrapper, R.id.streetNumberWrapper,
            R.id.detailaddressWrapper, R.id.installationWrapper, R.id.paymentMethodWrapper)
        fun shown(): String {
            tap(data, "Lanjut")
            return wrappers.mapNotNull { error(data, it) }.single()
        }
        assertEquals("No. ID harus diisi", shown())
        type(data, R.id.numberIDEditText, "3174055708950001")
        assertEquals("Tanggal lahir harus dipilih", shown())
        // A birthday about 16 years back fills the field. The age error appears only once every
        // field is present, after the installation date below.
        pickDate(data, R.id.birthdayEditText, daysFromNow(-16 * 365))
        assertEquals("Dari mana Kamu tahu tentang Melvilia Home?", shown())
        choose(data, 5)
        assertEquals("Nomor rumah harus diisi", shown())
        type(data, R.id.streetNumberEditText, "36")
        assertEquals("Detail alamat harus diisi", shown())
        type(data, R.id.propertyDetail, "Tower Infinity")
        assertEquals("Tanggal instalasi harus dipilih", shown())
        pickDate(data, R.id.installationEditText, daysFromNow(3))
        // Range checks come after presence checks, and the age check comes before the installation
        // lead time.
        assertEquals("Umur kamu belum mencukupi untuk mendaftar", shown())
        // 18 * 365 days back passes the age check in this test.
        pickDate(data, R.id.birthdayEditText, daysFromNow(-18 * 365))
        // Three days ahead is under the 7-day minimum; eight days passes.
        assertEquals("Tanggal instalasi minimal 7 hari dari hari ini.", shown())
        pickDate(data, R.id.installationEditText, daysFromNow(8))
        // The payment method is checked last.
        assertEquals("Pilih salah satu metode pembayaran", shown())
        assertNull(shadowOf(data).nextStartedActivity)
    }

    /** From the area search to the lead form, where the search finds nothing. */
    private fun leadForm(): RequestLeadsActivity {
        // The search is given no pick, so the area screen stays open and offers its installation
        // request button.
        val area = searchArea(identity(), "Sorong")
        tap(area, "Ajukan Pemasangan")
        return follow(area, RequestLeadsActivity::class.java)
    }

    @Test
    fun requestASalesLeadWhereTheAreaIsNotCovered() {
        val leads = leadForm()
        // The lead map also opens on the device's fix.
        assertEquals(device, leads.googleMap.cameraPosition.target)
        leads.findViewById<View>(R.id.searchTextView).performClick()
        val search = follow(leads, AutocompleteActivity::class.java)
        val place = address("Jl. Ahmad Yani, Sorong", -0.8762, 131.2558)
        // The search screen's geocoder finds the place from the typed text. The lead screen's own
        // geocoder names the returned point, which is where province and zipCode come from.
        shadowOf(search.geocoder).setFromLocation(listOf(place))
        shadowOf(leads.geocoder).setFromLocation(listOf(place))
        type(search, android.R.id.edit, "Jl. Ahmad Yani Sorong")
        search.findViewById<View>(android.R.id.button1).performClick()
        idle()
        handBack(leads, search)
        assertEquals(LatLng(-0.8762, 131.2558), leads.googleMap.cameraPosition.target)
        // Province and zip code come from the address's admin area and postal code.
        assertEquals(listOf("Papua Barat Daya", "98416"), listOf(leads.province, leads.zipCode))

        tap(leads, "Tidak")
        leads.findViewById<View>(R.id.serviceInteresetEditText).performClick()
        val services = follow(leads, ServiceSelectionActivity::class.java)
        tap(services, "Internet 20 Mbps")
        handBack(leads, services)
        // The chosen service is stored by its product id, not by the name shown.
        assertEquals("PLN-H20", leads.serviceInterest)
        type(leads, R.id.addressEditText, "Jl. Ahmad Yani No. 8, dekat pasar")
        tap(leads, "Kirim")
        // The success dialog's OK leads to the login screen.
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "OK")
        follow(leads, LoginActivity::class.java)
    }

    @Test
    fun aPlaceTheGeocoderCannotNameStillSetsTheLeadsLocation() {
        val leads = leadForm()
        leads.findViewById<View>(R.id.searchTextView).performClick()
        val search = follow(leads, AutocompleteActivity::class.java)
        // Only the search screen's geocoder gets an answer here, so the lead screen cannot name
        // the point.
        shadowOf(search.geocoder).setFromLocation(listOf(address("Jl. Ahmad Yani, Sorong", -0.8762, 131.2558)))
        type(search, android.R.id.edit, "Jl. Ahmad Yani Sorong")
        search.findViewById<View>(android.R.id.button1).performClick()
        idle()
        handBack(leads, search)
        assertEquals(LatLng(-0.8762, 131.2558), leads.googleMap.cameraPosition.target)
        // The camera still moves to the place, but province and zipCode stay as empty strings.
        assertEquals(listOf("", ""), listOf(leads.province, leads.zipCode))
    }

    @Test
    fun leadNeedsAnAddressDetailThenALocation() {
        val leads = leadForm()
        tap(leads, "Kirim")
        // The address detail is checked first and shown on its own field, before the missing
        // location.
        assertEquals("Detail alamat harus diisi", error(leads, R.id.addressWrapper))
        type(leads, R.id.addressEditText, "Jl. Ahmad Yani No. 8")
        tap(leads, "Kirim")
        // A missing location is reported as an alert rather than a field error, and nothing
        // starts.
        assertEquals("Lokasi harus diisi", alertMessage())
        assertNull(shadowOf(leads).nextStartedActivity)
    }
}
