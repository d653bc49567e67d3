/*
 * Tab container with two children. The light controls go into the main frame through
 * replaceFragment, and the scene grid goes into a second frame through the child fragment manager.
 * The container registers itself as the application's current fragment, and its updatePlayingInfo
 * forwards each update to whichever children have live views.
 */
package com.jieli.bluetoothbox.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.BaseContainerFragment;
import com.jieli.bluetoothbox.MyApplication;

/**
 * Container of the "light" tab: the light controls (MyLightControlFragment) above the scene grid
 * (MySceneModeFragment). Play-info updates reach both through their public update methods.
 */
public class LightControlFragment extends BaseContainerFragment {
    /**
     * Both children are kept so updatePlayingInfo can reach them directly.
     */
    private MyLightControlFragment mLightFragment;
    private MySceneModeFragment mSceneFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.light_container_framelayout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    private void initView() {
        mLightFragment = new MyLightControlFragment();
        mSceneFragment = new MySceneModeFragment();
        MyApplication mApplication = (MyApplication) getActivity().getApplication();
        // Unlike the single-child tabs, the container itself is registered, because its
        // updatePlayingInfo passes updates on to both children.
        mApplication.setCurrentActivityFragment(this);
        this.replaceFragment(mLightFragment, false);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.scene_container_framelayout, mSceneFragment).commit();
        // Runs the scene transaction at once instead of waiting for the next loop pass, so the
        // scene fragment is attached when initView returns.
        getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public void updatePlayingInfo(Object obj) {
        super.updatePlayingInfo(obj);
        // A child with no view has not been created yet or has had its view destroyed; its update
        // method works on views, so it is skipped.
        if (mLightFragment != null && mLightFragment.getView() != null) {
            mLightFragment.updateCheckBox(getActivity(), mBluetoothControl);
        }
        if (mSceneFragment != null && mSceneFragment.getView() != null) {
            mSceneFragment.updateUI(getActivity(), mBluetoothControl);
        }
    }
}
