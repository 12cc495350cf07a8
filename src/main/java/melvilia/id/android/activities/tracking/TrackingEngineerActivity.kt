/*
 * Shows a map with the customer's address and the engineer's latest known position for one order,
 * redrawing the engineer marker as tracking data changes. onCreate loads the engineer for the
 * intent's order id, subscribes to a messaging topic named after that order, queries every stored
 * TrackingEngineerLocation and requests the map asynchronously. When the map is ready and GPS is
 * on, getCustomerLocation draws both markers. Otherwise the presenter asks the user to change
 * location settings, and a RESULT_OK in onActivityResult draws them instead. Between onResume and
 * onPause a Realm change listener redraws the engineer marker, and onDestroy drops the topic
 * subscription.
 */
package melvilia.id.android.activities.tracking

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import melvilia.id.android.R
import melvilia.id.android.core.Constants
import melvilia.id.android.core.DateUtils
import melvilia.id.android.core.Utils
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.Engineer
import melvilia.id.android.models.TrackingEngineerLocation

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.messaging.FirebaseMessaging

import io.realm.Realm
import io.realm.RealmResults

import java.util.Locale

class TrackingEngineerActivity : AppCompatActivity(), OnMapReadyCallback {
    lateinit var geocoder: Geocoder
    lateinit var loadingDialog: LoadingDialog
    lateinit var manager: LocationManager
    lateinit var presenter: TrackingEngineerPresenter
    lateinit var locationProviderClient: FusedLocationProviderClient
    lateinit var googleMap: GoogleMap

    /**
     * Live results over all TrackingEngineerLocation rows. They only serve as a change trigger:
     * the marker position itself is read through getLocation with the order's topic key.
     */
    lateinit var engineerLocations: RealmResults<TrackingEngineerLocation>
    lateinit var messaging: FirebaseMessaging

    /**
     * Kept so each redraw can remove the previous engineer marker, leaving exactly one on the map.
     */
    var currentEngineerLocation: Marker? = null

    lateinit var engineer: Engineer
    /**
     * Replaced in onCreate by the intent extra, which is null when the extra is absent.
     */
    var orderID: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracking_engineer)

        orderID = intent.getStringExtra("orderID")

        engineer = Engineer.byOrderID(orderID!!)!!

        messaging = FirebaseMessaging.getInstance()
        // The same topic string is the lookup key in setEngineerLocation and is unsubscribed in
        // onDestroy, so all three must stay identical.
        messaging.subscribeToTopic("engineer_location-$orderID")

        var realm = Realm.getDefaultInstance()
        engineerLocations = realm.where(TrackingEngineerLocation::class.java)
            .findAll()

        geocoder = Geocoder(this, Locale.getDefault())
        loadingDialog = LoadingDialog(this)
        presenter = TrackingEngineerPresenter(this)

        manager = getSystemService(LOCATION_SERVICE) as LocationManager
        locationProviderClient = LocationServices.getFusedLocationProviderClient(this)

        // onMapReady arrives later, so googleMap is uninitialized for the rest of onCreate; hence
        // the isInitialized checks elsewhere.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        checkPermission()

        val bottomSheetBehavior = BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.bottom_sheet))
        // peekHeight is in pixels, not dp.
        bottomSheetBehavior.peekHeight = 650
        bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })

        setupUI()
    }

    private fun setupUI() {
        findViewById<TextView>(R.id.addressTextView).text =
            engineer.address

        findViewById<TextView>(R.id.installationDateTextView).text =
            DateUtils.toDisplayString(engineer.woStartTime)
    }

    override fun onMapReady(map: GoogleMap) {
        this.googleMap = map
        this.googleMap.uiSettings.isMyLocationButtonEnabled = false
        this.googleMap.uiSettings.isCompassEnabled = false

        // With GPS off, the presenter checks the location settings. The user's answer returns
        // through onActivityResult under Constants.GPS_SERVICES.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            getCustomerLocation()
        } else {
            presenter.requestPermission(this)
        }
    }

    fun backOnClick(view: View) {
        finish()
    }

    /**
     * The request runs only when neither fine nor coarse location is granted; holding either one
     * skips it. The answer comes back in onRequestPermissionsResult under request code 1.
     */
    fun checkPermission() {
        // LOCATION PERMISSIONS!
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), 1
            )
        }
    }

    /**
     * Draws the home marker when the address has coordinates, then always draws the engineer
     * marker.
     */
    fun getCustomerLocation() {
        this.checkPermission()
        // A zero in either coordinate counts as no address. For example, latitude 0.0 with
        // longitude 106.8 skips the home marker.
        if (engineer.addressLatitude != 0.0 && engineer.addressLongitude != 0.0) {
            val pos =
                LatLng(
                    engineer.addressLatitude!!,
                    engineer.addressLongitude!!
                )
            googleMap.addMarker(
                MarkerOptions()
                    .position(pos)
                    .icon(
                        Utils.bitmapDescriptorFromVector(
                            this,
                            R.drawable.ic_track_home,
                            180,
                            180
                        )
                    )
            )
        }

        setEngineerLocation()
    }

    /**
     * Takes the engineer position from the latest tracked location stored under the order's topic
     * key, falling back to the engineer record's own coordinates. It then replaces the marker and
     * moves the camera there.
     */
    fun setEngineerLocation() {
        val location = TrackingEngineerLocation.getLocation("engineer_location-$orderID")
        val engineerPosition = if (location != null) {
            LatLng(
                    location.latitude!!,
                    location.longitude!!
            )
        } else {
            LatLng(
                    engineer.latitude!!,
                    engineer.longitude!!
            )
        }

        // Removing before adding keeps a single engineer marker; on the first call the reference
        // is null and nothing is removed.
        currentEngineerLocation?.remove()

        currentEngineerLocation = googleMap.addMarker(
            MarkerOptions()
                .position(engineerPosition)
                .icon(
                    Utils.bitmapDescriptorFromVector(
                        this,
                        R.drawable.ic_track_engineer,
                        180,
                        180
                    )
                )
        )

        // The camera follows every update at zoom 17, so each redraw recenters the map on the
        // engineer.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(engineerPosition, 17f))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the settings dialog started by the presenter is handled. Any result other than
        // RESULT_OK leaves the map without markers.
        if (requestCode == Constants.GPS_SERVICES) {
            if (resultCode == Activity.RESULT_OK) {
                getCustomerLocation()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,permissions: Array<out String>,grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first entry is checked, which is fine location in the order it was requested.
        // Before the map is ready, onMapReady draws the markers itself.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && ::googleMap.isInitialized) {
            getCustomerLocation()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Matches the subscription made in onCreate.
        messaging.unsubscribeFromTopic("engineer_location-$orderID")
    }

    override fun onResume() {
        super.onResume()

        // Fires on a change to any TrackingEngineerLocation row, not only this order's. The guard
        // covers a change that arrives before onMapReady.
        engineerLocations.addChangeListener { _, _ ->
            if (::googleMap.isInitialized) setEngineerLocation()
        }
    }

    override fun onPause() {
        super.onPause()

        // Pairs with onResume so listeners do not pile up over repeated pause/resume cycles.
        engineerLocations.removeAllChangeListeners()
    }
}
