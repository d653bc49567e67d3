package com.jieli.bluetoothbox.subfragments;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.fragments.MusicFragment;
import com.jieli.bluetoothbox.fragments.TabTest;
import com.jieli.bluetoothcontrol.FilePathItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
public class DeviceMusicTabTest extends TabTest {

	@Test
	public void listsTheCardAndOpensAFolder() {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		connect("music");
		show(new MusicFragment());
		Speaker.settle(500);
		ListView list = (ListView) activity.findViewById(R.id.move_music_list);
		System.out.println("path=" + ((TextView) activity.findViewById(R.id.item_path)).getText() + " count=" + list.getAdapter().getCount());
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			System.out.println(((FilePathItem) list.getAdapter().getItem(i)).mShowName);
		}
		System.out.println("cmds=" + speaker.commands);
		System.out.println("name=" + ((TextView) activity.findViewById(R.id.device_music_name)).getText());
	}
}
