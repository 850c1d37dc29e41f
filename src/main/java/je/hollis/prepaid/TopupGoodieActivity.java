/*
 * Shows top-up options as pages of a ViewPager2 that is moved only through a TabLayout, with
 * TabLayoutMediator creating one tab per page and setTabTitle naming them. Selecting a tab jumps
 * straight to its page and updates the advice text above it. onResume refreshes the current page
 * through TopupPagerAdapter and, if the static pendingTab has been set, selects that tab once and
 * clears it.
 */
package je.hollis.prepaid;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import b3.LoadListener;
import b3.LoadEvent;
import support.TopupPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class TopupGoodieActivity extends MainActivity implements LoadListener {

    String TAG = "TopupActivity";
    /**
     * Any value of 0 or more is consumed by the next onResume, which selects that tab and resets
     * this to -1.
     */
    public static int pendingTab = -1; // Flag's an update to force-switch to that tab

    ViewPager2 viewPager;
    TabLayout tabLayout;
    TopupPagerAdapter adapter;

    TabLayoutMediator tabMediator;
    /**
     * Number of pages the adapter is built with; the mediator makes one tab for each.
     */
    int pageCount = 4;

    public void refresh() {  }

    /**
     * Only positions 0 and 1 get a title; tabs at other positions keep no text.
     */
    private void setTabTitle(TabLayout.Tab tab, int position) {
        switch(position) {
            case 0:
                tab.setText( getResources().getString(R.string.tabgoodybag));
                break;
            case 1:
                tab.setText( getResources().getString(R.string.tabcredit));
                break;
        }
    }

    @Override
    public void onPostCompleted(LoadEvent e) {
        progressView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_topup_goodie, contentFrame);
        final TextView adviceView = findViewById(R.id.selectadvice);
        tabLayout = findViewById(R.id.topup_goodie_layout);
        // The callbacks read viewPager, which is assigned below before the mediator attaches and
        // creates the tabs.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int tabIndex = tab.getPosition();
                viewPager.setCurrentItem(tabIndex, false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int tabIndex = tab.getPosition();
                viewPager.setCurrentItem(tabIndex, false);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Pages change without animation; tabs past position 1 leave the advice text as it
                // was.
                int tabIndex = tab.getPosition();
                viewPager.setCurrentItem(tabIndex, false);
                switch(tab.getPosition()) {
                    case 0: adviceView.setVisibility(View.VISIBLE); adviceView.setText(R.string.goodybagdescription); break;
                    case 1: adviceView.setVisibility(View.VISIBLE); adviceView.setText(R.string.creditdescription); break;
                    default:
                        break;
                }
            }
        });
        viewPager = findViewById(R.id.viewPager);
        // Swiping is turned off, so the page changes only through the tab listener.
        viewPager.setUserInputEnabled(false);
        adapter = new TopupPagerAdapter(this, pageCount);
        viewPager.setAdapter(adapter);
        viewPager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                Log.d(TAG,"onViewAttachedToWindow()");
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Log.d(TAG,"onViewDetachedFromWindow()");
            }
        });

        tabMediator = new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> setTabTitle(tab, position));
        tabMediator.attach();
        preferences = getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        analytics.logEvent("screen_view", MainActivity.screenParams(TAG));
        // Refreshes only the page currently shown, each time the screen resumes.
        adapter.refreshPage(viewPager.getCurrentItem());
        setTitle("Top Up");
        // getTabAt returns null for a position with no tab, so pendingTab must be below pageCount.
        if (pendingTab >= 0) {
            tabLayout.getTabAt(pendingTab).select();
            pendingTab=-1;
        }
    }
}
