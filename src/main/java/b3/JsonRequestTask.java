/*
 * Runs one HTTP request to AppConfig.baseUrl plus a path on a background thread: a GET, or a
 * URL-encoded POST when a subclass has set form. doInBackground keeps the status code and reads
 * the whole body, from the error stream for codes of 400 and up. onPostExecute then runs on the
 * main thread and either restarts at LoginActivity on a 401 or parses a 200 body into response,
 * before completed() tells the listener. LoadEvent fills form in its constructor and overrides
 * completed.
 */
package b3;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import je.hollis.prepaid.AppConfig;
import je.hollis.prepaid.LoginActivity;
import je.hollis.prepaid.PrepaidApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// GETs AppConfig.baseUrl + path in the background, then tells the listener
public class JsonRequestTask extends AsyncTask<Void, Void, String> {
    static final String TAG = "JsonRequestTask";
    private ResponseListener listener;
    public final String path;
    public final String url;
    String form; // POSTed when not null
    /**
     * Stays zero when no response code arrives, so a failed connection skips both status branches
     * of onPostExecute and leaves response null.
     */
    private int status;
    private JSONObject response;

    public JsonRequestTask(ResponseListener listener, String path) {
        this.listener = listener;
        this.path = path;
        this.url = AppConfig.baseUrl + path;
    }

    public JSONObject getResponse() {
        return response;
    }

    @Override
    protected String doInBackground(Void... none) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes("UTF-8"));
                }
            }
            status = connection.getResponseCode();
            // getErrorStream can return null, which the loop's null check covers;
            // try-with-resources does not close a null resource.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            Log.w(TAG, url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String body) {
        try {
            if (status == 401) {
                // the mobile and hash no longer match: log in again
                Intent intent = new Intent(PrepaidApplication.appContext, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // If the 401 body is null or not JSON, the exception is caught before
                // startActivity, and the listener is still told below.
                intent.putExtra("authfail", new JSONObject(body).optString("message"));
                PrepaidApplication.appContext.startActivity(intent);
                return;
            }
            if (status == 200) {
                parse(body);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        // Runs for every outcome except a 401 that reached startActivity, so listeners hear of
        // failures too, with getResponse() still null.
        completed();
    }

    void parse(String body) throws Exception {
        response = new JSONObject(body);
    }

    void completed() {
        listener.onTaskCompleted(path);
    }
}
