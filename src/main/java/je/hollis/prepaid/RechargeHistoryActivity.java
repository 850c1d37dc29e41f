package je.hollis.prepaid;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import b3.RechargeAdapter;
import b3.RechargeItem;
import b3.ResponseListener;
import b3.UsageTask;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows recharge history. It reloads on every resume and on pull-to-refresh.
 */
public class RechargeHistoryActivity extends MainActivity implements ResponseListener, SwipeRefreshLayout.OnRefreshListener {

    // used for naming the GA events
    String logTag = "RechargeHistoryActivity";

    UsageTask historyLoader;

    SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_recharge_history, contentFrame);
        // Lookup the swipe container view
        swipeRefresh = findViewById(R.id.swipe_container);
        // Setup refresh listener which triggers new data loading
        swipeRefresh.setOnRefreshListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // show progress bar for any long calls
        progressView.setVisibility(View.VISIBLE);

        analytics.logEvent("screen_view", MainActivity.screenParams(logTag));

        // load the recharge history
        historyLoader = new UsageTask(this, "simCard/history?" + AppConfig.queryString(this));
        historyLoader.execute();
    }

    @Override
    public void onTaskCompleted(String response) {
        // hide the loading indicator
        progressView.setVisibility(View.GONE);

        JSONArray list = historyLoader.getResultArray();
        // A null array means the request failed. The message depends on whether any network is
        // available.
        if (list == null) {
            // no point continuing
            String title = "No Network";
            String msg = "There is no network available. Please check your Internet connection.";
            if (AppUtils.isNetworkAvailable(this)) {
                // to provide more helpful message in case they're connected but error still occurred
                title = "No Service";
                msg = "The service is not currently available. Please try again later.";
            }
            AppUtils.showAlert(this, title, msg);
            return;
        }

        int size = list.length();

        // With no entries, whatever the list already showed is left in place.
        if (size == 0) {
            // just leave blank for now
            return;
        }

        // set up the list
        ListView listView = findViewById(R.id.recharge_list);

        JSONObject item;
        ArrayList<RechargeItem> items = new ArrayList<RechargeItem>();
        // A malformed entry stops parsing, but entries read before it are still shown.
        try {
            for (int i = 0; i < size; i++) {
                item = list.getJSONObject(i);

                RechargeItem recharge = new RechargeItem();
                recharge.dateText = item.getString("dateText");
                recharge.amountText = item.getString("amountText");

                items.add(recharge);
            }
        } catch (Exception e) {
            Log.w(logTag, e);
        }
        // The order comes from RechargeItem's own comparison.
        Collections.sort(items);
        // Create adapter and assign to listView
        RechargeAdapter adapter = new RechargeAdapter(this, items);
        listView.setAdapter(adapter);
    }

    @Override
    public void onRefresh() {
        // to clear the refresh animation/spinner etc...
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // stop the refresh animation
                swipeRefresh.setRefreshing(false);
                // reload the history
                onResume();
            }
        }, 0); // Delay in millis
    }
}
