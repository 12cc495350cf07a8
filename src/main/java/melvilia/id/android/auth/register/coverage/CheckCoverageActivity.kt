/*
 * The activity lets the user choose a point on a map and asks the server, through
 * CheckCoveragePresenter, whether that point is covered before opening package selection.
 * instantiate stores the request data and starts the screen, onCreate builds the helpers and asks
 * for the map, and onMapReady checks location permission and centres the camera on the stored
 * point (edit flow) or on the device location. A search in AreaSelectionActivity comes back
 * through onActivityResult and moves the camera. Confirming sends the camera's centre to the
 * presenter, whose callbacks open SelectPackagesActivity, retry at the searched point or show the
 * not-covered dialog. selectedLocation and areaSelectionLatLng carry the chosen point between
 * these steps.
 */
package melvilia.id.android.auth.register.coverage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import melvilia.id.android.R
import melvilia.id.android.auth.register.areas.AreaSelectionActivity
import melvilia.id.android.auth.register.packages.SelectPackagesActivity
import melvilia.id.android.core.Alert
import melvilia.id.android.core.Preferences
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.dialogs.NotCoverageDialog

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng

import java.util.Locale

import org.json.JSONObject

class CheckCoverageActivity : AppCompatActivity(), OnMapReadyCallback, CheckCoveragePresenter.Listener {

    companion object {
        /**
         * Set by instantiate before the activity starts. onMapReady (edit flow) and onSuccess both
         * read it, so a screen opened any other way (as after the process was killed) closes
         * itself.
         */
        lateinit var requestData : JSONObject

        /**
         * The property reference lets isInitialized test the lateinit field without throwing.
         */
        fun hasData() = ::requestData.isInitialized

        fun instantiate(context: Context, data : JSONObject, fromEditPackage: Boolean? = false) {
            // Stored before the intent is sent, so the new screen's hasData check in onCreate
            // passes.
            requestData = data
            val intent = Intent(context, CheckCoverageActivity::class.java)
            intent.putExtra("editPackage", fromEditPackage)
            context.startActivity(intent)
        }
    }

    /**
     * The presenter casts its context to Listener, so it must be given this activity.
     */
    lateinit var presenter : CheckCoveragePresenter

    /**
     * Root view of the map fragment, used only to move the my-location button.
     */
    var mapView: View? = null

    lateinit var googleMap: GoogleMap
    lateinit var geocoder: Geocoder
    lateinit var loadingDialog: LoadingDialog
    lateinit var locationProviderClient: FusedLocationProviderClient
    lateinit var preferences: Preferences
    /**
     * Coordinates of the last search result; null until a search returns. When set, onSuccess
     * reverse-geocodes and onNotCoverageArea may retry.
     */
    var areaSelectionLatLng: LatLng? = null
    /**
     * Point sent to the server: device fix, search result or camera centre, whichever was set
     * last.
     */
    var selectedLocation: LatLng? = null

    /**
     * Request code that onActivityResult matches to recognise a returning search.
     */
    var SEARCH_ADDRESS = 1
    /**
     * Camera target when the fused provider has no last known location.
     */
    var defaultLocation = LatLng(-6.2094606, 106.818602)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A process the system recreated after killing the app has lost what instantiate set.
        if (!hasData()) {
            finish()
            return
        }
        setContentView(R.layout.activity_check_coverage)

