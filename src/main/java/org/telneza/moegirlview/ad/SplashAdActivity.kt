/*
 * Shows a full-screen splash ad and then hands off to MainActivity. onCreate sets the layout and
 * starts the ad load. The loader's listener callbacks then decide when to leave. Two flags are
 * shared between those callbacks and the lifecycle methods: isAdClosed records that the ad has
 * ended or been clicked, and isPaused records that the screen is hidden. Together they let
 * navigation wait until onResume. openMainActivity is the one exit, and its isFinishing check
 * stops a second MainActivity from starting.
 */
package org.telneza.moegirlview.ad

import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.support.v7.app.AppCompatActivity
import com.weltadex.cqadsdk.AdError
import com.weltadex.cqadsdk.AdSdk
import com.weltadex.cqadsdk.AdSlot
import com.weltadex.cqadsdk.SplashAdLoader
import splash.SplashAd
import splash.SplashAdListener
import org.telneza.moepad.MainActivity
import org.telneza.moegirlview.R

class SplashAdActivity : AppCompatActivity() {

    companion object {
        private val TAG: String = SplashAdActivity::class.java.simpleName
    }

    /**
     * Kept so onDestroy can release the ad and onAdClicked can read its extra info; it stays null
     * if loading fails.
     */
    private var mSplashAd: SplashAd? = null
    /**
     * Set by a timeout, skip or click; onResume reads it to decide whether to leave.
     */
    private var isAdClosed = false
    private var isPaused = false

    @TargetApi(Build.VERSION_CODES.M)
    private fun checkAndRequestPermission() {
        Log.d(TAG, "splashAd  checkAndRequestPermission")
        fetchSplashAd()
    }

    private fun fetchSplashAd() {
        Log.d(TAG, "fetchSplashAd")
        // The !! throws if the current layout lacks this container, so this must run after
        // setContentView, as onCreate does.
        val splashContainer: ViewGroup = findViewById(R.id.cll_splash_container)!!
        val adSlot = AdSlot.Builder()
                .setSlotId("YOUR_AD_SLOT_ID") //广告位id
                .setViewSize(1080, 1920) //期望广告view的size
                .build()
        SplashAdLoader().loadSplashAd(this, adSlot, 5000, object : SplashAdListener {
            override fun onAdLoadFailed(adError: AdError) {
                // Load failure leaves at once without checking isPaused, unlike skip and timeout.
                openMainActivity()
                Log.e(AdSdk::class.java.simpleName, "splashAd onAdLoadFailed errorCode == " + adError.errorCode() + " errorMsg == " + adError.errorMsg())
            }

            override fun onAdExpose() {
                Log.e(TAG, "splashAd onAdExpose ")
            }

            override fun onTimeReached() {
                isAdClosed = true
                splashContainer.removeAllViews()
                // When paused, the container is still cleared and the ad marked closed;
                // onResume opens MainActivity when the user comes back.
                if (isPaused) {
                    return
                }
                openMainActivity()
                Log.e(TAG, "splashAd onTimeReached ")
            }

            override fun onAdLoadSuccess(splashAd: SplashAd) {
                mSplashAd = splashAd
                // The ad view is placed inside splashContainer, which onTimeReached later empties.
                splashAd.show(splashContainer)
                Log.e(AdSdk::class.java.simpleName, " splash  onAdLoadSuccess and sdkName is  " + mSplashAd?.sdkName())
            }

            override fun onAdClicked() {
                // A click marks the ad closed but does not leave this screen; navigation happens
                // on skip, timeout or load failure, or in onResume when the user comes back.
                isAdClosed = true
                Log.e(TAG, "splashAd onAdClicked ")
                if (mSplashAd?.extraInfo != null) {
                    // A missing key gives null here rather than failing.
                    val extraJson = mSplashAd?.extraInfo?.get("extraJson") as String?
                    Log.e(TAG, "splashAd onAdClicked  and extraJson == " + extraJson)
                }
            }

            override fun onAdSkip() {
                isAdClosed = true
                // Defers the same way as onTimeReached, but leaves the container's views in place.
                if (isPaused) {
                    return
                }
                openMainActivity()
                Log.e(TAG, " splashAd onAdSkip ")
            }
        })
    }

    private fun hasAllPermissionsGranted(grantResults: IntArray): Boolean {
        // An empty array never enters the loop, so it counts as all granted.
        for (grantResult in grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }

    private fun openMainActivity() {
        // Callbacks and onResume can both reach this. For example, if a skip calls it and then
        // onResume calls it, finish() has already run, so the second call does nothing.
        if (!isFinishing) {
            finish()
            overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit)
            startActivity(Intent(this, MainActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the status bar for the splash screen.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        setContentView(R.layout.activity_splash)
        Log.d(TAG, "splashAd  onCreate")
        fetchSplashAd()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Does nothing when no ad was loaded.
        mSplashAd?.destroy()
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        // For example, a user clicks the ad, switches to another app and comes back: isAdClosed is
        // true, so the screen leaves now.
        if (isAdClosed) {
            openMainActivity()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both branches reload the ad, so the permission result changes only the log message.
        if (requestCode == 1024 && hasAllPermissionsGranted(grantResults)) {
            //用户同意使用权限
            Log.d(TAG, "splashAd  onRequestPermissionsResult success")
            fetchSplashAd()
        } else {
            //用户不同意
            Log.e(TAG, "splashAd onRequestPermissionsResult failed")
            fetchSplashAd()
        }
    }
}
