/*
 * Configures a host application: when the class loads, a static initializer hands a JSON
 * configuration and four integration classes to Framework.init. Android then calls
 * attachBaseContext, which installs MultiDex, and onCreate, which registers activity and component
 * callbacks. Static initialization therefore precedes both lifecycle methods.
 */
package com.evvoto.RobotFighting2MinibotBattle3D;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.ad.amplitude.AmplitudeAdapter;
import com.ad.crosspromo.CacheCrossPromo;
import com.eco.bemetrics.BeMetrics;
import com.eco.framework.Framework;
import com.eco.gdpr.GDPRManager;
import com.eco.rxbase.ActivityCallback;
import com.eco.rxbase.ComponentCallback;
import com.ad.wrapper.Wrapper;

public class SsdApplication extends Application {
    /**
     * Gets the same array that is passed to Framework.init, so it stays null until the static
     * block runs.
     */
    static Class<? extends Wrapper>[] integrationClass;
    /**
     * Declared above the static block so that, under textual-order static initialization, it is
     * already set when Framework.init reads it.
     */
    static String appJson = "{\"orientation\":\"landscape\",\"inner_id\":\"YOUR_INNER_ID\",\"build_name\":\"3.0.1\",\"platform\":\"android\",\"gdpr_support\":\"default\",\"auth_gdpr\":false,\"company_id\":32,\"public_api_key\":\"YOUR_PUBLIC_API_KEY\",\"main_privacy_domain\":\"https://privacy0.game-studio.example/api/v3/privacy/\",\"reserve_privacy_domain\":\"https://privacy1.game-studio.example/api/v3/privacy/\",\"build_tech_version\":864,\"main_analytics_domain\":\"https://bh0.game-studio.example/receiver/api/v2/events\",\"reserve_analytics_domain\":\"https://bh1.game-studio.example/receiver/api/v2/events\",\"versions\":{\"rxbase\":\"2.6.1\",\"sadmanager\":\"5.4.13\",\"acsconfig\":\"1.2.7\",\"adfactory\":\"2.4.4\",\"crosspromovideo\":\"2.1.7\",\"crosspromofs\":\"3.3.14\",\"crosspromonative\":\"2.3.0\",\"crosspromohtml\":\"1.0.2\",\"standardbannerbase\":\"2.2.6\",\"crosspromobanner\":\"2.1.5\",\"launchscreen\":\"6.0.8\",\"internalfs\":\"1.2.1\",\"analytic-base\":\"3.4.2\",\"amplitude\":\"1.2.4\",\"bemetrics\":\"3.5.1\",\"framework-full\":\"5.7.27\",\"unity-analytic\":\"1.2.1\",\"unity-preference-storage\":\"1.0.0\",\"unity-sadmanager\":\"5.0.2\",\"unity-internetcheck\":\"1.0.1\",\"gdpr-unity\":\"3.3.4\",\"unity-gdpr\":\"2.1.1\",\"sadpurchase-google\":\"3.3.4\",\"unity-sadpurchase\":\"3.3.0\"},\"InnerID\":\"YOUR_INNER_ID\",\"AmplitudeID\":\"YOUR_AMPLITUDE_API_KEY\",\"project_type\":\"unity\"}";

    // Sets up the framework with the app config and its analytics/GDPR integrations
    static {
        // The assignment expression both stores the array in integrationClass and passes it as the
        // second argument.
        Framework.init(appJson, integrationClass = new Class[]{
                AmplitudeAdapter.class,
                BeMetrics.class,
                GDPRManager.class,
                CacheCrossPromo.class,
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered in onCreate, before any activity of the process is created, so the callback
        // sees every activity start.
        registerActivityLifecycleCallbacks(new ActivityCallback());
        registerComponentCallbacks(new ComponentCallback());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must follow super.attachBaseContext, which supplies the context MultiDex reads, and
        // precedes onCreate so later code can load classes from secondary dex files.
        MultiDex.install(this);
    }
}