        presenter = CheckCoveragePresenter(this)
        geocoder = Geocoder(this, Locale.getDefault())
        loadingDialog = LoadingDialog(this)
        preferences = Preferences(this)
        locationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapView = mapFragment.view
        // googleMap is assigned only in onMapReady, so setLocation and useThisLocationOnClick need
        // the map to be ready first.
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        // Check permission
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // A grant arrives in onRequestPermissionsResult, which goes to the device location and
            // does not run this method's edit-flow branch.
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION), 1)
        } else {
            if (mapView != null) {
                // Get the button view
                val locationButton = (mapView!!.findViewById<View>("1".toInt()).parent as View).findViewById<View>("2".toInt())
                val layoutParams = locationButton.layoutParams as RelativeLayout.LayoutParams
                // Drop the top/right alignment and offset the button with margins
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0)
                // Margins are in pixels, in the order left, top, right, bottom.
                layoutParams.setMargins(200, 300, 300, 30)
            }
            // Set only in this branch, because the map's my-location layer needs a location
            // permission.
            googleMap.isMyLocationEnabled = true
            val fromEdit = intent.getBooleanExtra("editPackage", false)
            if (fromEdit) {
                // getDouble throws if the key is missing or not a number, so the edit flow needs
                // lat and lon in requestData.
                val lat = requestData.getDouble("lat")
                val lon =  requestData.getDouble("lon")
                // With no address found for the point, the stored address is shown.
                val address = geocoder.getFromLocation(lat, lon, 1)?.firstOrNull()?.getAddressLine(0) ?: requestData.optString("address_detail")
                val textView = findViewById<TextView>(R.id.addressTextView)
                textView.text = address
                // Only the camera moves here; selectedLocation stays as it was until confirmation
                // reads the camera centre.
                setLocation(LatLng(lat, lon))
            } else {
                getCurrentLocation()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code to handle post permission
        if (grantResults.isNotEmpty()) {
            // Only the first entry, ACCESS_FINE_LOCATION in the request order, is checked, so
            // granting only coarse location does not move the camera.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getCurrentLocation()
            }
        }
    }

    private fun getCurrentLocation() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION), 1)
        } else {
            // lastLocation may be null when the device has no cached fix; the default location is
            // used then.
            locationProviderClient.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    selectedLocation = LatLng(location.latitude, location.longitude)
                    setLocation(selectedLocation!!)
                } else {
                    setLocation(defaultLocation)
                }
            }
        }
    }

    private fun setLocation(location: LatLng) {
        // Clears anything drawn on the map, then animates to zoom level 17. Moving the camera is
        // how the point gets chosen, since confirmation reads the camera target.
        googleMap.clear()
        val cameraPosition = CameraUpdateFactory.newLatLngZoom(location, 17.0f)
        googleMap.animateCamera(cameraPosition)
    }

    fun searchAddressOnClick(view: View) {
        val intent = Intent(this, AreaSelectionActivity::class.java)
        val textView = findViewById<TextView>(R.id.addressTextView)
        // The current address text is passed as the starting keyword for the search screen.
        intent.putExtra("lastKeyword", textView.text.toString())
        startActivityForResult(intent, SEARCH_ADDRESS)

    }

    fun useThisLocationOnClick(view: View) {
        val textView = findViewById<TextView>(R.id.addressTextView)
        // An empty address field blocks the request and shows an alert instead.
        if (textView.text.isEmpty()) {
            Alert.dialog(this, "Harap masukkan alamat Anda terlebih dahulu.")
        } else {
            loadingDialog.show()
            // The camera centre is taken, so panning after a search changes the point that is
            // sent.
            selectedLocation = googleMap.cameraPosition.target
            presenter.getPackages(selectedLocation!!.latitude, selectedLocation!!.longitude)
        }
    }

    fun backOnClick(view: View) {
        finish()
    }

    override fun onSuccess(response: JSONObject) {
        // The address is reverse-geocoded only after a search result was chosen; otherwise, or when
        // the geocoder finds none, an empty string is passed on.
        val address = if(areaSelectionLatLng != null) {
            // Geocodes selectedLocation, which may be the camera centre rather than the search
            // result itself.
            geocoder.getFromLocation(selectedLocation!!.latitude, selectedLocation!!.longitude, 1)?.firstOrNull()?.getAddressLine(0) ?: ""
        } else {
            ""
        }
        SelectPackagesActivity.instantiate(this, requestData, response, LatLng(selectedLocation!!.latitude, selectedLocation!!.longitude), address)
        // The loading dialog is dismissed only after the next screen has been started.
        loadingDialog.dismissIfNeeded()
    }

    override fun onNotCoverageArea() {
        loadingDialog.dismissIfNeeded()
        // After a search, a camera point outside coverage is retried once at the search result's
        // own coordinates instead of showing the not-covered dialog.
        if (areaSelectionLatLng != null && areaSelectionLatLng != selectedLocation) {
            loadingDialog.show()
            selectedLocation = areaSelectionLatLng
            presenter.getPackages(areaSelectionLatLng!!.latitude, areaSelectionLatLng!!.longitude)
        } else {
            val dialog = NotCoverageDialog()
            dialog.show(supportFragmentManager, dialog.tag)
        }
    }

    override fun onFailed() {
        // Error messages are shown by the presenter, so this only hides the loading dialog.
        loadingDialog.dismissIfNeeded()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled search leaves the address, the pin and the camera unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SEARCH_ADDRESS) {
                val frameLayout = findViewById<FrameLayout>(R.id.pinLayout)
                // The pin overlay becomes visible after the first successful search.
                frameLayout.visibility = View.VISIBLE
                val textView = findViewById<TextView>(R.id.addressTextView)
                textView.text = data?.getStringExtra("address")
                // Missing extras default to 0.0; the !! throws if RESULT_OK arrives without data.
                areaSelectionLatLng = LatLng(data!!.getDoubleExtra("latitude", 0.0), data.getDoubleExtra("longitude", 0.0))
                selectedLocation = areaSelectionLatLng
                setLocation(selectedLocation!!)
            }
        }
    }
}
