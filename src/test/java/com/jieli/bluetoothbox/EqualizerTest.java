/*
 * Tests both equaliser screens against the speaker's state. The first opens the settings fragment
 * from the grid, moves a band, steps presets and turns the EQ off, then returns to the grid and
 * checks that the timer count is unchanged. The second builds EqualizerActivity directly, picks a
 * preset, toggles the EQ, resets and backs out.
 */
package com.jieli.bluetoothbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.fragments.EqualizerSettingsFragment;
import com.jieli.bluetoothbox.fragments.MainFragment;
import com.jieli.bluetoothbox.fragments.TabTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.Speaker;

/** Job 6: the two equaliser screens read the speaker's presets and change them. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

    private Speaker speaker;

    @Before
    public void setUp() {
        speaker = Speaker.attach();
    }

    private static void release(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Speaker.settle(600);
    }

    @Test
    public void settingsScreenFromTheGridSwitchesPresetsAndSetsBands() {
        // speaker.eq holds one bit per preset, so 1 << 5 is 32, preset 5, which the screen shows
        // as the customize string.
        speaker.eq = 1 << 5;
        MainActivity main = Door1.open();
        // The count is taken before the screen opens and compared after leaving it.
        long timers = TabTest.timers();
        Door1.tap(main, "eq_setting");
        Speaker.settle(600);
        assertTrue(Door1.screen(main) instanceof EqualizerSettingsFragment);
        TextView style = (TextView) main.findViewById(R.id.current_style);
        assertEquals(main.getString(R.string.eq_customize), style.getText().toString());
        assertEquals(6, ((android.support.v7.widget.RecyclerView) main.findViewById(R.id.equalizer_grid))
                .getAdapter().getItemCount());

        // The first band's SeekBar has id 0.
        SeekBar band = (SeekBar) main.findViewById(0);
        // Progress 12 is band value 0, so 17 must store 5 in the first byte of preset 5.
        release(band, 12 + 5);
        assertEquals(5, speaker.eqPresets.get(5)[0]);

        Door1.click(main, R.id.right);
        Speaker.settle(600);
        // Stepping right from preset 5 wraps to preset 0, rock, so eq becomes 1 << 0 = 1.
        assertEquals(1, speaker.eq);
        assertEquals(main.getString(R.string.eq_rock), style.getText().toString());

        ((ToggleButton) main.findViewById(R.id.toggle_button)).performClick();
        Speaker.settle(600);
        assertEquals(0, speaker.eq);

        // Back on the grid, neither screen's polling timer is left running.
        Door1.click(main, R.id.head_left_icon);
        Speaker.settle(600);
        assertTrue(Door1.screen(main) instanceof MainFragment);
        assertEquals(timers, TabTest.timers());
    }

    @Test
    public void equalizerActivityPicksResetsAndSavesOnBack() {
        Door1.open();
        // EqualizerActivity gets only the mode extra, 3, with its class set on the app's package.
        Intent fromRadio = new Intent().putExtra("mode", 3);
        EqualizerActivity eq = Robolectric.buildActivity(EqualizerActivity.class,
                fromRadio.setClassName("com.jieli.bluetooth.nuoyada", EqualizerActivity.class.getName())).setup().get();
        Speaker.settle(800);
        GridView grid = (GridView) eq.findViewById(R.id.gridView1);
        // Cell 0 is rock, matching bit 0.
        assertEquals(eq.getString(R.string.eq_rock), ((TextView) grid.getChildAt(0).findViewById(R.id.eq_item_title)).getText());

        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Speaker.settle(600);
        // Cell 2 sets preset 2, so eq is 1 << 2 = 4.
        assertEquals(1 << 2, speaker.eq);

        // the EQ is on: one tap turns it off, a second turns it on with the chosen preset
        ToggleButton eqSwitch = (ToggleButton) eq.findViewById(R.id.equalizer_switch);
        eqSwitch.performClick();
        Speaker.settle(600);
        assertEquals(0, speaker.eq);
        eqSwitch.performClick();
        Speaker.settle(600);
        assertEquals(1 << 2, speaker.eq);

        // The list is cleared so the check for 0x88 sees only commands sent by the reset and the
        // back press.
        speaker.commands.clear();
        Door1.click(eq, R.id.head_right_textview);
        // The reset zeroes all ten bytes of preset 2.
        assertTrue(Arrays.equals(new byte[10], speaker.eqPresets.get(2)));
        eq.onBackPressed();
        Speaker.settle(600);
        assertTrue(speaker.commands.contains(0x88));
        assertTrue(eq.isFinishing());
    }
}
