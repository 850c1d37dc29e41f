package b3;

import android.util.Log;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// POSTs a form to AppConfig.baseUrl + path, keeps the parsed answer in response, then tells the listener
public class LoadEvent extends JsonRequestTask {
    private final LoadListener loadListener;
    public JSONObject response;

    public LoadEvent(LoadListener listener, String path, HashMap params) {
        this(listener, path, params, "FORMURLENCODED", false);
    }

    // logParams: whether the form may be written to the log (not when it carries a card)
    public LoadEvent(LoadListener listener, String path, HashMap params, String encoding, boolean logParams) {
        super(null, path);
        this.loadListener = listener;
        StringBuilder body = new StringBuilder();
        try {
            for (Object entry : params.entrySet()) {
                Map.Entry param = (Map.Entry) entry;
                body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(String.valueOf(param.getKey()), "UTF-8"))
                        .append("=").append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        form = body.toString();
        Log.i(TAG, "POST " + path + (logParams ? " " + form : ""));
    }

    @Override
    void completed() {
        response = getResponse();
        loadListener.onPostCompleted(this);
    }

    @Override
    public String toString() {
        return "LoadEvent " + path + " -> " + response;
    }
}
