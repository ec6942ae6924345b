package com.evvoto.RobotFighting2MinibotBattle3D;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.ad.wrapper.CacheCrossPromo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a device would: the application named in the manifest, then the launcher
 * activity. Run with mvn -B test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void openLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Launcher activity: " + activity.getClass().getName() + ", resumed");
        if (SsdApplication.appJson.contains("crosspromo_url")) {
            // The offers load on background threads; give them a moment.
            for (int i = 0; i < 50 && !CacheCrossPromo.hasCachedInterstitial(); i++) {
                Thread.sleep(100);
            }
        }
        System.out.println("Cross-promo cached: banner " + CacheCrossPromo.hasCachedBanner()
                + ", interstitial " + CacheCrossPromo.hasCachedInterstitial()
                + ", video " + CacheCrossPromo.hasCachedVideo());
        assertTrue(app instanceof SsdApplication);
    }
}
