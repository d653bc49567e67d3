/*
 * Inflates the settings layout and wires two rows. The Bluetooth row hands off to the host
 * activity's settingBluetooth, and the upgrade row opens an UpgradeDialog with the shared
 * BluetoothControl. Once the activity is created, the fragment retitles the activity's top bar and
 * sets its left icon to a back arrow.
 */
package com.jieli.bluetoothbox.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.BaseContainerFragment;
import com.jieli.bluetoothbox.MainActivity;
import com.jieli.bluetoothbox.lib.Topbar;
import com.jieli.bluetoothbox.utils.UpgradeDialog;

/**
 * The home grid's "setting" cell: the system Bluetooth settings, the speaker's firmware upgrade
 * and the app version.
 */
public class SettingsFragment extends BaseContainerFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        view.findViewById(R.id.settings_bluetooth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).settingBluetooth();
            }
        });
        view.findViewById(R.id.settings_upgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new dialog.
                new UpgradeDialog(getActivity(), mBluetoothControl).show();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The top bar belongs to the activity's layout, not to this fragment, so it is looked up
        // through getActivity once the activity's views exist.
        Topbar topbar = (Topbar) getActivity().findViewById(R.id.top_bar);
        topbar.setTitle(R.string.nia_setting);
        topbar.setLeftIcon(R.mipmap.ic_left_arrow);
    }
}
