/*
 * Runs a lead-request screen: the user places a point on a Google map, types an address, picks a
 * yes/no choice and a service, and the data goes to RequestLeadsPresenter. onCreate builds the
 * presenter, geocoder and loading dialog and asks for the map; onMapReady then checks location
 * permission and centres the camera on the last known location. A place search and the service
 * selection screen both report back through onActivityResult, which fills the region fields and
 * the service id kept on the activity. requestLeadsOnClick validates the form and hands everything
 * to the presenter, which calls back onSuccessRequestLeads or onFailed.
 */
package melvilia.id.android.activities.leads

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.widget.NestedScrollView

import melvilia.id.android.R
import melvilia.id.android.auth.LoginActivity
import melvilia.id.android.core.Alert
import melvilia.id.android.core.MelviliaButtonLayout
import melvilia.id.android.core.MelviliaCustomTextLayout
import melvilia.id.android.core.Validator
import melvilia.id.android.dialogs.LoadingDialog

import com.androidnetworking.error.ANError
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

import org.json.JSONException

import java.io.IOException
import java.util.Locale

/**
 * Acts as the presenter's View, so the presenter reports results through onSuccessRequestLeads and
 * onFailed.
 */
class RequestLeadsActivity : AppCompatActivity(), OnMapReadyCallback, RequestLeadsPresenter.View {

    /**
     * Checked in onActivityResult to recognise the place search result. Permission requests also
     * pass 1, but their answers arrive in onRequestPermissionsResult instead.
     */
    val PLACE_AUTO_COMPLETE_REQUEST_CODE = 1

    lateinit var presenter: RequestLeadsPresenter
    lateinit var geocoder: Geocoder
    lateinit var loadingDialog: LoadingDialog

    /**
     * The map fragment's root view, kept so onMapReady can reach into it and move the my-location
     * button.
     */
    var mapView: View? = null

    lateinit var locationProviderClient: FusedLocationProviderClient
    lateinit var googleMap: GoogleMap
    /**
     * Set from the last known location or a picked place, then overwritten with the camera centre
     * on submit.
     */
    var selectedLocation: LatLng? = null

    /**
     * Starts true, so the "yes" choice is the one selected until noOnClick runs.
     */
    var internetUser = true

    /**
     * Camera target used when the location provider has no last location.
     */
    var defaultLocation = LatLng(-6.2094606, 106.818602)

    /**
     * Request code for ServiceSelectionActivity, matched in onActivityResult.
     */
    var GET_SERVICE = 123

