/*
 * Holds the shared ad state for one game activity: the adaptive banner, the promo banner, the
 * interstitial and the consent objects. It also has the static and instance helpers that show,
 * hide and load these ads. Visibility changes happen on the activity's UI thread, and the async
 * variants start a thread only to post work there. Loads here and in BannerLoadThread wait until
 * sdkInitState reaches 2 or 10 seconds pass, and the show, hide and load helpers return early
 * until started is set. The static loading flags are shared by every instance and stop a second
 * load while one is in flight.
 */
package app.render;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.dalrevan.SangoMj16v2_Lite.SangoMj16v2;

public final class AdController {
	/**
	 * Set before the loader thread starts and cleared in both load callbacks and on exception;
	 * while it is true, later loadInterstitial calls return at once.
	 */
	public static boolean interstitialLoading = false;
	public static boolean bannerLoading = false;
	public boolean adsEnabled = true;
	public boolean bannerRequested = false;
	public boolean promoRequested = false;
	public boolean started = false;
	public boolean sdkInitStarted = false;
	public int sdkInitState = 0;	// for wait activity complete thread
	public GameRenderer game = null;
	public SangoMj16v2 activity = null;
	public AdView bannerView = null;
	public RelativeLayout gameLayout = null;
	public AdView promoBannerView = null;
	public InterstitialAd interstitialAd;	// google admob
	public ConsentInformation consentInformation;
	public ConsentForm consentForm;
	public boolean bannerVisible = false;
	public boolean promoVisible = false;
	/**
	 * Default pixel height, replaced by the adaptive banner's height whenever the banner is shown
	 * or finishes loading while visible.
	 */
	public int bannerHeight = 50;
	public int bannerState = 0;		// 0:none, 1:loading, 2:loaded, 3:failed
	public int promoState = 0;			// 0:none, 1:loading, 2:loaded, 3:failed
	public static boolean promoRunning = false;
	/**
	 * Number of shows of a loaded promo since the last refresh; hidePromoBanner adds time only
	 * when this is above zero.
	 */
	public int promoShownCount = 0;
	/**
	 * Milliseconds the loaded promo has been visible since the last refresh, summed over shows.
	 */
	public long promoElapsed = 0;
	public long promoStartTime = 0;
	public int interstitialState = 0;	// 0:not used, 1:loading, 2:loaded, 3:failed
	/**
	 * Written by getAdSize on each call with the display width in pixels.
	 */
	public float screenWidth = 0;
	
	/**
	 * Visible time counts only while the promo is loaded (state >= 2) and has been shown since the
	 * last refresh, and only once per show: a hide while hidden adds nothing. For example, 2000 ms
	 * then 1500 ms totals 3500 and starts one refresh thread, guarded by promoRunning.
	 */
	public static void hidePromoBanner(AdController ads) {
		if(!ads.started) return;
		boolean wasVisible = ads.promoVisible;
		ads.promoVisible = false;
		if(ads.promoBannerView!=null) {
			ads.promoBannerView.setVisibility(View.GONE);
			if(wasVisible&&ads.promoShownCount>0&&ads.promoState>=2) {
				// request a new promo banner once it has been shown for more than 3 seconds in total
				ads.promoElapsed += System.currentTimeMillis()-ads.promoStartTime;
				if(ads.promoElapsed>3000) {
					ads.promoStartTime = System.currentTimeMillis();
					ads.promoShownCount = 0;
					ads.promoElapsed = 0;
					if(ads.started&&!promoRunning) {
						promoRunning = true;
						new AdRequestThread(ads).start();
					}
				}
			}
		}		
	}
	
	public static void showBanner(AdController ads) {
		if(!ads.started || !ads.adsEnabled) return;
		// The flag is set even when no view exists yet, so BannerAdListener can reveal the banner
		// once its ad arrives.
		ads.bannerVisible = true;
		if(ads.bannerView!=null) {
			ads.bannerView.setVisibility(View.VISIBLE);
			ads.bannerHeight = ads.getAdSize().getHeightInPixels(ads.activity);
		}
	}
	
