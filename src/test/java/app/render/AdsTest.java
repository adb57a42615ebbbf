package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import gl.GlThread;

/** The ads: top banner, right-side promo, interstitial at a hand start, and the consent form. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = GlThread.class, qualifiers = "w800dp-h480dp-land-mdpi",
		instrumentedPackages = {"app.", "com.dalrevan."})
public class AdsTest {
	/** Runs the main looper until the ad threads' posted work makes the check hold (5 s at most). */
	static void waitFor(GameDriver.Check check) throws InterruptedException {
		for (int i = 0; i < 500 && !check.holds(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(check.holds());
	}

	static boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	/** The banner loads hidden under the title and shows once a title entry is chosen. */
	@Test
	public void bannerLoadsAndShows() throws Exception {
		GameDriver d = TitleMenuTest.title();
		AdController ads = d.activity.ads;
		assertSame(d.activity.gameLayout, ads.bannerView.getParent().getParent());
		assertEquals(2, ads.sdkInitState);
		waitFor(() -> ads.bannerState == 2 && !shown(ads.bannerView));
		d.tap(400, 190);
		d.tap(400, 190);
		waitFor(() -> shown(ads.bannerView));
	}

	/** The promo loads hidden; the in-game menu's threads show it over the banner and hide it. */
	@Test
	public void promoLoadsAndShowsAndHides() throws Exception {
		GameDriver d = TitleMenuTest.title();
		AdController ads = d.activity.ads;
		assertSame(d.activity.gameLayout, ads.promoBannerView.getParent().getParent());
		waitFor(() -> ads.promoState == 2 && !shown(ads.promoBannerView));
		AdController.showBanner(ads);
		new AdShowThread(ads).start();
		waitFor(() -> shown(ads.promoBannerView) && !shown(ads.bannerView));
		new AdCleanupThread(ads).start();
		waitFor(() -> !shown(ads.promoBannerView));
		// hiding it again 3.5 s later counts none of that hidden time: no refresh yet
		ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
		new AdRetryThread(ads).start();
		waitFor(() -> shown(ads.bannerView));
		assertEquals(1, ads.promoShownCount);
	}

	/**
	 * The first hand start only loads an interstitial; the next shows it, and its dismissal sets
	 * the run state back to 2 and loads the next one.
	 */
	@Test
	public void interstitialShowsAtTheSecondHandStart() throws Exception {
		GameDriver d = TitleMenuTest.title();
		AdController ads = d.activity.ads;
		ads.showInterstitial();
		waitFor(() -> ads.interstitialState == 2);
		assertTrue(ShadowLog.getLogsForTag("GameAds").stream().noneMatch(l -> l.msg.contains("shown")));
		ads.showInterstitial();
		waitFor(() -> ShadowLog.getLogsForTag("GameAds").stream().anyMatch(l -> l.msg.equals("The ad was dismissed.")));
		assertTrue(ShadowLog.getLogsForTag("GameAds").stream().anyMatch(l -> l.msg.equals("The ad was shown.")));
		assertEquals(2, d.game.runState);
		waitFor(() -> ads.interstitialAd != null);
	}

	/** The consent form shows on a first start (consent is then obtained) and is kept loaded. */
	@Test
	public void consentFormShows() throws Exception {
		ConsentInformation consent = UserMessagingPlatform.getConsentInformation(RuntimeEnvironment.getApplication());
		consent.reset();
		GameDriver d = new GameDriver();
		AdController ads = d.activity.ads;
		waitFor(() -> consent.getConsentStatus() == 3);
		assertSame(consent, ads.consentInformation);
		assertNotNull(ads.consentForm);
	}
}
