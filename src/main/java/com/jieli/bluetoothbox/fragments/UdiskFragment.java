/*
 * Hosts the USB disk screen by inflating an empty container layout and, once the activity exists,
 * placing a new SubUdiskFragment into it. That child is also registered on the application as the
 * current fragment.
 */
package com.jieli.bluetoothbox.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.BaseContainerFragment;
import com.jieli.bluetoothbox.MyApplication;
import com.jieli.bluetoothbox.subfragments.SubUdiskFragment;

public class UdiskFragment extends BaseContainerFragment {
    private static final String TAG = "MusicFragment";
    private boolean IsViewInited;
    private Button btn_explorer;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so it gets no layout params from the
        // container.
        return inflater.inflate(R.layout.base_container_framelayout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!IsViewInited) {
            IsViewInited = true;
        }
        initView();

    }

    private void initView() {
        // A new child fragment is created each time the activity is created, registered with the
        // application first, then swapped in through replaceFragment with false.
        BaseContainerFragment mActivityFragment = new SubUdiskFragment();
        MyApplication mApplication = (MyApplication) getActivity().getApplication();
        mApplication.setCurrentActivityFragment(mActivityFragment);
        this.replaceFragment(mActivityFragment, false);
    }

}
