/*
 * Shows the prepaid service's unbilled usage as a sortable list that can be filtered by voice,
 * text or data and refreshed by swiping. A spinner change or a swipe calls loadUsage, which starts
 * one background UsageTask at a time; onTaskCompleted then reads that task's JSON array, keeps the
 * rows that pass the current filter, swaps called numbers for contact names and hands the sorted
 * rows to UsageAdapter. The usage filter and the contacts permission flag are read when a result
 * arrives, not when it is requested. Layout, the progress view, analytics and currentMode come
 * from MainActivity.
 */
package je.hollis.prepaid;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import b3.ResponseListener;
import data.UsageAdapter;
import data.UsageItem;
import b3.UsageTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnbilledActivity
        extends MainActivity
        implements  ResponseListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * These strings are compared with each row's "type" field, and the filter and the target
     * blanking in onTaskCompleted depend on them.
     */
    static String voiceType= "2";
    static String dataType="3";
    static String textType="4";
    static String allType="201";

    UsageTask usageTask;

    String logTag = "UnbilledActivity";
    final Activity activity = this;
    String usageFilter = "All";
    String selectedService = null;
    boolean contactsPermissionGranted = false;
        /**
         * Maps a number to the contact name found for it, null included. A number is therefore
         * looked up at most once while the activity lives.
         */
        HashMap<String, String> nameCache = new HashMap<String, String>();

    SwipeRefreshLayout swipeRefreshLayout;



    protected void loadUsage() {
        // While a task is pending or running, the call is dropped rather than queued, so a second
        // spinner event during a load starts no new request.
        if (usageTask != null && usageTask.getStatus() != AsyncTask.Status.FINISHED) return;
        progressView.setVisibility(View.VISIBLE);
        usageTask = new UsageTask(this, "simCard/usage?" + AppConfig.queryString(activity));
        Log.i(logTag, usageTask.url);
        usageTask.execute();


    }

    @Override
    public void onTaskCompleted (String output) {

        progressView.setVisibility(View.GONE);

        // A null array means no usable result, and an alert is shown instead of a list. The
        // message depends on whether any network is up.
        JSONArray ja = usageTask.getResultArray();
        if (ja == null) {
            String title, message;
            if (AppUtils.isNetworkAvailable(activity)) {
                title = "No Service";
                message = "The service is not currently available. Please try again later.";
            }
            else {
                title = "No Network";
                message = "There is no network available. Please check your Internet connection.";
            }
            AppUtils.showAlert(this, title, message);
            return;
        }

        int jaCount = ja.length();
        // With an empty array the list view is not touched and keeps its previous adapter.
        if (jaCount == 0) return;

        ListView usagesListView = findViewById(R.id.unbilled_list);
        List<UsageItem> usages = new ArrayList<UsageItem>();

        try {
            for (int i=0; i<jaCount; i++) {
                JSONObject jo = ja.getJSONObject(i);
                String type = jo.getString("type");
                // Because && binds tighter than ||, a row passes if the filter is "All", or its
                // type is allType, or it matches the one named filter. For example, with filter
                // "Voice", type "3" fails the voice clause and is dropped, type "2" passes, and
                // type "201" always passes.
                if (    usageFilter.equalsIgnoreCase("all") ||
                        type.equals(allType) ||
                        (!usageFilter.equalsIgnoreCase("Voice") || type.equals(voiceType)) &&
                        (!usageFilter.equalsIgnoreCase("Text") || type.equals(textType)) &&
                        (!usageFilter.equalsIgnoreCase("Data") || type.equals(dataType))
                    ) {
                    UsageItem usage = new UsageItem();
                    usage.date = jo.getString("transDt");
                    String display = jo.getString("display");
                    String target = jo.getString("target");
                    // Data rows and allType rows never get a contact name, because their target is
                    // blanked.
                    if (type.equals(dataType) || type.equals(allType)) target = "";
                    usage.target = target;
                    if (target.length() > 0) {
                        String name = null;
                        if (nameCache.containsKey(target)) name = nameCache.get(target);
                        else {
                            // Without permission nothing is cached, so numbers are looked up once
                            // a later grant sets the flag.
                            if (contactsPermissionGranted) {
                                name = AppUtils.lookupContactName(activity, target);
                                nameCache.put(target, name);
                            }
                        }
                        // Replace the trailing number in the display text with the contact name
                        if (name != null)
                            display = display.substring(0, display.length() - target.length()) + name;
                    }
                    usage.display = display;
                    usage.units = jo.getString("units");
                    usage.charge = jo.getString("charge");
                    usage.balanceId = jo.getString("balId");
                    usage.type = jo.getString("type");
                    usages.add(usage);
                }
            }
        }
        catch (Exception e) {
            // Any JSON or string error ends the loop here. Rows added before it are still sorted
            // and shown.
            Log.w(logTag, e);
        }
        // The order comes from UsageItem's own compareTo.
        Collections.sort(usages);
        ArrayAdapter<UsageItem> unbilledListAdapter = new UsageAdapter(this, usages);
        usagesListView.setAdapter(unbilledListAdapter);

    }

    @Override
    public void onRefresh() {
        // A zero delay defers the reload to the next message loop pass. The swipe indicator is
        // then cleared so that progressView alone shows loading.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
                loadUsage();
            }
        }, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen's layout goes inside the container that the parent activity provides.
        getLayoutInflater().inflate(R.layout.activity_unbilled, contentFrame);

        swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);

        List<String> serviceList = new ArrayList<String>();
                serviceList.add(AppUtils.getPreference(activity, "mobile"));

        Spinner serviceSpinner = findViewById(R.id.unbilled_serviceIdentifier);
        // The list only ever holds the stored mobile number, so the spinner is always disabled.
        if (serviceList.size() < 2) serviceSpinner.setEnabled(false);
        ArrayAdapter<String> serviceAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, serviceList);
        serviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serviceSpinner.setAdapter(serviceAdapter);
        String selected = AppUtils.getPreference(activity, "serviceSpinner");
        if (selected != null) {
            serviceSpinner.setSelection(serviceAdapter.getPosition(selected));
        }

        serviceSpinner.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> adapterView, View v, int i, long l) {
                // getChildAt(0) can be null before the spinner lays out its view. The catch then
                // skips the preference write and the reload too.
                try {
                    ((TextView)adapterView.getChildAt(0)).setTextColor(Color.WHITE);
                    selectedService = adapterView.getItemAtPosition(i).toString();
                    // Saving the choice lets the next onCreate restore the same selection.
                    AppUtils.setPreference(activity, "serviceSpinner", selectedService);
                    loadUsage();
                } catch (NullPointerException e) {
                    Log.wtf(logTag, e);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        Spinner usageFilterSpinner = findViewById(R.id.usage_filter);
        ArrayAdapter<CharSequence> usageFilterListAdapter = ArrayAdapter.createFromResource(this, R.array.usage_filter_list, android.R.layout.simple_spinner_item);
        usageFilterListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        usageFilterSpinner.setAdapter(usageFilterListAdapter);
        usageFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    ((TextView)adapterView.getChildAt(0)).setTextColor(Color.WHITE);
                    // Only the filter is stored. The next result applies it, because a load
                    // already running keeps its request.
                    usageFilter = adapterView.getItemAtPosition(i).toString();
                    loadUsage();
                } catch (NullPointerException e) {
                    Log.wtf(logTag, e);
                }
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // When permission is requested, the answer arrives in onRequestPermissionsResult under
        // request code 1234.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
            contactsPermissionGranted = true;

        else {
            ActivityCompat.requestPermissions( activity, new String[] {Manifest.permission.READ_CONTACTS}, 1234);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 1234: {
                // An empty results array, as when the request is cancelled, counts as a denial.
                if (grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED)
                    contactsPermissionGranted = true;
                else
                    contactsPermissionGranted = false;


                return;
            }

        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        analytics.logEvent("screen_view", screenParams(logTag));

        Bundle extras = getIntent().getExtras();
        // If the extras lack "currentMode", getInt yields 0.
        if (extras != null)
            currentMode = extras.getInt("currentMode");
        Log.i(logTag, "currentMode " + currentMode);

    }

}
