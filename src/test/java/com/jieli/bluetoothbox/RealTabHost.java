package com.jieli.bluetoothbox;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Test host part: replaces Robolectric's ShadowTabHost and its TabSpec shadow, which add each tab's
 * indicator to the TabHost itself instead of its TabWidget, so that MainTaskActivity's
 * FragmentTabHost runs the framework's own TabHost code (registered in robolectric.properties).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