    /**
     * Region fields start empty and change only when a place search result is reverse geocoded.
     */
    var serviceInterest = ""
    var province = ""
    var city = ""
    var district = ""
    var subDistrict = ""
    var zipCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_leads)

        presenter = RequestLeadsPresenter(this)
        geocoder = Geocoder(this, Locale.getDefault())
        loadingDialog = LoadingDialog(this)

        locationProviderClient = LocationServices.getFusedLocationProviderClient(this)

        // googleMap is lateinit and only assigned in onMapReady, so map calls made before that
        // callback would throw.
        val mapFragment: SupportMapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapView = mapFragment.view
        mapFragment.getMapAsync(this)

        // Keep the scroll view from stealing touches meant for the map
        findViewById<ImageView>(R.id.transparentImage)
            .setOnTouchListener(object: View.OnTouchListener  {
                // Every handled action asks the scroll view not to intercept the rest of the
                // gesture. Returning false on DOWN and MOVE lets the event carry on to other
                // handlers.
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            findViewById<NestedScrollView>(R.id.scrollView).requestDisallowInterceptTouchEvent(true);
                            return false;
                        }
                        MotionEvent.ACTION_UP -> {
                            findViewById<NestedScrollView>(R.id.scrollView).requestDisallowInterceptTouchEvent(true);
                            return true;
                        }
                        MotionEvent.ACTION_MOVE -> {
                            findViewById<NestedScrollView>(R.id.scrollView).requestDisallowInterceptTouchEvent(true);
                            return false;
                        }
                        else -> return true;
                    }
                }
            })


    }

    /**
     * With permission already held, it moves the my-location button, turns on the my-location
     * layer and centres the camera. Otherwise it only asks for permission, and on a grant
     * onRequestPermissionsResult calls getCurrentLocation alone, without enabling the layer.
     */
    override fun onMapReady(map: GoogleMap) {
        googleMap = map

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION),
                1)
        }else {
            mapView?.let {
                // Get the button view
                val locationButton = (it.findViewById<View>(Integer.parseInt("1")).getParent() as View)
                    .findViewById<View>(Integer.parseInt("2"))
                // drop the top and right alignment and reposition with margins
                val layoutParams = locationButton.layoutParams as RelativeLayout.LayoutParams
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0)
                // Margins are given in raw pixels, not dp.
                layoutParams.setMargins(200, 300, 300, 30)
            }

            googleMap.setMyLocationEnabled(true)

            getCurrentLocation()
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any result whose first entry is granted triggers a location fetch. The request code is
        // not checked, and an empty array, as on a cancelled dialog, does nothing.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getCurrentLocation()
        }
    }

    /**
     * The lint warning is suppressed because the permission check is done inside the method.
     */
    @SuppressLint("MissingPermission")
    private fun getCurrentLocation () {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION),
                1)
        }else {
            // lastLocation can succeed with null when the device has no cached fix. In that case
            // the camera goes to defaultLocation and selectedLocation is left unchanged.
            locationProviderClient.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    selectedLocation = LatLng(location.latitude, location.longitude)
                    setLocation(selectedLocation!!)
                }else {
                    setLocation(defaultLocation)
                }
            }
        }
    }

    /**
     * clear() removes any markers or shapes before the camera animates to zoom level 17. It needs
     * googleMap to be assigned already.
     */
    private fun setLocation (location: LatLng) {
        googleMap.clear()
        val update: CameraUpdate = CameraUpdateFactory.newLatLngZoom(location, 17F)
        googleMap.animateCamera(update)
    }

    /**
     * For example, internetUser = false gives the "no" layout the yellow background and the "yes"
     * layout the plain one.
     */
    fun setupChoiceLayout () {
        if (internetUser) {
            findViewById<RelativeLayout>(R.id.yesLayout).setBackgroundResource(R.drawable.rounded_yellow)
            findViewById<RelativeLayout>(R.id.noLayout).setBackgroundResource(R.drawable.rounded)
        }else {
            findViewById<RelativeLayout>(R.id.yesLayout).setBackgroundResource(R.drawable.rounded)
            findViewById<RelativeLayout>(R.id.noLayout).setBackgroundResource(R.drawable.rounded_yellow)
        }
    }

    @Throws(JSONException::class)
    fun requestLeadsOnClick(view: View) {

        // All six error states are cleared first, so messages from an earlier failed attempt do
        // not linger. Only the address and search fields are checked below.
        findViewById<MelviliaCustomTextLayout>(R.id.addressWrapper).isErrorEnabled = false
        findViewById<MelviliaCustomTextLayout>(R.id.provinceWrapper).isErrorEnabled = false
        findViewById<MelviliaCustomTextLayout>(R.id.cityWrapper).isErrorEnabled = false
        findViewById<MelviliaCustomTextLayout>(R.id.districtWrapper).isErrorEnabled = false
        findViewById<MelviliaCustomTextLayout>(R.id.subdistrictWrapper).isErrorEnabled = false
        findViewById<MelviliaCustomTextLayout>(R.id.zipCodeWrapper).isErrorEnabled = false

        // Validation stops at the first failure. The search field is only checked once the address
        // is filled.
        if (!Validator.validateNotEmpty(findViewById<EditText>(R.id.addressEditText))) {
            findViewById<MelviliaCustomTextLayout>(R.id.addressWrapper).error = "Detail alamat harus diisi"
            return
        }

        if (!Validator.validateNotEmpty(findViewById<EditText>(R.id.searchTextView))) {
            Alert.dialog(this, "Lokasi harus diisi")
            return
        }

        // The location sent is wherever the camera is centred at the moment of submitting, so
        // panning the map after a search changes it.
        selectedLocation = googleMap.cameraPosition.target
        loadingDialog.show()
        // The loading dialog stays up until the presenter calls onSuccessRequestLeads or onFailed,
        // and both dismiss it.
        presenter.requestLeads(
            province,
            city,
            district,
            subDistrict,
            zipCode,
            findViewById<EditText>(R.id.addressEditText).text.toString() ,
            internetUser,
            selectedLocation!!.latitude,
            selectedLocation!!.longitude,
            serviceInterest
        )

    }

    fun yesOnClick(view: View) {
        internetUser = true
        setupChoiceLayout()
    }

    fun noOnClick(view: View) {
        internetUser = false
        setupChoiceLayout()
    }

    /**
     * Opens the Places autocomplete overlay. Its result comes back through onActivityResult under
     * PLACE_AUTO_COMPLETE_REQUEST_CODE.
     */
    fun searchOnClick(view: View) {

        try {
            // LAT_LNG is requested because onActivityResult casts place.latLng to a non-null
            // LatLng, and NAME fills the search field. Suggestions are limited by setCountry to
            // the country code "ID".
            val fields = arrayListOf<Place.Field>(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
            val intent: Intent =
                Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields).setCountry("ID")
                    .build(this );
            startActivityForResult(intent, PLACE_AUTO_COMPLETE_REQUEST_CODE);
        } catch (e: GooglePlayServicesRepairableException) {
            // A repairable Play Services error is only logged, and the user sees nothing.
            e.printStackTrace();
        }

    }

    /**
     * The chosen service returns as the "serviceInterest" and "serviceName" extras, read in
     * onActivityResult.
     */
    fun selectPackageOnClick (view: View) {
        val intent = Intent(this, ServiceSelectionActivity::class.java)
        startActivityForResult(intent, GET_SERVICE)
    }

    /**
     * Results are handled only on RESULT_OK. RESULT_ERROR shows an alert whatever the request
     * code, and a cancelled result changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == PLACE_AUTO_COMPLETE_REQUEST_CODE) {
                val place: Place = Autocomplete.getPlaceFromIntent(data!!)
                selectedLocation = place.latLng as LatLng
                setLocation(selectedLocation!!)
                findViewById<EditText>(R.id.searchTextView).setText(place.name)
                // Only the first reverse-geocoding result is used. Any field it lacks, or all of
                // them when the geocoder finds nothing or cannot reach its service, becomes an
                // empty string and is sent as is.
                val address: Address? = try {
                    // A maxResults of 1 asks for at most one address. The call can return null or
                    // an empty list, and firstOrNull turns both into null.
                    geocoder.getFromLocation(selectedLocation!!.latitude, selectedLocation!!.longitude, 1)?.firstOrNull()
                } catch (e: IOException) {
                    null
                }
                province = address?.adminArea ?: ""
                city = address?.subAdminArea ?: ""
                district = address?.locality ?: ""
                subDistrict = address?.subLocality ?: ""
                zipCode = address?.postalCode ?: ""
            }else if (requestCode == GET_SERVICE) {
                // The extra is required, so a missing "serviceInterest" throws. The name is only
                // displayed, while the id is what gets submitted.
                serviceInterest = data!!.getStringExtra("serviceInterest")!!
                findViewById<EditText>(R.id.serviceInteresetEditText).setText(data!!.getStringExtra("serviceName"))
            }

        }else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
            Alert.dialog(this, "Unable to get location, Please Try Again")
        }

    }

    /**
     * Shows a success dialog, and its OK button starts LoginActivity in a fresh task. The two
     * flags clear the back stack, and finish() closes this screen.
     */
    override fun onSuccessRequestLeads() {
        loadingDialog.dismissIfNeeded()

        val dialog = Dialog(this)
        dialog.setContentView(R.layout.success_create_leads_dialog)
        // The window background is made transparent so only the layout's own drawable is visible
        // behind the content.
        if ( dialog.getWindow() !== null) {
            dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show()

        dialog.findViewById<MelviliaButtonLayout>(R.id.okButtonOnClick).setOnClickListener {
            dialog.dismiss()
            startActivity(Intent(this, LoginActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        }

    }

    /**
     * On failure the loading dialog is dismissed and no message is shown here, and the form keeps
     * its values for another try.
     */
    override fun onFailed(error: ANError) {
        loadingDialog.dismissIfNeeded()
    }
}
