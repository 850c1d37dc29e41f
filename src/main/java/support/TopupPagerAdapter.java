/*
 * Builds one list page per tab for a ViewPager2. Each page asks simCard/goodies for its page
 * number along with the account credentials. It turns each returned JSON object into a basket item
 * and a description row, then passes the event on to its host activity, which must implement
 * LoadListener or the cast throws. Tapping a row adds that item to the shared basket. refreshPage
 * reloads a page that already exists.
 */
package support;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import b3.BasketItem;
import b3.LoadEvent;
import b3.LoadListener;

import je.hollis.prepaid.AppConfig;
import je.hollis.prepaid.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

// the goodies tabs: each page lists what simCard/goodies gives for its position
public class TopupPagerAdapter extends FragmentStateAdapter {
    private final FragmentActivity activity;
    private final int pageCount;

    public TopupPagerAdapter(FragmentActivity activity, int pageCount) {
        super(activity);
        this.activity = activity;
        // The page count is fixed at construction, so changing the number of tabs needs a new
        // adapter.
        this.pageCount = pageCount;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        GoodiesPage page = new GoodiesPage();
        Bundle args = new Bundle();
        // The position travels in the arguments bundle, so a page recreated by the fragment
        // manager still knows which page to load.
        args.putInt("page", position);
        page.setArguments(args);
        return page;
    }

    @Override
    public int getItemCount() {
        return pageCount;
    }

    public void refreshPage(int position) {
        // FragmentStateAdapter tags its pages "f" + item id
        GoodiesPage page = (GoodiesPage) activity.getSupportFragmentManager().findFragmentByTag("f" + position);
        // This is null when no fragment exists for that position, such as a page not yet shown;
        // nothing is reloaded then.
        if (page != null) {
            page.load();
        }
    }

    public static class GoodiesPage extends ListFragment implements LoadListener {
        ArrayList<BasketItem> goodies = new ArrayList<BasketItem>();

        @Override
        public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Loading here means the list view exists before any result arrives, and a recreated
            // view loads again.
            load();
        }

        void load() {
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            // This relies on the "page" argument, which createFragment always sets.
            parameters.put("page", getArguments().getInt("page"));
            AppConfig.addCommonParams(getActivity(), parameters);
            new LoadEvent(this, "simCard/goodies", parameters).execute();
        }

        @Override
        public void onPostCompleted(LoadEvent event) {
            // The answer can arrive after the page is detached. Without an activity there is no
            // context for the adapter and no host to notify, so the result is dropped.
            if (getActivity() == null) {
                return;
            }
            // Both lists are rebuilt from scratch so their indexes stay aligned. A missing
            // response or goodies array leaves an empty list.
            goodies.clear();
            ArrayList<String> rows = new ArrayList<String>();
            JSONArray list = event.response == null ? null : event.response.optJSONArray("goodies");
            for (int i = 0; list != null && i < list.length(); i++) {
                BasketItem goodie = new BasketItem(list.optJSONObject(i));
                goodies.add(goodie);
                rows.add(goodie.getDescription());
            }
            setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
            ((LoadListener) getActivity()).onPostCompleted(event);
        }

        @Override
        public void onListItemClick(@NonNull ListView list, @NonNull View view, int position, long id) {
            // The row position indexes goodies directly, which works because rows were built in
            // the same order. Tapping twice adds the same item object twice.
            MainActivity.basket.add(goodies.get(position));
            Toast.makeText(getActivity(), "Added to basket", Toast.LENGTH_SHORT).show();
        }
    }
}
