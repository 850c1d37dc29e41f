/*
 * Shows a basket's item descriptions in a list: a caller hands in the Basket through setBasket,
 * onCreateView inflates the layout, and onActivityCreated builds a BasketAdapter over the
 * descriptions and registers the fragment as the list's item click listener.
 */
package je.hollis.prepaid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.ListFragment;

import b3.Basket;

import java.util.ArrayList;

public class PaymentFragment extends ListFragment implements AdapterView.OnItemClickListener {
    protected Basket basket;
    BasketAdapter adapter;
    // used for naming the GA events
    String logTag = "PaymentActivity";

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // display the basket
        ArrayList<String> descriptions = basket.getDescriptions();
        adapter = new BasketAdapter(getActivity(), descriptions);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_payment_encoded, container, false);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    public void setBasket(Basket newBasket) {
        basket = newBasket;
    }
}
