package com.jieli.bluetoothbox.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;

public class ConfirmDialog extends TVAnimDialog {

	private ImageView notify_icon;
	private TextView notify_message;
	private TextView messageView;
	private Button okBtn;
	private Button cancelBtn;
	private LinearLayout ok_btn_linearLayout;
	private Button okLinearBtn;
	
	private LinearLayout message;
	private LinearLayout notify;
	private LinearLayout dialog_ok_and_cancel;
	
	private Dialog mDialog;
	/**
	 * Points at this dialog so the anonymous click listeners can hand it to the callback.
	 */
	private OnDialogClickListener listener;

	/**
	 * setLeft labels the cancel button and setRight the paired OK button. The single OK button
	 * keeps its layout text.
	 */
	public void setLeft(int resId) {
		cancelBtn.setText(resId);
	}

	public void setRight(int resId) {
		okBtn.setText(resId);
	}
	public void setNotifyIcon(int resid) {
		notify_icon.setBackgroundResource(resid);
	}
	public void setNotifyIconVisibility(int visibility) {
		notify_icon.setVisibility(visibility);
	}
	/**
	 * The paired-button row and the single-OK row toggle independently, so both, one or neither
	 * can show.
	 */
	public void setDialogOkAndCancelVisibility(int visibility) {
		dialog_ok_and_cancel.setVisibility(visibility);
	}
	public void setDialogOkVisibility(int visibility) {
		ok_btn_linearLayout.setVisibility(visibility);
	}
	/**
	 * Also centers the notify text; setNotify keeps the layout's gravity.
	 */
	public void setCenterNotify(String str) {
		notify_message.setGravity(Gravity.CENTER);
		notify_message.setText(str);
	}

	public void setNotify(String str) {
		notify_message.setText(str);
	}

	public void setOnClickListener(OnDialogClickListener l) {
		this.listener = l;
	}
	public void setMessageBackground(int resId){
		message.setBackgroundResource(resId);
	}
	public void setNotifyVisibility(int visibility){
		notify.setVisibility(visibility);
	}
	public ConfirmDialog(Context context) {
		super(context, R.style.MyDialog);
		setContentView(R.layout.dialog_confirm);
		this.mDialog = this;
		
		notify_icon = (ImageView) findViewById(R.id.notify_icon);
		notify_message = (TextView) findViewById(R.id.notify_message);
		messageView = (TextView) findViewById(R.id.dialog_message);
		okBtn = (Button) findViewById(R.id.dialog_ok);
		cancelBtn = (Button) findViewById(R.id.dialog_cancel);
		ok_btn_linearLayout = (LinearLayout) findViewById(R.id.ok_btn_linearLayout);
		okLinearBtn = (Button)findViewById(R.id.ok_btn);
		
		
		message = (LinearLayout) findViewById(R.id.message);
		notify = (LinearLayout) findViewById(R.id.notify);
		dialog_ok_and_cancel = (LinearLayout) findViewById(R.id.dialog_ok_and_cancel);
		
		
		okBtn.setOnClickListener(okBtnClickListen);
		cancelBtn.setOnClickListener(cancelBtnClickListen);
		okLinearBtn.setOnClickListener(okBtnLinearClickListen);
		
		
		 final ViewTreeObserver vto = messageView.getViewTreeObserver();
		 
		        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
		            @Override
		            public void onGlobalLayout() {
		            	
		                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		                // Example: a screen 1080 px wide at density 3 gives 80*3+0.5 = 240.5,
		                // truncated to 240, so the max is 840 px and the min is two thirds, 720
		                // px.
		                int max = dm.widthPixels - (int) (80 * dm.density + 0.5f);
		                // Set only on a change: each set lays the dialog out again.
		                if (messageView.getMaxWidth() != max || messageView.getMinWidth() != dm.widthPixels*2/3) {
		                    ConfirmDialog.this.messageView.setMaxWidth(max);
		                    ConfirmDialog.this.messageView.setMinWidth(dm.widthPixels*2/3);
		                }
		            }
		        });
		 
	}

	private View.OnClickListener okBtnClickListen = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dismisses first, then reports BUTTON_POSITIVE. The listener is called with no null
			// check, so one must be set before any button can be pressed.
			dismiss();
			listener.onDialogClick(mDialog, AlertDialog.BUTTON_POSITIVE);
		}
	};
	
	private View.OnClickListener cancelBtnClickListen = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
			// Reports BUTTON_NEGATIVE so callers can tell cancel from an OK press.
			listener.onDialogClick(mDialog, AlertDialog.BUTTON_NEGATIVE);
		}
	};

	private View.OnClickListener okBtnLinearClickListen = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
			// The single OK button reports the same BUTTON_POSITIVE as the paired one, so callers
			// cannot tell them apart.
			listener.onDialogClick(mDialog, AlertDialog.BUTTON_POSITIVE);
		}
	};
	public ConfirmDialog(Context context, String message1, String message2, OnDialogClickListener listener) {
		this(context);
		// Two-line form: joins the texts with a newline and left-aligns them, vertically centered.
		// The other constructors keep the layout's gravity.
		messageView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		messageView.setText(message1 + "\n" + message2);
		this.listener = listener;
	}
	public ConfirmDialog(Context context, int message) {
		// Passes a null listener, so setOnClickListener must be called before the dialog is
		// clicked.
		this(context, context.getString(message), null);
	}

	public ConfirmDialog(Context context, String message) {
		this(context, message, (OnDialogClickListener) null);
	}

	public interface OnDialogClickListener {
		void onDialogClick(Dialog dialog, int which);
	}

	public ConfirmDialog(Context context, String message, OnDialogClickListener listener) {
		this(context);
		messageView.setText(message);
		this.listener = listener;
	}

	public ConfirmDialog(Context context, int message, OnDialogClickListener listener) {
		this(context, context.getString(message), listener);
	}

	public ConfirmDialog(Context context, int message, int check_text, boolean check, OnDialogClickListener listener) {
		// These overloads turn resource ids into strings and all end in the String/String/boolean
		// constructor, which sets the message and the listener.
		this(context, context.getString(message), context.getString(check_text), check, listener);
	}

	public ConfirmDialog(Context context, int message, String check_text, boolean check, OnDialogClickListener listener) {
		this(context, context.getString(message), check_text, check, listener);
	}

	public ConfirmDialog(Context context, String message, int check_text, boolean check, OnDialogClickListener listener) {
		this(context, message, context.getString(check_text), check, listener);
	}

	public ConfirmDialog(Context context, String message, String check_text, boolean check, OnDialogClickListener listener) {
		this(context);
		messageView.setText(message);
		this.listener = listener;
	}

	public void setMessage(String msg) {
		// messageView comes from findViewById in the base constructor; this check covers a layout
		// without that id.
		if (messageView != null) {
			messageView.setText(msg);
		}
	}

	public void setMessage(int resId) {
		if (messageView != null) {
			messageView.setText(resId);
		}
	}
	
}
