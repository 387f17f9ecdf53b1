/*
 * Asks the user for a new password twice and saves it only when both entries match. The
 * PasswordLock widget reports each entry to onFinish: the first is held in mPassword and the title
 * switches to confirm, and the second is compared with it. On a match the password is saved
 * through PrefUtils and the screen closes. Back is ignored, so leaving goes through the widget's
 * cancel. A banner ad is added on window focus unless the user is ad-free or premium or Play
 * services are missing. It is paused, resumed and destroyed with the activity.
 */
package com.zenrarex.weatherlocker.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.ui.widget.PasswordLock;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;

public class UsePasswordActivity extends FragmentActivity implements PasswordLock.OnFinishListener {
    private static final String TAG = LogUtils.makeLogTag(UsePasswordActivity.class);
    private WLApplication mApplication;
    private AdView mAdView;

    private PasswordLock mPasswordLock;
    private String mPassword;

    /**
     * The first call builds the banner and adds it to the container; every call, including later
     * ones, loads a fresh ad into it.
     */
    private void createAdView() {
        if (mAdView == null) {
            mAdView = new AdView(this);
            mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            mAdView.setAdSize(AdSize.SMART_BANNER);
            RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.rl_ad_container);
            adContainer.addView(mAdView);
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private void updateADs() {
        if(!PrefUtils.isAdFree(this) && !PrefUtils.isPremium(this) && mApplication.isGooglePlayServicesAvailable()) {
            createAdView();
        }
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.use_password);

        mApplication = (WLApplication)getApplicationContext();

        mPasswordLock = (PasswordLock)findViewById(R.id.password_lock);
        mPasswordLock.setTitle(getString(R.string.set_password));
        mPasswordLock.setOnFinishListener(this);

        // Null marks that the next entry is the first one.
        mPassword = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    public void onFinish(String password) {
        if(mPassword == null) {
            mPassword = password;
            mPasswordLock.setTitle(getString(R.string.confirm_password));
            mPasswordLock.clear(false);
        } else {
            if(password.equals(mPassword)) {
                PrefUtils.setPassword(UsePasswordActivity.this, mPassword);
                Toast.makeText(this, getString(R.string.password_set_successfully), Toast.LENGTH_LONG).show();
                finish();
            } else {
                // On a mismatch the first entry is kept, so the user retries only the
                // confirmation, and each later entry is compared against it again.
                mPasswordLock.clear(true);
                Toast.makeText(this, getString(R.string.password_does_not_match), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LogUtils.LOGV(TAG, "onWindowFocusChanged(" + hasFocus + ")");

        // Runs on every focus change, gained or lost, so each one loads a new ad when ads apply.
        updateADs();
    }
}
