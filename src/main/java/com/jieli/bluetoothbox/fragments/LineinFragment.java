/*
 * Tab container that creates a SubLineinFragment each time its activity is created. It registers
 * the child with the application as the current fragment and shows it in its own frame through
 * replaceFragment.
 */
package com.jieli.bluetoothbox.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.BaseContainerFragment;
import com.jieli.bluetoothbox.MyApplication;
import com.jieli.bluetoothbox.subfragments.SubLineinFragment;

/**
 * Container of the "linein" tab that hosts SubLineinFragment, built like UdiskFragment.
 */
public class LineinFragment extends BaseContainerFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent; the hosting fragment manager adds the view to the tab.
		return inflater.inflate(R.layout.base_container_framelayout, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A new child every time, so state held by an earlier child is not carried over.
		BaseContainerFragment mActivityFragment = new SubLineinFragment();
		MyApplication mApplication = (MyApplication) getActivity().getApplication();
		// Registered before it is shown, so the application's current fragment already refers to
		// the child.
		mApplication.setCurrentActivityFragment(mActivityFragment);
		this.replaceFragment(mActivityFragment, false);
	}
}
