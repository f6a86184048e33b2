/*
 * Drives the SDK's ad paths through the Cocos plugin calls and checks what the game hears, what
 * reaches the server's ad log and what AppsFlyer records. Each flow test runs init first, makes
 * plugin calls, and reads each answer by its callback index through answer. play then runs the
 * main looper until the ad log holds a "play" under the given pname. Flags such as clickNextShow,
 * closeNextBeforeReward and failNextLoad are set on the rewarded unit before the preload or show
 * they are meant to affect. The last two tests build VideoAdImpl and MaxFullscreenAdListener
 * directly to check cache expiry and how listener callbacks reach the ad held in each slot.
 */
package com.zalletia.sdk

import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.ads.MaxRewardedAd
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.ads.AdView
import com.zalletia.sdk.business.AppContext
import com.zalletia.sdk.business.ad.AdEventType
import com.zalletia.sdk.business.ad.AdInfo
import com.zalletia.sdk.business.ad.BaseVideoAd
import com.zalletia.sdk.business.ad.MaxFullscreenAdListener
import com.zalletia.sdk.business.ad.VideoAdImpl
import com.zalletia.sdk.business.ad.VideoAdProvider
import com.zalletia.sdk.common.ActivityHolder
import kotlinx.atomicfu.atomic
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AdTest : SdkTestBase() {
    /**
     * A getter rather than a stored field, so each use asks getInstance again for "reward-unit"
     * with the test application.
     */
    private val maxRewarded get() = MaxRewardedAd.getInstance("reward-unit", RuntimeEnvironment.getApplication())

    private fun init() {
        // Every test begins here, and init's answer is read under index "1" before any ad call is
        // made.
        Zalletia_CocosPlugin.init("""{"appv":"1.0"}""", "1")
        answer("1")
    }

    /** The ad log's events (event name and data) that the server has got so far. */
    private fun adLog() = server.events.filter { it.first == "/flowsdk/ad" }.map {
        (it.second["event"] as JsonPrimitive).content to it.second["data"] as JsonObject
    }

    /**
     * The cast throws on a missing key or a non-primitive value instead of returning null, so an
     * absent field fails the test where it is read.
     */
    private fun JsonObject.str(key: String) = (this[key] as JsonPrimitive).content

    /** Waits (running the main looper) until the ad log has a "play" of [pname], and returns its data. */
    private fun play(pname: String): JsonObject {
        // The deadline is 15 s of wall time, not looper time, because the log is also filled by
        // work off the main thread.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            // idle runs the main-looper tasks posted so far, which lets posted ad callbacks run
            // and write to the log.
            shadowOf(Looper.getMainLooper()).idle()
            adLog().firstOrNull { it.first == "play" && it.second.str("pname") == pname }?.let { return it.second }
            // The 20 ms pause gives background threads time to post more work before the next
            // idle.
            Thread.sleep(20)
        }
        fail("no play of $pname in ${adLog()}")
        // fail always throws, so this line is never reached; it only gives the function an ending
        // that type-checks without a return value.
        throw AssertionError()
    }

    @Test
    fun rewardedAdPreloadsShowsAndReportsTheRewardRevenueAndClick() {
        init()
        // The preload answers "Success" under its own index "2" before any show is made.
        Zalletia_CocosPlugin.rewardAdPreLoad("2")
        assertEquals("""cc.fmax.onNativeCallback(2, [1,"Success",""])""", answer("2"))
        // The flag is set before the show so that the shown ad reports a click, which is what the
        // af_ad_click check below depends on.
        maxRewarded.clickNextShow = true
        Zalletia_CocosPlugin.rewardAdShow("lv1", "3")
        assertEquals("""cc.fmax.onNativeCallback(3, [1,"Success",""])""", answer("3"))
        val play = play("lv1")
        // The type "6" written with the play is also the af_adrev_ad_type expected on the click
        // event.
        assertEquals("6", play.str("type"))
        assertEquals("max", play.str("platform"))
        val events = AppsFlyerLib.getInstance().loggedEvents
        assertTrue(events.toString(), events.any { it.first == "af_ad_view" && it.second!!["placement"] == "lv1" })
        assertTrue(events.toString(), events.any { it.first == "af_ad_click" && it.second!!["af_adrev_ad_type"] == "6" })
    }

    @Test
    fun rewardedAdClosedBeforeItsRewardFails() {
        init()
        Zalletia_CocosPlugin.rewardAdPreLoad("2")
        answer("2")
        // With this flag the ad closes before its reward, so the show answers "Ad reward failed".
        // play("lv2") still finds a play entry afterwards, so the play is logged even though no
        // reward came.
        maxRewarded.closeNextBeforeReward = true
        Zalletia_CocosPlugin.rewardAdShow("lv2", "3")
        assertEquals("""cc.fmax.onNativeCallback(3, [0,"Ad reward failed",""])""", answer("3"))
        play("lv2")
    }

    @Test
    fun rewardedLoadErrorAnswersAdFailAndAShowTakesABackupAd() {
        init()
        // A show first uses up any ad that an earlier test left loaded, so the preload has to load.
        Zalletia_CocosPlugin.rewardAdShow("warm", "5")
        answer("5")
        // The flag makes this preload's load fail, and the preload answers "Ad failed".
        maxRewarded.failNextLoad = true
        Zalletia_CocosPlugin.rewardAdPreLoad("2")
        assertEquals("""cc.fmax.onNativeCallback(2, [0,"Ad failed",""])""", answer("2"))
        Zalletia_CocosPlugin.rewardAdShow("lv3", "3")
        assertEquals("""cc.fmax.onNativeCallback(3, [1,"Success",""])""", answer("3"))
        // The show still succeeds after the failed load, but its play names a platform other than
        // "max", so the ad came from another source.
        assertTrue(play("lv3").str("platform") in listOf("admob", "is"))
    }

    @Test
    fun fullScreenAdShowsAndAnswersOnClose() {
        init()
        // The full-screen preload takes no callback index and gives no answer, so only the show is
        // checked.
        Zalletia_CocosPlugin.fullVideoAdPreload()
        Zalletia_CocosPlugin.fullVideoAdShow("lv1", "4")
        assertEquals("""cc.fmax.onNativeCallback(4, [1,"Success",""])""", answer("4"))
        // The full-screen play is logged with type "3", while the rewarded play above is logged
        // with type "6".
        assertEquals("3", play("lv1").str("type"))
    }

    @Test
    fun bannerDropsBadOptionsThenShowsHidesAndFitsTheScreen() {
        init()
        val content = ActivityHolder.activity!!.findViewById<ViewGroup>(android.R.id.content)!!
        fun banners() = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<AdView>()
        // A null option and a plain "top" that is not JSON are both dropped, so after idle the
        // content view still holds no AdView.
        Zalletia_CocosPlugin.bannerAdInit(null)
        Zalletia_CocosPlugin.bannerAdInit("top")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(banners().isEmpty())
        Zalletia_CocosPlugin.bannerAdInit("""{"position":"top"}""")
        Zalletia_CocosPlugin.bannerAdShow("""["main"]""")
        shadowOf(Looper.getMainLooper()).idle()
        // single throws if the content view holds no AdView or more than one, so this also checks
        // that the show added exactly one banner.
        val banner = banners().single()
        assertEquals("banner-unit", banner.adUnitId)
        // The mask keeps only the vertical bits of the gravity, so any horizontal gravity the SDK
        // adds does not affect the check.
        assertEquals(Gravity.TOP, (banner.layoutParams as FrameLayout.LayoutParams).gravity and Gravity.VERTICAL_GRAVITY_MASK)
        assertEquals(View.VISIBLE, banner.visibility)
        // An empty list hides the banner by setting it GONE; the same view object is still
        // checked, so the banner is not removed.
        Zalletia_CocosPlugin.bannerAdShow("[]")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, banner.visibility)
        val density = RuntimeEnvironment.getApplication().resources.displayMetrics.density
        // The expected fit height is 50 dp in pixels, cut off by toInt: density 1.0 gives 50, and
        // 1.5 gives 75.
        assertEquals((50 * density).toInt(), Zalletia_CocosPlugin.bannerAdFitHeightPx())
    }

    @Test
    fun appOpenAdAnswersWhenReadyStopsBeforeReadyAndSkipsOverAnotherFullScreenView() {
        init()
        Zalletia_CocosPlugin.appOpenAdLoad()
        Zalletia_CocosPlugin.appOpenAdStart("start", "8")
        assertEquals("""cc.fmax.onNativeCallback(8, [1,"Success",""])""", answer("8"))
        // The app-open play is logged with type "1".
        assertEquals("1", play("start").str("type"))
        Zalletia_CocosPlugin.appOpenAdStart("stopped", "9")
        // A stop made before the ad is shown answers the waiting start with 0 and "App open ad
        // stopped", and the log gets an open_stop entry.
        Zalletia_CocosPlugin.appOpenAdStop()
        assertEquals("""cc.fmax.onNativeCallback(9, [0,"App open ad stopped",""])""", answer("9"))
        AppContext.isFullScreenShowing.value = true
        Zalletia_CocosPlugin.appOpenAdStart("busy", "10")
        // Cleared right after the start so that the "again" start below is not skipped in the same
        // way.
        AppContext.isFullScreenShowing.value = false
        assertEquals("""cc.fmax.onNativeCallback(10, [1,"Success",""])""", answer("10"))
        // The ad that the stop held back is shown by the next start, under its pname.
        Zalletia_CocosPlugin.appOpenAdStart("again", "11")
        assertEquals("""cc.fmax.onNativeCallback(11, [1,"Success",""])""", answer("11"))
        play("again")
        val log = adLog()
        assertTrue(log.toString(), log.any { it.first == "open_stop" })
        assertFalse(log.toString(), log.any { it.first == "play" && it.second.str("pname") in listOf("stopped", "busy") })
    }

    /**
     * An ad that only records the events handed to it, so the listener test can see which ad
     * received which callback. Its meta uses platform "max" and type "6".
     */
    private class RecordingAd : BaseVideoAd(0) {
        val events = mutableListOf<AdEventType>()
        override fun getMeta() = AdInfo("max", "6", "")
        override fun dispatchEvent(event: AdEventType, data: Any?) {
            events += event
        }
    }

    @Test
    fun aCachedAdExpiresAfterItsTimeWithFiveMinutesMoreForAShow() {
        val ad = VideoAdImpl(0, AdInfo("max", "6", ""), VideoAdProvider())
        // A fresh ad with nothing cached is not valid.
        assertFalse(ad.valid())
        // cachedEntry holds a pair of the cache time in milliseconds and the cached value. An
        // entry 21 minutes old already fails valid(true) but still passes valid().
        ad.cachedEntry.value = System.currentTimeMillis() - 21 * 60_000 to Unit
        assertFalse(ad.valid(true))
        assertTrue(ad.valid())
        // At 26 minutes old, valid() fails as well, so the plain check allows more time than
        // valid(true).
        ad.cachedEntry.value = System.currentTimeMillis() - 26 * 60_000 to Unit
        assertFalse(ad.valid())
        // With Int.MAX_VALUE as the fourth argument, valid(true) holds even though no entry was
        // ever set.
        val never = VideoAdImpl(0, AdInfo("is", "6", ""), VideoAdProvider(), Int.MAX_VALUE)
        assertTrue(never.valid(true))
    }

    @Test
    fun aListenerHandsEachResultToTheAdInItsSlotOnce() {
        val load = atomic<BaseVideoAd?>(null)
        val show = atomic<BaseVideoAd?>(null)
        val listener = MaxFullscreenAdListener(load, show)
        val replaced = RecordingAd()
        val waiting = RecordingAd()
        load.value = replaced
        // The load slot is overwritten before any callback arrives, so only the ad held in the
        // slot at callback time, waiting, should receive the load result.
        load.value = waiting
        listener.onAdLoaded(null)
        // A load failure that comes after the load result hands nothing further to the ad, so
        // waiting records only one load event.
        listener.onAdLoadFailed("unit", null)
        show.value = waiting
        listener.onAdDisplayed(null)
        listener.onAdHidden(null)
        // A second onAdHidden adds no second close event, as the expected list below shows.
        listener.onAdHidden(null)
        // The replaced ad receives nothing at all, neither from the load slot nor from the show
        // slot.
        assertEquals(emptyList<AdEventType>(), replaced.events)
        assertEquals(listOf(AdEventType.VideoPlatformLoad, AdEventType.VideoPlatformShow, AdEventType.VideoPlatformClose), waiting.events)
    }
}
