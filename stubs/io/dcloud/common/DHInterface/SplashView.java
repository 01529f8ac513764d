package io.dcloud.common.DHInterface;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the uni-app host's splash view, shown while the page loads; hasAdSplash is
 * private, as the entry activity that sets it by reflection expects.
 */
public class SplashView extends View {
    private boolean hasAdSplash = false;

    public SplashView(Context context) {
        super(context);
        setBackgroundColor(0xFFFFFFFF);
    }
}
