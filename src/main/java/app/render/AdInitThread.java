/*
 * Starts the ads SDK and then the consent check for one AdController from a background thread.
 * MobileAds.initialize runs here and reports later through its listener, which sets sdkInitState.
 * The consent request is posted to the activity's UI thread, and ConsentUpdateListener or
 * ConsentUpdateFailureListener takes its result. consentInformation is stored on the controller in
 * that UI-thread step, and the consent listeners read it afterwards.
 */
package app.render;

import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

public final class AdInitThread extends Thread {
    public final AdController controller;

    public AdInitThread(AdController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        super.run();

        try {
            MobileAds.initialize(controller.activity, new OnInitializationCompleteListener() {
                @Override
                public final void onInitializationComplete(InitializationStatus status) {
                    Log.d("GameAds", "MobileAds Init.");
                    // sdkInitState 2 ends the wait in AdRequestThread before its 10-second limit.
                    controller.sdkInitState = 2;
                }
            });

            // initialize returns before its listener fires, so this task can run while the SDK is
            // still starting.
            Runnable initTask = new Runnable() {
                @Override
                public final void run() {
                    try {
                        // Asks for the user's consent state before ads are requested.
                        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                                .setTagForUnderAgeOfConsent(false)
                                .build();

                        controller.consentInformation = UserMessagingPlatform.getConsentInformation(controller.activity);
                        controller.consentInformation.requestConsentInfoUpdate(controller.activity, params,
                                new ConsentUpdateListener(controller),
                                new ConsentUpdateFailureListener(controller));
                    } catch (Exception e) {
                    }
                }
            };
            controller.activity.runOnUiThread(initTask);
        } catch (Exception e) {
            Log.d("GameAds", "MobileAds Init Error: 3");
            // AdRequestThread waits only while the state is below 2, so state 3 also ends its wait
            // for an SDK that failed to start.
            controller.sdkInitState = 3;
            controller.sdkInitStarted = false;
        }
    }
}
