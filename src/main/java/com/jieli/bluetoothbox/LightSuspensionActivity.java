package com.jieli.bluetoothbox;

import android.os.Bundle;
import android.view.Window;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.fragments.MyLightControlSuspensionFragment;

/**
 * Host of the floating light panel, opened by a tap on the floating light window
 * (MainTaskActivity, request 1000). It always returns result 1001, which shows the window again.
 */
public class LightSuspensionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.base_container_framelayout);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.base_container_framelayout, new MyLightControlSuspensionFragment())
                    .commit();
        }
        setResult(1001);
    }
}
