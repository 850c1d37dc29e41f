/*
 * Keeps process-wide state: on creation it stores the application context in a static field and
 * registers an AppLifecycleHandler for activity and component callbacks, which reports back
 * through onAppForeground and onAppBackground to flip the static isForeground flag.
 */
package je.hollis.prepaid;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class PrepaidApplication extends Application implements AppLifecycleHandler.Listener {

    private FirebaseAnalytics analytics;

    public static Context appContext;

    public static Boolean isForeground = false;

    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        AppLifecycleHandler lifecycleHandler = new AppLifecycleHandler(this);
        registerActivityLifecycleCallbacks(lifecycleHandler);
        registerComponentCallbacks(lifecycleHandler);
    }

    @Override
    public void onAppForeground() {
        Log.d("LifecycleEvent", "onAppForeground");
        isForeground = true;
    }

    @Override
    public void onAppBackground() {
        Log.d("LifecycleEvent", "onAppBackground");
        isForeground = false;
    }

    /**
     * Looks up the FirebaseAnalytics instance on every call and stores it in the field;
     * synchronized serializes concurrent callers.
     */
    public synchronized FirebaseAnalytics getAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
        return analytics;
    }
}
