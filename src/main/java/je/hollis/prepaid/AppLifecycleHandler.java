/*
 * Tracks whether any activity of the app is visible by counting starts minus stops. It tells the
 * listener when the count leaves zero and when it returns to zero. A UI-hidden memory trim also
 * reports background, but that signal arrives only if the handler is also registered for component
 * callbacks. The other callbacks are empty.
 */
package je.hollis.prepaid;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

public class AppLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    public interface Listener {
        void onAppForeground();
        void onAppBackground();
    }

    private final Listener listener;
    private int startedActivities = 0;

    public AppLifecycleHandler(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment tests the count before the start, so only the change from 0 to 1
        // reports foreground.
        if (startedActivities++ == 0) {
            listener.onAppForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The pre-decrement tests the count after the stop, so only the change from 1 to 0 reports
        // background. When moving between screens, the next activity starts before the previous
        // one stops, so the count stays above zero.
        if (--startedActivities == 0) {
            listener.onAppBackground();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // This fires independently of the counter, so onAppBackground can arrive twice for one
        // move to the background.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            listener.onAppBackground();
        }
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    public void onActivityResumed(Activity activity) { }

    public void onActivityPaused(Activity activity) { }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    public void onActivityDestroyed(Activity activity) { }

    public void onConfigurationChanged(Configuration newConfig) { }

    public void onLowMemory() { }
}
