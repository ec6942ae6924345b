/*
 * Deprecated full-screen activity that shows one cross-promo image, loaded from a local file path
 * supplied by CacheCrossPromo.Api. It sends an impression request on creation and a click request
 * when the image is tapped. Tapping the image opens the market URL with a VIEW intent and
 * finishes. The close image and the back button only finish, while the remove-ads button calls
 * Event.showAutoInApp and leaves the activity open. Every destroy, whatever caused it, calls
 * CacheCrossPromo.startCanShowVideoInterstitialTimer.
 */
package com.ad.crosspromo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.ad.crosspromo.CacheCrossPromo.Api;
import com.ad.crosspromo.RxUtils.Network;
import com.ssd.events.Event;
import com.ssd.utils.Logger;

@Deprecated
public class InterstitialActivity extends Activity {

    private static final String TAG = "SSDLOG-CacheCrossPromoInterstitialActivity";

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView below, because window features are fixed once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.interstitial_banner);
        int interstitialWidth = Api.getInterstitialWidth(this);
        int interstitialHeight = Api.getInterstitialHeight(this);

        // Orientation follows the stored size: 480x320 or a square gives sensor landscape, and
        // 320x480 gives sensor portrait.
        if (interstitialWidth >= interstitialHeight) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        ImageView imageView = findViewById(R.id.imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.i(TAG, "Interstitial clicked");
                // The market page is opened first, then the click request is sent, then the
                // activity finishes.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Api.getInterstitialMarketUrl(InterstitialActivity.this)));
                InterstitialActivity.this.startActivity(browserIntent);
                Network.get(Api.getVideoClickStatUrl(InterstitialActivity.this));
                InterstitialActivity.this.finish();
            }
        });
        // click on Remove Ads button
        Button buttonNoAds = findViewById(R.id.removeadsbtn);
        buttonNoAds.setTextColor(Color.WHITE);
        buttonNoAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i(TAG, "Remove ads button clicked");
                Event.showAutoInApp();
            }
        });

        findViewById(R.id.close_cross_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InterstitialActivity.this.finish();
            }
        });

        // decodeFile gives null when the file is missing or can't be decoded, which leaves the
        // view empty. The impression request is sent either way.
        imageView.setImageBitmap(BitmapFactory.decodeFile(Api.getVideoInterstitial(this)));
        Network.get(Api.getInterstitialImpStatUrl(this));
    }

    @Override
    protected void onDestroy() {
        CacheCrossPromo.startCanShowVideoInterstitialTimer();
        super.onDestroy();
    }
}
