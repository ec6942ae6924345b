/*
 * Adapts a Mobfox banner to the wrapper's banner interface. onCreate builds and sizes the banner
 * from the inventory hash in keysJson and registers this object as the banner interface.
 * loadBanner starts a load and stores the listener, and the Mobfox callbacks forward clicks,
 * closes, loads and failures to that listener under the SDK name. Pause and resume are passed on
 * while a banner exists.
 */
package com.ad.mobfox;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.ad.wrapper.BannerInterface;
import com.ad.wrapper.Wrapper;
import com.mobfox.sdk.bannerads.Banner;
import com.mobfox.sdk.bannerads.BannerListener;
import com.ssd.events.SdkListener;
import com.ssd.utils.Dips;
import com.ssd.utils.Logger;
import com.ssd.utils.info.DeviceInfo;

public class Mobfox extends Wrapper implements BannerInterface, BannerListener {
	public static final String SDK = "Mobfox";
	private static final String TAG = "SSDLOG-Mobfox";
	private static final String MOB_FOX_INVENTORY_HASH = "MobFoxInventoryHash";
	/**
	 * Sizes are in dp. 320x50 is the default, and 728x90 is used only on a tablet in landscape.
	 */
	private static final int SMALL_WIDTH = 320,
							SMALL_HEIGHT = 50,
							LARGE_WIDTH = 728,
							LARGE_HEIGHT = 90;
	private Banner banner;
	private SdkListener sdkListener;

	@Override
	public void disableAd(){
		// After this, getBanner returns null and the pause and resume calls do nothing.
		banner = null;
	}
	@Override
	public View getBanner(){
		return banner;
	}

	@Override
	public void loadBanner( Activity activity,SdkListener sdkListener ){
		banner.load();
		this.sdkListener = sdkListener;
	}

	@Override
	public void onBannerClicked( View banner ){
		sdkListener.clicked( SDK );
	}

	@Override
	public void onBannerClosed( View banner ){
		sdkListener.closed( SDK );
	}

	@Override
	public void onBannerError(View banner, Exception e) {
		// Errors and no-fill both report failed, so the listener cannot tell them apart.
		sdkListener.failed(SDK);
	}

	@Override
	public void onBannerFinished(){
		Logger.d(TAG,"Banner finished");
	}

	@Override
	public void onBannerLoaded(View banner) {
		sdkListener.shown(SDK);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without an inventory hash, no banner is built and this object is not registered as the
		// banner interface.
		if (!keysJson.has(MOB_FOX_INVENTORY_HASH)){
			return;
		}
		Logger.i(TAG, MOB_FOX_INVENTORY_HASH+": "+keysJson.optString(MOB_FOX_INVENTORY_HASH));
		banner = new Banner( activity );
		banner.setInventoryHash( keysJson.optString(  MOB_FOX_INVENTORY_HASH ) );
		int width = SMALL_WIDTH,
			height = SMALL_HEIGHT;
		// For example, a tablet in portrait still gets 320x50, and only a tablet in landscape
		// switches to 728x90.
		if (DeviceInfo.isTablet(activity)){
			if (DeviceInfo.getOrientation(activity)== Configuration.ORIENTATION_LANDSCAPE){
				width = LARGE_WIDTH;
				height = LARGE_HEIGHT;
			}
		}
		banner.setAdspace_width( width );
		banner.setAdspace_height(height);
		// The ad space is set in dp, while the layout params take the same size converted to
		// pixels by Dips.
		RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(
				Dips.dipsToIntPixels(width, activity ),
				Dips.dipsToIntPixels(height, activity ) );
		Logger.i(TAG,"Banner size: "+width+"x"+height );
		banner.setLayoutParams( bannerParams );
		banner.setListener( this );

		Wrapper.setBannerInterface( this );
	}

	@Override
	public void onNoFill(View banner) {
		sdkListener.failed(SDK);
		Logger.d(TAG,"Banner no fill");
	}

	@Override
	public void onPause(){
		if (banner != null){
			banner.onPause();
		}
	}

	@Override
	public void onResume(){
		if (banner != null){
			banner.onResume();
		}
	}

}
