/*
 * Shows a zoomable subway map image inside a navigation-drawer activity, with banner and
 * interstitial ads plus share and rate actions. onCreate wires up the toolbar, drawer toggle,
 * image view, banner ad and interstitial, in that order. The banner's listener hides the banner
 * when it fails to load, or adds a bottom margin to the image when it loads. Drawer items swap the
 * drawable shown in the same image view, and only the main-map item involves the interstitial. The
 * overflow menu and the drawer share the same share and rate actions.
 */
package com.valmelor.beijingsubwaymap

import android.content.Intent
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.rating.dialog.AppRate

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned in onCreate; the ad listener and the drawer handler read it later, so touching it
     * before onCreate throws.
     */
    private lateinit var imageView : SubsamplingScaleImageView

    /**
     * Nullable, but set in onCreate and then read with !! everywhere else.
     */
    private var bannerAdView : AdView? = null
    private var interstitialAd : InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Initializes the ads SDK before any ad request below is built.
        MobileAds.initialize(this, getString(R.string.app_id))

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        //rate this on google play
        AppRate.init(this)
        AppRate.showRateDialogIfNeeded(this)

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.addDrawerListener(toggle)
        // Makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState()

        imageView = findViewById(R.id.imageView)

        imageView.setImage(ImageSource.resource(R.drawable.subway_map_main))
        // Starts at scale 0.6, centred on source point (1200, 1200); the main-map drawer item
        // reapplies the same values.
        imageView.setScaleAndCenter(0.6f, PointF(1200f, 1200f))
        imageView.setMinimumDpi(48)

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)

        bannerAdView = findViewById(R.id.adView)
        // adListener is a property initializer, so it is already non-null here even though it is
        // declared below. It is attached before loadAd so the load callbacks reach it.
        bannerAdView!!.adListener = adListener

        val adRequest = AdRequest.Builder().build()
        bannerAdView!!.loadAd(adRequest)

        interstitialAd = InterstitialAd(this)
        interstitialAd!!.adUnitId = getString(R.string.interstitial_unit_id)

        // Requests the first interstitial up front, so it may be ready when the user first picks
        // the main map.
        loadInterstitialAd()
    }
    
    private val adListener = object : AdListener() {

        override fun onAdFailedToLoad(errorCode: Int) {
            super.onAdFailedToLoad(errorCode)
            if(bannerAdView != null){
                bannerAdView!!.visibility = View.GONE
            }
        }

        override fun onAdLoaded() {
            super.onAdLoaded()
            //shift imageview
            if(bannerAdView != null){

                // Pushes the map up by the smart banner's height for this screen plus 5 pixels, so
                // the banner does not cover its bottom edge.
                val lp = imageView.layoutParams as ViewGroup.MarginLayoutParams
                lp.setMargins(0, 0, 0,
                    AdSize.SMART_BANNER.getHeightInPixels(this@MainActivity) + 5)
                bannerAdView!!.visibility = View.VISIBLE
            }
        }
    }

    private fun loadInterstitialAd(){
        val adRequest = AdRequest.Builder().build()
        // Requires interstitialAd to have been created in onCreate.
        interstitialAd!!.loadAd(adRequest)
    }

    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // Back first closes an open drawer, and only falls through to the default behaviour when
        // the drawer is already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handled ids return true; any other id goes to the superclass.
        return when (item.itemId) {
            R.id.menu_more -> {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.more_link_url))))
                true
            }

            R.id.menu_share -> {

                val sendIntent = Intent(Intent.ACTION_SEND) //let user choose app to share to
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_link_subj))
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_link_url))
                // The chooser makes the user pick a target app each time instead of using a
                // default.
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_link_text)))
                true
            }

            R.id.menu_rate -> {
                AppRate.showPlayStoreRating(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        when(item.itemId) {

            // Restores the main map and its starting zoom before deciding about the ad.
            R.id.nav_subwaymap -> {
                imageView.setImage(ImageSource.resource(R.drawable.subway_map_main))
                imageView.setScaleAndCenter(0.6f, PointF(1200f, 1200f))

                // Shows the ad if it has loaded; otherwise it requests one so that a later
                // selection can show it. Showing does not request the next ad; the next selection
                // that finds none loaded does.
                if(interstitialAd!!.isLoaded){
                    if (interstitialAd != null && interstitialAd!!.isLoaded) {
                        interstitialAd!!.show()
                    }
                } else {
                    loadInterstitialAd()
                }
            }

            R.id.nav_subwaymap_new -> {
                // Only the drawable changes here, with no explicit zoom call and no ad.
                imageView.setImage(ImageSource.resource(R.drawable.subway_map_new))
            }

            R.id.nav_2021map -> {
                imageView.setImage(ImageSource.resource(R.drawable.subway_map_2021))
            }

            R.id.nav_bwmap -> {
                imageView.setImage(ImageSource.resource(R.drawable.subway_map_bw))
            }

            R.id.nav_share -> {
                val sendIntent = Intent(Intent.ACTION_SEND) //let user choose app to share to
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_link_subj))
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_link_url))
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_link_text)))
            }

            R.id.nav_rate -> {
                AppRate.showPlayStoreRating(this)
            }
        }

        // Every branch, including ids not matched above, ends here, so the drawer always closes
        // and true marks the item as handled.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }
}
