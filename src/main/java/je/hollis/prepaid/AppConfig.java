/*
 * Holds mutable global settings (the server's base URL and two feature flags) and builds the
 * account credentials that requests carry from stored preferences, either as a query string or as
 * map entries.
 */
package je.hollis.prepaid;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

public class AppConfig {
    // the carrier's server; by default the stub server of stubs/ on this machine (README)
    public static String baseUrl = "http://localhost:8080/";
    public static boolean s3dEnabled = true;
    public static boolean requestSecondPhase = false;

    public static String queryString(Context context) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        addCommonParams(context, params);
        return "mobile=" + Uri.encode((String) params.get("mobile")) + "&hash=" + Uri.encode((String) params.get("hash"));
    }

    public static void addCommonParams(Context context, HashMap params) {
        String mobile = AppUtils.getPreference(context, "mobile");
        // The hash is stored under the mobile number as its preference key, so it is looked up
        // only once a number exists. Both values fall back to empty strings rather than null, so
        // the query string never contains "null".
        String hash = mobile == null ? null : AppUtils.getPreference(context, mobile);
        params.put("mobile", mobile == null ? "" : mobile);
        params.put("hash", hash == null ? "" : hash);
    }
}
