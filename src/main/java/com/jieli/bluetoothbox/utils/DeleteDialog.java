package com.jieli.bluetoothbox.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.utils.MusicLoader.MusicInfo;

import java.util.List;

public class DeleteDialog extends TVAnimDialog {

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
	 * Kept to look up the success string; the toast itself is built with getContext().
	 */
	private Context mContext;
	private OnDialogClickListener listener;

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
	public void setDialogOkAndCancelVisibility(int visibility) {
		dialog_ok_and_cancel.setVisibility(visibility);
	}
	public void setDialogOkVisibility(int visibility) {
		ok_btn_linearLayout.setVisibility(visibility);
	}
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
	/**
	 * Same view lookup and button wiring as the confirm dialog, but the paired buttons run the
	 * delete logic below instead of reporting to the listener.
	 */
	public DeleteDialog(Context context) {
		super(context, R.style.MyDialog);
		setContentView(R.layout.dialog_confirm);
		this.mContext = context;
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
		                // Sets both limits on every layout pass. Example: 720 px wide at density 2
		                // gives 80*2+0.5 = 160.5, truncated to 160, so the max is 560 px and the
		                // min is 480 px.
		                int max = dm.widthPixels - (int) (80 * dm.density + 0.5f);
		                DeleteDialog.this.messageView.setMaxWidth(max);
		                DeleteDialog.this.messageView.setMinWidth(dm.widthPixels*2/3);
		            }
		        });
		 
	}

	/**
	 * setMedia must have been called before this button is pressed, because delete uses musicList
	 * and music.
	 */
	private View.OnClickListener okBtnClickListen = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
			// 1 here and 0 in the cancel handler are the two values this dialog passes to
			// setDialogId.
			setDialogId(1);
			// Passes the stored entry; delete also reads the stored list rather than taking one as
			// a parameter.
			delete(music);
				
		}
	};
	
	private View.OnClickListener cancelBtnClickListen = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
			// Cancel only dismisses: nothing is removed and no listener is called.
			setDialogId(0);
		}
	};

	private View.OnClickListener okBtnLinearClickListen = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
			// The message-only constructors leave the listener null.
			if (listener != null) {
				listener.onDialogClick(mDialog, AlertDialog.BUTTON_POSITIVE);
			}
		}
	};
	/**
	 * Set together by setMedia. Package-private, so classes in this package can also read or
	 * replace them.
	 */
	List<MusicInfo> musicList;
	MusicInfo music;
	public DeleteDialog(Context context, String message1, String message2, OnDialogClickListener listener) {
		this(context);
		// Two-line form joins the texts with a newline and left-aligns them.
		messageView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		messageView.setText(message1 + "\n" + message2);
		this.listener = listener;
	}
	public DeleteDialog(Context context, int message) {
		// Passes a null listener, which only the single OK button would use.
		this(context, context.getString(message), null);
	}

	public DeleteDialog(Context context, String message) {
		this(context, message, (OnDialogClickListener) null);
	}

	public interface OnDialogClickListener {
		void onDialogClick(Dialog dialog, int which);
	}

	public DeleteDialog(Context context, String message, OnDialogClickListener listener) {
		this(context);
		messageView.setText(message);
		this.listener = listener;
	}

	public DeleteDialog(Context context, int message, OnDialogClickListener listener) {
		this(context, context.getString(message), listener);
	}

	public DeleteDialog(Context context, int message, int check_text, boolean check, OnDialogClickListener listener) {
		// These overloads turn resource ids into strings and end in the String/String/boolean
		// constructor, which sets the message and the listener.
		this(context, context.getString(message), context.getString(check_text), check, listener);
	}

	public DeleteDialog(Context context, int message, String check_text, boolean check, OnDialogClickListener listener) {
		this(context, context.getString(message), check_text, check, listener);
	}

	public DeleteDialog(Context context, String message, int check_text, boolean check, OnDialogClickListener listener) {
		this(context, message, context.getString(check_text), check, listener);
	}

	public DeleteDialog(Context context, String message, String check_text, boolean check, OnDialogClickListener listener) {
		this(context);
		messageView.setText(message);
		this.listener = listener;
	}

	public void setMessage(String msg) {
		// messageView comes from findViewById in the base constructor; the check covers a layout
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
	/**
	 * Stores the caller's list reference, so delete changes that same list. Example: with three
	 * entries and music equal to the second, the caller's list holds two afterwards.
	 */
	public void setMedia(List<MusicInfo> musicList,MusicInfo music) {
		this.musicList = musicList;
		this.music = music;
	}
	
	public void delete(MusicInfo music) {
		// List.remove(Object) drops the first element equal to music. If music is absent nothing is
		// removed, but the broadcast and toast still happen.
		musicList.remove(music);
		// The entry is removed before this broadcast is sent, so receivers of this action see the
		// list without it and isDelete set to true.
		Intent intent = new Intent();
		intent.setAction("com.example.nature.activity_initlist");
		intent.putExtra("isDelete", true);
		getContext().sendBroadcast(intent);
		Toast.makeText(getContext(), mContext.getString(R.string.delete_success),
				Toast.LENGTH_SHORT).show();
	}
	
}
