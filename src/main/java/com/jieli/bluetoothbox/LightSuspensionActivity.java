package com.jieli.bluetoothbox;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.fragments.MyLightControlSuspensionFragment;

/**
 * Host of the floating light panel, opened by a tap on the floating light window
 * (MainTaskActivity, request 1000). It always returns result 1001, which shows the window again.
 * While it is in front it takes the speaker's messages and hands the light reports (12353) on to
 * the panel; MainTaskActivity takes the messages back when it resumes.
 */
public class LightSuspensionActivity extends BaseActivity {

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            BaseContainerFragment panel = (BaseContainerFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.base_container_framelayout);
            if (msg.what == 12353 && panel != null) {
                panel.updatePlayingInfo(msg);
            }
        }
    };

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

    @Override
    protected void onResume() {
        super.onResume();
        mBluetoothControl.setMsgHandler(mHandler);
    }
}
