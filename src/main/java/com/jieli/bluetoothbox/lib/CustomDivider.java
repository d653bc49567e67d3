package com.jieli.bluetoothbox.lib;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * Separator lines between the rows of a vertical RecyclerView list.
 */
public class CustomDivider extends DividerItemDecoration {

	public CustomDivider(Context context) {
		super(context, VERTICAL);
	}
}
