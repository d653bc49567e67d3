/*
 * Splash screen: it animates the logo and initialises BluetoothControl if the adapter is already
 * on. After 500 ms, or on a tap or long press, it moves on to MainActivity. Every path goes
 * through tryToEnter, which either shows a notice, asks the system to enable Bluetooth, or opens
 * MainActivity and closes the splash. onActivityResult calls tryToEnter again once enabling
 * succeeds.
 */
package com.jieli.bluetoothbox;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.utils.ConfirmDialog;
import com.jieli.bluetoothcontrol.BluetoothControl;

/**
 * 启动页
 *
 */
public class LauncherActivity extends BaseActivity {



    /**
     * Used as the log tag in onActivityResult.
     */
    private String tag = getClass().getSimpleName();


    /**
     * Request code that onActivityResult matches to recognise the Bluetooth enable request.
     */
    private static final int CODE_REQUEST_ENABLE_BLUETOOTH = 26248;
    private BluetoothAdapter mBluetoothAdapter = null;

    private BluetoothControl mBluetoothControl = null;
    private ConfirmDialog noticeDialog;
    private MyApplication myApplication;


    /**
     * 消息事件接收器
     */
    private final Handler mHandler = new Handler() {
        // Every message falls to the default branch; this handler is only used to post delayed
        // runnables.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Posted 500 ms after onCreate, so the splash moves on without a tap.
     */
    Runnable enterRunnable  =  new  Runnable() {
        @Override
        public void run() {
            tryToEnter();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.welcome_layout);
        myApplication = (MyApplication)getApplication();
        mBluetoothControl = myApplication.getBluetoothControl();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth; the delayed entry then shows the
        // notice dialog.
        if (mBluetoothAdapter == null) {
            showToastLong(R.string.mBluetoothAdapter_info);
        }else
        {
            // init runs here only when Bluetooth is already on at launch.
            if(mBluetoothAdapter.isEnabled()){

                // 已打开,初始化
                mBluetoothControl.init();

            }
        }
        initUiAndListener();

    }

    private void initUiAndListener() {
        ImageView btLogo = (ImageView) findViewById(R.id.btlogo);
        btLogo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale));
        // Both branches post the same 500 ms delayed entry.
        if (mBluetoothAdapter == null) {
            mHandler.postDelayed(enterRunnable, 500);
        }
        else {
            mHandler.postDelayed(enterRunnable, 500);
        }
        btLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tryToEnter();
            }
        });
        btLogo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                tryToEnter();
                // Consumed, so no tap follows and MainActivity is started once.
                return true;
            }
        });
    }

    /**
     * No adapter: show a notice and stay. Adapter off: ask the system to enable it; the result
     * comes back through onActivityResult, which retries if the user allowed it. Adapter on: open
     * MainActivity and close the splash.
     */
    private void tryToEnter() {

        if (mBluetoothAdapter == null) {

            String info = getResources().getString(R.string.mBluetoothAdapter_info);
            showNoticeDialog(info);
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {

            showToastLong(R.string.btlogo_showToast);
            enableBluetoothAdapter();
            return;
        }
        // Removing the pending runnable stops a tap followed by the timer from starting
        // MainActivity twice.
        mHandler.removeCallbacks(enterRunnable);
        Intent intent = new Intent();
        intent.setClass(LauncherActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void enableBluetoothAdapter() {
        Intent intent_bt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The system shows its own enable prompt, and the answer returns to onActivityResult under
        // this request code.
        startActivityForResult(intent_bt, CODE_REQUEST_ENABLE_BLUETOOTH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {

        switch (requestCode) {
            case CODE_REQUEST_ENABLE_BLUETOOTH:
                Log.i(tag, "CODE_REQUEST_ENABLE_BLUETOOTH");
                // Retried only when the user allowed it; after a refusal the splash stays and a
                // tap on the logo asks again.
                if (resultCode == RESULT_OK) {
                    tryToEnter();
                }
                break;
            default:
                break;
        }
    }

    private void showNoticeDialog(String info) {

        // One dialog is reused, so info is applied only when it is first built. Later calls reshow
        // the same dialog with the same text.
        if (noticeDialog == null) {
            noticeDialog = new ConfirmDialog(LauncherActivity.this, info);
        }
        // Dismissing first lets the settings below be reapplied before the dialog is shown again.
        if( noticeDialog!=null && noticeDialog.isShowing()) {
            noticeDialog.dismiss();
        }
        //设置消息可见
        noticeDialog.setNotifyVisibility(View.VISIBLE);
        //设置消息内容
        noticeDialog.setNotify(getString(R.string.dialog_notify));
        //设置消息图标
        noticeDialog.setNotifyIcon(android.R.drawable.ic_dialog_info);
        noticeDialog.setDialogOkAndCancelVisibility(View.VISIBLE);
        //设置左右两边按钮内容
        noticeDialog.setLeft(R.string.dialog_notify_btn_no);
        noticeDialog.setRight(R.string.dialog_notify_btn_yes);
        if (!noticeDialog.isShowing()) {
            //显示窗口
            noticeDialog.show();
        }
        //对confirmDialog设定按钮的监听
        noticeDialog.setOnClickListener(new ConfirmDialog.OnDialogClickListener() {
            public void onDialogClick(Dialog _dialog, int which) {
                // Only the positive button is handled; any other value leaves the dialog open.
                if (which == Dialog.BUTTON_POSITIVE) {
                    noticeDialog.dismiss();
                }
            }
        });
    }


}
