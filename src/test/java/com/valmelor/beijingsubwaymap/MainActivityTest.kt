/*
 * Robolectric tests drive MainActivity through its drawer, options menu, back key and ad
 * listeners, then check the map view, toolbar, started intents and dialogs. Each test starts from
 * the activity built in launch, with AsyncTask work forced to run inline. Helpers cover the common
 * moves: map draws the image view twice with the looper idled before it is read, choose fires a
 * navigation item from an open drawer and then lets the drawer settle, click fires an options
 * item, and assertView reads the next started intent.
 */
package com.valmelor.beijingsubwaymap

import android.app.AlertDialog
import android.content.Intent
import android.content.Intent.*
import android.graphics.*
import android.os.Looper.getMainLooper
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import android.view.*
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.google.android.gms.ads.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private val looper get() = shadowOf(getMainLooper())
    /**
     * These are getters, not stored values, because ratePrompt calls launch again and replaces
     * activity, so lookups must hit the current one.
     */
    private val drawer get() = activity.findViewById<DrawerLayout>(R.id.drawer_layout)

    @Before
    fun launch() {
        // Runs each AsyncTask on the calling thread, so work the activity hands to it finishes
        // within these calls.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        looper.idle()
    }

    private fun map() = activity.findViewById<SubsamplingScaleImageView>(R.id.imageView).apply {
        repeat(2) { draw(Canvas()); looper.idle() }
    }

    private fun choose(itemId: Int) {
        drawer.openDrawer(Gravity.START, false)
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(itemId, 0)
        settle()
    }

    /**
     * 60 frames of 16 ms give about 960 ms of looper time, and computeScroll advances the drawer's
     * scroller each frame so its animation completes.
     */
    private fun settle() = repeat(60) { looper.idleFor(Duration.ofMillis(16)); drawer.computeScroll() }

    private fun click(itemId: Int) = shadowOf(activity).clickMenuItem(itemId)

    /**
     * Action and data are compared as one list so a failure shows both.
     */
    private fun assertView(url: String) = assertEquals(listOf(ACTION_VIEW, url), shadowOf(activity).nextStartedActivity.run { listOf(action, dataString) })

    @Test
    fun launch_showsMainMap() {
        with(activity) { assertEquals(componentName, packageManager.getLaunchIntentForPackage(packageName)!!.component) }
        assertEquals(listOf(activity.getString(R.string.app_name), true), activity.findViewById<Toolbar>(R.id.toolbar).run { listOf(title, navigationIcon != null) })
        assertEquals(listOf(2400, 0.6f, PointF(1200f, 1200f), 160f / 48), map().run { listOf(sWidth, scale, center, maxScale) })
    }

    @Test
    fun drawer_choosesMapsAndCloses() {
        // Each pair is a nav item and the source width it should load. The loop ends on
        // nav_subwaymap, so the next check expects the launch scale and center again and the
        // drawer closed.
        for ((itemId, width) in listOf(R.id.nav_subwaymap_new to 2000, R.id.nav_2021map to 1800, R.id.nav_bwmap to 1600, R.id.nav_subwaymap to 2400)) {
            choose(itemId)
            assertEquals(width, map().sWidth)
        }
        assertEquals(listOf(0.6f, PointF(1200f, 1200f), false), map().run { listOf(scale, center, drawer.isDrawerOpen(Gravity.START)) })
    }

    @Test
    fun interstitial_shownWhenLoadedElseLoaded() {
        // The private field is read by reflection. In the stub, loadAd sets isLoaded and show
        // clears it, so false then true means the first choice shows an ad already loaded and the
        // second loads another.
        val ad = MainActivity::class.java.getDeclaredField("interstitialAd").apply { isAccessible = true }.get(activity) as InterstitialAd
        choose(R.id.nav_subwaymap)
        assertFalse(ad.isLoaded)
        choose(R.id.nav_subwaymap)
        assertTrue(ad.isLoaded)
    }

    @Test
    fun banner_loadedLiftsMap_failedIsGone() {
        val banner = activity.findViewById<AdView>(R.id.adView)
        // The expected margin is the stub banner height of 50 px, for a screen 400 to 720 dp tall
        // at density 1, plus 5.
        assertEquals(listOf(50 + 5, View.VISIBLE), listOf((map().layoutParams as ViewGroup.MarginLayoutParams).bottomMargin, banner.visibility))
        banner.adListener!!.onAdFailedToLoad(0)
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun back_closesDrawerElseFinishes() {
        drawer.openDrawer(Gravity.START, false)
        activity.onBackPressed()
        settle()
        assertFalse(drawer.isDrawerOpen(Gravity.START) || activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun share_fromMenuAndDrawer() {
        for (open in listOf({ click(R.id.menu_share) }, { choose(R.id.nav_share) })) {
            open()
            // Title, subject and text come from resources. The send intent is nested in the
            // chooser's EXTRA_INTENT, so its action and type are read there.
            assertEquals(listOf(R.string.share_link_text, R.string.share_link_subj, R.string.share_link_url).map(activity::getString) + ACTION_SEND + "text/plain",
                shadowOf(activity).nextStartedActivity.run { listOf(getCharSequenceExtra(EXTRA_TITLE)) + getParcelableExtra<Intent>(EXTRA_INTENT)!!.run { listOf(getStringExtra(EXTRA_SUBJECT), getStringExtra(EXTRA_TEXT), action, type) } })
        }
    }

    @Test
    fun moreApps_fromMenu() {
        click(R.id.menu_more)
        assertView(activity.getString(R.string.more_link_url))
    }

    @Test
    fun rate_fromMenuAndDrawer() {
        for (open in listOf({ click(R.id.menu_rate) }, { choose(R.id.nav_rate) })) {
            open()
            assertView("market://details?id=com.valmelor.beijingsubwaymap")
        }
    }

    @Test
    fun ratePrompt_onFifthLaunch_notAfterNoThanks() {
        // With the launch from @Before, this makes four launches, below the threshold of 5. The
        // next call is the fifth and shows the prompt, and "No thanks" sets done, so the sixth
        // launch adds no dialog.
        repeat(3) { launch() }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        launch()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        looper.idle()
        launch()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }
}
