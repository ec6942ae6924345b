/*
 * Wires the MoPub ad SDK into an event bus: a static initializer subscribes to bus events
 * (activity resumes, policy acceptance, ad enabling, app JSON, banner requests) and turns them
 * into SDK setup and banner creation. When ads are enabled, the app JSON's "ad_nets" section
 * selects which ad types get MoPub initialization; for banners this publishes an ad unit id back
 * onto the bus. That id, combined with the chosen banner type and the last resumed activity,
 * starts the SDK and the banner on the main thread. Consent is granted once both SDK
 * initialization and policy acceptance have happened, in either order.
 */
package com.ad.mopub;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.ssd.utils.Logger;

import java.util.Map;

import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.OnErrorNotImplementedException;
import rx.subjects.BehaviorSubject;

public class Mopub extends Wrapper {

    /**
     * Names prefixed with MOPUB are keys looked up in the app JSON, not ad unit ids themselves.
     */
    final static String MOPUB = "Mopub";
    final static String TAG = "SSDLOG-" + MOPUB;

    final static String MOPUB_STANDARD_AD_UNIT_ID = MOPUB + "StandartAdUnitId";
    final static String MOPUB_TABLET_STANDARD_AD_UNIT_ID = MOPUB + "TabletStandartAdUnitId";

    final static String EMITED_MOPUB_BANNER_AD_UNIT_ID = "emited_mopub_banner_ad_unit_id";

    /**
     * Holds the app JSON key of the chosen banner type; the initial "" means no type has been
     * chosen yet, which initBanner relies on.
     */
    static BehaviorSubject<String> usedBannerId = BehaviorSubject.create("");

    private static SdkConfiguration sdkConfiguration;
    /**
     * Starts with an empty object so getValue never returns null; the ad_nets chain skips this
     * seed value.
     */
    private static BehaviorSubject<JSONObject> appJson = BehaviorSubject.create(new JSONObject());
    
    static BehaviorSubject<Boolean> policyStatus = BehaviorSubject.create(false);

    /**
     * Completes on the first of either disable event; share lets every takeUntil reuse one
     * upstream subscription.
     */
    static Observable<Map<String, Object>> disableAd = Rx.subscribe("ad_disabled")
        .mergeWith(Rx.subscribe("disable_ad"))
        .take(1)
        .share();

    static {
        //region - активити
        BehaviorSubject<Activity> lastActivity = BehaviorSubject.create();

        // A BehaviorSubject keeps the latest resumed activity, so later banner requests get it
        // immediately or wait for the first resume.
        Rx.subscribeOnComputation("activity_on_resume", Activity.class).subscribe(lastActivity::onNext);
        //endregion

        //region - Обработка события policy_accepted
        Rx.subscribe("policy_accepted", String.class)
            .subscribe(e -> policyStatus.onNext(true));
        //endregion

        //region - Получение конфигурации приложения и инициализация рекламы
        Rx.subscribe("ad_enabled")
            .takeUntil(disableAd)
            .zipWith(Rx.subscribe("app_json", JSONObject.class), (i, j) -> j)
            .take(1)
            .subscribe(j -> appJson.onNext(j), e -> {
                // Any failure while waiting for the app JSON is rethrown rather than silently
                // dropped.
                throw new OnErrorNotImplementedException(e);
            });

        // Для каждого типа рекламы, где среди сетей указан Mopub, запускается его инициализация
        appJson
            .flatMap(aJ -> Observable.fromCallable(() -> aJ.optJSONObject("ad_nets")))
            .skip(1)
            .concatMap(adTypes -> Observable.range(0, adTypes.length())
                .map(i -> adTypes.names().optString(i))
                .flatMap(adTypeKey -> Observable.range(0, adTypes.optJSONArray(adTypeKey).length())
                    .map(i -> adTypes.optJSONArray(adTypeKey).optString(i))
                    .filter(adnet -> adnet.equals(MOPUB.toLowerCase()))
                    .map(k -> adTypeKey)
                )
            )
            .subscribe(
                adType -> initAd(adType)
            );
        
        // Конфигурация SDK создаётся и SDK инициализируется при каждом запросе баннера
        Observable
            .combineLatest(
                Observable.zip(
                    Rx.subscribe("banner_enable"),
                    Rx.subscribe("is_standard_banner_type", Boolean.class),
                    (i, isStandard) -> isStandard
                )
                .doOnNext(isStandard -> usedBannerId.onNext(isStandard ? MOPUB_STANDARD_AD_UNIT_ID : MOPUB_TABLET_STANDARD_AD_UNIT_ID)),

                Rx.subscribe(EMITED_MOPUB_BANNER_AD_UNIT_ID, String.class),
                (isStandard, adUnitId) -> Pair.create(isStandard, adUnitId)
            )
            .takeUntil(disableAd)
            .concatMap(isStandardAndInventoryHash -> lastActivity.take(1).map(i -> isStandardAndInventoryHash))
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(isStandardAndInventoryHash ->
                Observable.just(
                    new SdkConfiguration.Builder(isStandardAndInventoryHash.second).build()
                )
                .subscribe(config -> MoPub.initializeSdk(lastActivity.getValue(), config, initSdkListener()))
            )
            .subscribe(isStandardAndInventoryHash -> BannerMopub.init(lastActivity.getValue(), isStandardAndInventoryHash.first, isStandardAndInventoryHash.second));
        //endregion
    }
    
    /**
     * Only "banner" has a MoPub setup; an ad type that lists "mopub" twice is initialized twice.
     */
    private static void initAd(String adType) {
        switch (adType) {
            case "banner":
                initBanner();
                break;
            default:
                Logger.w(MOPUB, String.format("Не допустимый тип рекламы: %s!", adType));
                break;
        }
    }

    //region Баннер
    private static void initBanner() {
        /** Если тип баннера ещё не определён, ждём его выбора. Если уже выбран, публикуем id рекламного блока сразу. */
        if(usedBannerId.getValue().equals(""))
            usedBannerId
                .skip(1)
                .subscribe(idName -> Rx.publish(EMITED_MOPUB_BANNER_AD_UNIT_ID, "value", appJson.getValue().optString(idName)));
        else Rx.publish(EMITED_MOPUB_BANNER_AD_UNIT_ID, "value", appJson.getValue().optString(usedBannerId.getValue()));
    }
    //endregion

    private static SdkInitializationListener initSdkListener() {
        // Runs after MoPub.initializeSdk finishes; consent must be granted only after that point.
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                // If the policy was already accepted, consent is granted now; otherwise the next
                // policyStatus emission triggers it.
                if(policyStatus.getValue())
                    setUserConsent();
                else policyStatus.skip(1).subscribe(accept -> setUserConsent());
            }
        };
    }

    /**
     * Forwards lifecycle calls to MoPub using the activity held by Wrapper.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        MoPub.onCreate(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        MoPub.onPause(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        MoPub.onResume(activity);
    }

    static void setUserConsent() {
        Logger.d(MOPUB, "policy_accepted");
        // Persisting the consent status
        PersonalInfoManager mPersonalInfoManager = MoPub.getPersonalInformationManager();
        // grantConsent persists the consent status inside the SDK, so later ad requests can use
        // personal data.
        mPersonalInfoManager.grantConsent();
    }
}
