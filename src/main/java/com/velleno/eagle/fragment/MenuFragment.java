/*
 * Shows the menu_items string array as a simple list. Each tap's position goes to
 * MainActivity.switchItem, so the array order must match that method's page numbering, and the
 * host must be MainActivity.
 */
package com.velleno.eagle.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velleno.eagle.R;
import com.velleno.eagle.activity.MainActivity;

/** The left menu: one entry for each page of MainActivity.switchItem. */
public class MenuFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.menu_items)));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((MainActivity) getActivity()).switchItem(position);
    }

    /**
     * Acts like tapping the second entry, position 1.
     */
    public void jump2DeviceFragmentItem() {
        ((MainActivity) getActivity()).switchItem(1);
    }
}
