/*
 * Keeps one banner AdView per registered container and decides which container shows its ad and
 * which shows its own content. addBanner registers a container and gives it a hidden AdView.
 * initialize starts the Mobile Ads SDK, sets the static initialized flag that gates most methods,
 * and requests banners; each request is posted to its container. When an ad loads, the listener
 * calls refreshBanners, which gives the ad to the first registered container. Exceptions are
 * caught and dropped throughout.
 */
package com.alvario.easyview.support;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;

import com.alvario.easyview.o.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;

import app.book.nav.FileUtils;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdManager implements Closeable {

    /**
     * Containers in registration order; refreshBanners gives the ad to the first one.
     */
    private final List<ViewGroup> bannerContainers = new ArrayList<>();
    /**
     * Containers ordered most recently shown first; showBanner moves a container to the front and
     * showNextBanner drops the front one.
     */
    private final List<ViewGroup> pendingContainers = new ArrayList<>();
    /**
     * AdView of the container that loadBanner handled last; once it is set, loadAllBanners does
     * nothing.
     */
    private AdView adView = null;
    /**
     * Set by the load callback and cleared only by close.
     */
    private boolean adLoaded = false;
    /**
     * Static, so every instance shares it, and close leaves it set.
     */
    private static boolean initialized;
    private ViewGroup currentContainer = null;
    /**
     * Created once in initialize; its onBannerLoaded ignores the container argument and refreshes
     * all containers.
     */
    private BannerListener listener = null;

    private boolean adFree = false;


    public AdManager(Context context) {
    }

    /**
     * Converts the container width to dp for an adaptive anchored banner. A width of 0, meaning
     * the container is not yet laid out, falls back to the screen width: 1080 px at density 3.0
     * gives 360 dp. Any failure, such as a context that is not an Activity, falls back to
     * SMART_BANNER.
     */
    private AdSize computeAdSize(Context context, ViewGroup viewGroup) {
        try {
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float density = outMetrics.density;
            float adWidthPixels = viewGroup.getWidth();
            if (adWidthPixels == 0) adWidthPixels = outMetrics.widthPixels;
            int adWidth = (int) (adWidthPixels / density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
        } catch (Exception e) {
            return AdSize.SMART_BANNER;
        }
    }

    private void detachAll() {
        detachContainers();
    }

    /**
     * Restores a container's own content by hiding its AdView children and showing every other
     * child; with the extra feature on, the whole container is hidden instead.
     */
    private void detachChildren(ViewGroup viewGroup) {
        if (viewGroup == null) return;
        if (ViewerHelper.isExtraFeature()) {
            // 광고와 관련된 화면 제거
            FileUtils.hideView(viewGroup);
            return;
        }

        try {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                if (viewGroup.getChildAt(i) instanceof AdView) {
                    FileUtils.hideView(viewGroup.getChildAt(i));
                } else {
                    FileUtils.showView(viewGroup.getChildAt(i));
                }
            }
        } catch (Exception e) {
        }
    }

    private void detachContainers() {
        if (!initialized) return;
        try {
            for (ViewGroup vg : bannerContainers) {
                detachChildren(vg);
            }
        } catch (Exception e) {
        }
    }

    private void requestBanner(Context context, ViewGroup viewGroup) {
        requestBannerInternal(context, viewGroup, false);
    }

    /**
     * With no containers registered, the shared AdView is hidden. In ad-free mode the method stops
     * here unless reload is set.
     */
    private void requestBannerInternal(Context context, ViewGroup viewGroup, boolean reload) {
        try {
            if (!initialized) return;
            if (ViewerHelper.isExtraFeature()) return;
            if (viewGroup == null) return;

            if (bannerContainers.size() == 0) {
                // 등록된 컨테이너 없음
                detachAll();
                FileUtils.hideView(adView);
                return;
            } else if (isAdFree() && !reload) return;

            currentContainer = viewGroup;
            // Posted to the container's message queue, so loading runs later on the UI thread, not
            // inside this call.
            viewGroup.post(() -> postBannerLoad(context, viewGroup));

        } catch (Exception e) {
        }
    }

    /**
     * Callback from MobileAds.initialize; it notifies the listener with a null container, which
     * leads to refreshBanners.
     */
    private void onInitialized(InitializationStatus initializationStatus) {
        try {
            initialized = true;
            ViewerHelper.setAdInitialized(true);
            BannerListener l = listener;
            if (l != null) l.onBannerLoaded(null);
        } catch (Exception e) {
        }
    }

    private void postBannerLoad(Context context, ViewGroup viewGroup) {
        loadBanner(context, viewGroup);
    }

    /**
     * Hides ads in every registered container, binds adView to this container's AdView, then
     * requests an ad; until the ad loads, the final showBanner only restores this container's
     * content.
     */
    private void loadBanner(Context context, ViewGroup viewGroup) {
        if (!initialized) return;
        else if (ViewerHelper.isExtraFeature()) return;
        else if (viewGroup == null) return;

        try {
            detachAll();
            adView = findOrCreateAdView(viewGroup);
            if (adView == null) return;
            // The listener is attached only while the AdView has none, so repeated loads do not
            // stack callbacks.
            if (adView.getAdListener() == null) {
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        try {
                            if (listener != null) listener.onAdFailed(viewGroup);
                        } catch (Exception e2) {
                        }
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdLoaded() {
                        // adLoaded is set before the listener is notified so that refreshBanners,
                        // unless ad-free, hands the ad to the first registered container.
                        adLoaded = true;
                        try {
                            if (listener != null) listener.onBannerLoaded(viewGroup);
                            else showBanner(context, viewGroup);
                        } catch (Exception e2) {
                        }
                    }
                });
            } else if (adLoaded) {
                showBanner(context, viewGroup);
            }
        } catch (Exception e) {
        }
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } catch (Exception e) {
        }
        showBanner(context, viewGroup);
    }

    /**
     * With no AdView yet, loadBanner runs first and ends by calling back here; once adView is set,
     * that call goes on to arrange.
     */
    private void showBanner(Context context, ViewGroup viewGroup) {
        try {
            if (!initialized) return;
            if (ViewerHelper.isExtraFeature()) return;
            if (adView == null) {
                loadBanner(context, viewGroup);
                return;
            }
            if (viewGroup == null) return;
            currentContainer = viewGroup;

            if (!initialized || !adLoaded) {
                detachChildren(viewGroup);
                return;
            } else {
                // Removing before inserting keeps each container listed once, with this one at the
                // front; containers other than this one are left as they are.
                pendingContainers.remove(viewGroup);
                pendingContainers.add(0, viewGroup);
                arrangeBanners(viewGroup, false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * In the given container, the AdView is shown and every other child is hidden. This has an
     * effect only if the container is registered, compared by identity. With touchAll, every other
     * registered container gets its own content back, so only one container shows the ad.
     */
    private void arrangeBanners(ViewGroup viewGroup, boolean touchAll) {
        if (viewGroup == null) return;

        if (ViewerHelper.isExtraFeature()) {
            FileUtils.hideView(viewGroup);
            return;
        }
        try {
            for (ViewGroup vg : bannerContainers) {
                if (vg == viewGroup) {
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        if (vg.getChildAt(i) instanceof AdView) {
                            FileUtils.showView(vg.getChildAt(i));
                        } else {
                            FileUtils.hideView(vg.getChildAt(i));
                        }
                    }

                } else {
                    if (touchAll) detachChildren(vg);
                }
            }

        } catch (Exception e) {
        }
        return;
    }



    /**
     * Content is restored before the containers are forgotten, because detachAll only walks
     * registered containers.
     */
    private void clearContainers() {
        detachAll();
        bannerContainers.clear();
        pendingContainers.clear();
    }

    /**
     * Drops the front entry and shows the new front: with [B, A] it shows A, and with a single
     * entry the list empties and nothing is shown.
     */
    public void showNextBanner(Context context) {
        if (!initialized) return;
        else if (ViewerHelper.isExtraFeature()) return;
        else if (adView == null) return;

        try {
            if (pendingContainers.size() == 0) return;
            pendingContainers.remove(0);
            if (pendingContainers.size() == 0) return;
            showBanner(context, pendingContainers.get(0));
        } catch (Exception e) {}
    }

    /**
     * Returns the first AdView child if one exists. Otherwise it adds a new hidden AdView whose
     * size and unit id are set. pauseBanners, resumeBanners and close also call this, so they can
     * create an AdView in a container that lacks one.
     */
    public AdView findOrCreateAdView(ViewGroup viewGroup) {
        if (viewGroup == null) return null;

        try {
            if (ViewerHelper.isExtraFeature()) {
                // 광고와 관련된 화면 제거
                FileUtils.hideView(viewGroup);
                return null;
            }

            // 등록된 광고뷰가 있으면
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                if (viewGroup.getChildAt(i) instanceof AdView) {
                    return (AdView)viewGroup.getChildAt(i);
                }
            }

            // 광고 뷰 생성
            AdView newAdView = new AdView(viewGroup.getContext());
            viewGroup.addView(newAdView);
            newAdView.setAdSize(computeAdSize(viewGroup.getContext(), viewGroup));
            newAdView.setAdUnitId(FileUtils.getResString(viewGroup.getContext(), R.string.banner_ad_unit_id));
            FileUtils.hideView(newAdView);
            return newAdView;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The listener is created even when initialization is skipped; once the static flag is set,
     * later calls stop at the check below.
     */
    public void initialize(Context context) {
        try {
            if (listener == null) {
                listener = new BannerListener() {
                    @Override
                    public void onBannerLoaded(ViewGroup viewGroup) {
                        refreshBanners(context);
                    }

                    @Override
                    public void onAdFailed(ViewGroup viewGroup) {
                    }
                };
            }
            if (initialized) return;

            if (ViewerHelper.isExtraFeature() || isAdFree()) {
                return;
            }

            MobileAds.initialize(context, status -> {
                onInitialized(status);
            });
            List<String> testDeviceIds = Collections.singletonList("YOUR_TEST_DEVICE_ID");
            MobileAds.setRequestConfiguration(
                    new RequestConfiguration.Builder()
                            .setTestDeviceIds(testDeviceIds).build());

            // The flag is set without waiting for the SDK callback, so loading starts at once. The
            // listener call reaches refreshBanners, which, while no ad has loaded, restores
            // content and requests banners.
            try {
                initialized = true;
                ViewerHelper.setAdInitialized(true);
                BannerListener l = listener;
                if (l != null) l.onBannerLoaded(null);
            } catch (Exception e) {}

            // 배너모두 로드
            loadAllBanners(context);
            // 가장 처음 배너 표시
            if (bannerContainers.size() > 0) {
                attachBanner(bannerContainers.get(0));
            }
        } catch (Exception e) {}
    }

    /**
     * Requests a banner for each registered container only while no AdView is bound; requests are
     * posted, so adView stays null until the first posted load runs.
     */
    public void loadAllBanners(Context context) {
        try {
            if (!initialized) return;
            if (ViewerHelper.isExtraFeature()) return;
            if (adView != null) return;
            if (bannerContainers.size() == 0) return;

            for (ViewGroup bannerContainer : bannerContainers) {
                requestBannerInternal(context, bannerContainer, false);
            }
        } catch (Exception e) {
        }
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    public boolean isAdFree() {
        return adFree;
    }

    /**
     * Destroys each container's AdView, then forgets all containers and resets the shared view and
     * load state.
     */
    @Override
    public void close() {
        try {
            if (!initialized) return;

            // 모두 제거
            for (ViewGroup container: bannerContainers) {
                AdView adView2 = findOrCreateAdView(container);
                if (adView2 == null) continue;
                try {adView2.destroy();} catch (Exception e2) {}
            }

            // 모두 해제
            clearContainers();
            adView = null;
            currentContainer = null;
            adLoaded = false;
        } catch (Exception e) {

        }
    }

    public void pause() {
        pauseBanners();
    }

    public void resume() {
        resumeBanners();
    }

    public void pauseBanners() {
        try {
            if (!initialized) return;
            for (ViewGroup container: bannerContainers) {
                AdView adView2 = findOrCreateAdView(container);
                if (adView2 == null) continue;
                try {adView2.pause();} catch (Exception e2) {}
            }
        } catch (Exception e) {
        }
    }

    /**
     * Until an ad has loaded, each container gets a new request instead of resume; the load state
     * is read once before the loop.
     */
    public void resumeBanners() {
        try {
            if (!initialized) return;
            boolean adLoaded = isAdLoaded();

            for (ViewGroup container: bannerContainers) {
                AdView adView = findOrCreateAdView(container);
                if (adView == null) continue;
                try {
                    if (!adLoaded) {
                        requestBanner(container.getContext(), container);
                    } else adView.resume();
                } catch (Exception e2) {}
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ad-free mode restores every container's content. With no ad loaded, content is restored and
     * banners are requested. A loaded ad goes to the first registered container and the others get
     * their own content back.
     */
    public void refreshBanners(Context context) {
        try {
            if (bannerContainers.size() <= 0) return;
            if (isAdFree()) {
                detachContainers();
            } else if (!isAdLoaded()) {
                detachContainers();
                loadAllBanners(context);
            } else {
                currentContainer = bannerContainers.get(0);
                arrangeBanners(currentContainer, true);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Skipped when ViewerHelper.isBannerDisabled; otherwise this container gets the ad and
     * resumeBanners resumes or re-requests.
     */
    public void attachBanner(ViewGroup viewGroup) {
        try {
            if (ViewerHelper.isBannerDisabled()) return;
            else if (viewGroup == null) return;
            if (ViewerHelper.isBannerDisabled()) return;

            if (viewGroup != null) {
                arrangeBanners(viewGroup, true);
                resumeBanners();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The extra feature forces ad-free whatever the argument.
     */
    public void setAdFree(boolean free) {
        adFree = (ViewerHelper.isExtraFeature()) ?true:free;
    }

    /**
     * Registers a container once and makes sure it has an AdView, which stays hidden until an ad
     * loads; returns that view, or null when ads are off or a step fails.
     */
    public AdView addBanner(ViewGroup viewGroup) {
        if (viewGroup == null) return null;

        if (ViewerHelper.isExtraFeature()) {
            // 광고와 관련된 화면 제거
            FileUtils.hideView(viewGroup);
            return null;
        }

        try {
            if (!bannerContainers.contains(viewGroup)) bannerContainers.add(viewGroup);
            AdView adView2 = findOrCreateAdView(viewGroup);
            detachChildren(viewGroup);

            return adView2;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * onBannerLoaded may receive null when it is called after SDK initialization rather than after
     * a load.
     */
    public interface BannerListener {
        void onAdFailed(ViewGroup viewGroup);
        void onBannerLoaded(ViewGroup viewGroup);
    }
}
