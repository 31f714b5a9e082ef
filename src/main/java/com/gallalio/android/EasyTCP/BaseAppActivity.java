/*
 * Base activity that shows interstitial ads and handles denied runtime permissions for the
 * activities that extend it. onCreate initializes the Mobile Ads SDK, creates one interstitial and
 * starts loading it. The ad listener loads a fresh ad each time a shown ad is closed, so
 * showInterstitialAd can display an ad whenever one has finished loading. Subclasses plug in
 * through no-op hooks, such as the retry action of the permission dialog.
 */
package com.gallalio.android.EasyTCP;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public abstract class BaseAppActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and reused for every show and reload, so reloadAd and
     * showInterstitialAd depend on onCreate having run first.
     */
    private InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The completion callback is empty, so the first ad request below does not wait for
        // initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Reloading on close keeps the next ad queued: after each show, a new request starts at
        // once.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                reloadAd();
            }
        });
        // Any exception from building or loading the request is dropped, so an ad failure never
        // stops the activity from being created.
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        } catch (Exception alwaysIgnore) { }
    }

    private void reloadAd() {
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        } catch (Exception alwaysIgnore) { }
    }

    /**
     * Called when the user taps OK in the permission-denied dialog; the default does nothing.
     */
    public void onRetryPermissions() { }

    /**
     * Called last in a subclass's onCreate. The default does nothing.
     */
    protected void onCreateCompleted() { }

    /**
     * By default there is no ad view; subclasses may return one.
     */
    protected View createAdView() {
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 200 is handled here; results for other codes go to the superclass
        // alone.
        if (requestCode == 200) {
            // The loop is bounded by the shorter array, so arrays of different lengths cannot be
            // indexed past their end.
            for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
                // A denied coarse-location permission is tolerated; any other denied permission
                // shows the dialog.
                if (!Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // The dialog cannot be cancelled, so the user must choose: OK calls
                    // onRetryPermissions and Cancel finishes the activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseAppActivity.this)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setMessage(R.string.permissions_denied)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    onRetryPermissions();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            });
                    builder.create().show();
                    // Stops at the first denial, so at most one dialog appears for each result.
                    break;
                }
            }
        }
    }

    protected void showInterstitialAd() {
        // Nothing is shown while the activity is closing, and nothing is shown if no ad has
        // finished loading; no load is started here.
        if(isFinishing() || isDestroyed()) return;
        if(interstitialAd != null && interstitialAd.isLoaded()) {interstitialAd.show();}
    }
}