	public static void hideBanner(AdController ads) {
		if(!ads.started || !ads.adsEnabled) return;
		ads.bannerVisible = false;
		if(ads.bannerView!=null) {
			ads.bannerView.setVisibility(View.GONE);
		}
	}
	
	public static void showPromoBanner(AdController ads) {
		if(!ads.started) return;
		ads.promoVisible = true;
		if(ads.promoBannerView!=null) {
			ads.promoBannerView.setVisibility(View.VISIBLE);
			// Timing starts only for a loaded promo, so time spent showing an empty view does not
			// count toward a refresh.
			if(ads.promoState>=2) {
				ads.promoShownCount ++;
				ads.promoStartTime = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Callable from any thread; the helper thread only posts to runOnUiThread, because Android
	 * views may be changed only on the UI thread.
	 */
	public final void hideBannerAsync() {
		if(!started) return;
		if(!adsEnabled) return;
		new Thread() {
			public void run() {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						AdController.hideBanner(AdController.this);
					}
				});
			}
		}.start();
	}

	public final void showBannerAsync() {
		if(!started) return;
		if(!adsEnabled) return;
		new Thread() {
			public void run() {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						AdController.showBanner(AdController.this);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Converts the display width from pixels to dp for the adaptive size, e.g. 1080 px at density
	 * 2.625 gives 411 dp. The activity must be set before this is called.
	 */
	public final AdSize getAdSize() {
		Display display = activity.getWindowManager().getDefaultDisplay();
	    DisplayMetrics outMetrics = new DisplayMetrics();
	    display.getMetrics(outMetrics);
	    screenWidth = outMetrics.widthPixels;
	    float density  = outMetrics.density;
	    int adWidth = (int) (screenWidth / density);  
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity,adWidth);
	}
	
	public final void loadInterstitial() {
		if(!started) return;
		if(interstitialLoading) return;
		interstitialLoading = true;
		new Thread() {
			public void run() {
				super.run();
				long timestart = System.currentTimeMillis();
				// The interstitial loads anyway after 10 seconds, even if sdkInitState never reaches
				// 2.
				while(sdkInitState<2) {
					if(System.currentTimeMillis()-timestart>=10000) break; // timeout 10 seconds
				}
				// The load call is issued on the UI thread after the wait above.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							interstitialState = 1;
							AdRequest adRequest = new AdRequest.Builder().build();
							InterstitialAd.load(activity,"ca-app-pub-0000000000000000/0000000000", adRequest,
								new InterstitialAdLoadCallback() {
									@Override
								    public void onAdLoaded(InterstitialAd ad) {
										interstitialAd = ad;
										Log.d("GameAds", "admob Interstitial loaded");
										interstitialState = 2;
										// Clearing the flag lets a later loadInterstitial start a
										// new request.
										interstitialLoading = false;
										if(interstitialAd!=null){
											interstitialAd.setFullScreenContentCallback(new FullScreenAdCallback(AdController.this));
										}
								    }
	
									@Override
								    public void onAdFailedToLoad(LoadAdError adError) {
										Log.i("GameAds", adError.toString());
										interstitialState = 3;
										interstitialAd = null;
										interstitialLoading = false;
								    }
							});
						} catch(Exception e) {
							// An exception ends like a failed load; without clearing the flag,
							// every later loadInterstitial would return early.
							interstitialState = 3;
							interstitialLoading = false;
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * Shows a loaded interstitial after setting the game's run state to 0, or starts a load when
	 * none is held, so a later call can show it.
	 */
	public final void showInterstitial() {
		if(!started) return;
		new Thread() {
			public void run() {
				super.run();				
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if(interstitialAd!=null) {
								if(game!=null) game.setRunState(0);
								interstitialAd.show(activity);
						} else {							
							loadInterstitial();
						}
					}
				});
			}
		}.start();
	} 
	
}
