package com.cydedex.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.support.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** A switch of the device settings page (the microphone, that mutes the camera) reaches the cloud. */
@RunWith(RobolectricTestRunner.class)
public class SwitchesTest {
    @Test
    public void microphoneSwitchMutesTheCamera() throws Exception {
        Activity settings = DevSetSteps.openSettings();
        View row = DevSetSteps.rowWithText(settings.getWindow().getDecorView(),
                settings.getString(R.string.txt_setting_item_microphone), R.id.toggle_btn);
        assertNotNull("no microphone switch on " + AppHost.visibleTexts(settings), row);
        assertEquals(0, DevSetSteps.cloudCamera().optInt("mute", 0));

        AccountSteps.tap(row.findViewById(R.id.toggle_btn));
        AppHost.run(3000);

        assertEquals(1, DevSetSteps.cloudCamera().optInt("mute", 0));
    }

    /** A switch's cancel flips it, and the knob slides to the end of the state it flips to. */
    @Test
    public void cancelledSwitchShowsTheStateItFlipsTo() {
        ToggleButton toggle = new ToggleButton(Robolectric.buildActivity(Activity.class).setup().get());
        toggle.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ToggleButton.TOGGLE_STATE_ON, toggle.getState());
        assertEquals(ToggleButton.TOGGLE_STATE_ON, toggle.getCurrentState());
        toggle.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ToggleButton.TOGGLE_STATE_OFF, toggle.getState());
        assertEquals(ToggleButton.TOGGLE_STATE_OFF, toggle.getCurrentState());
    }

    /** A switch that is on shows its knob at the on end when its view state is restored. */
    @Test
    public void restoredSwitchShowsItsState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ToggleButton toggle = new ToggleButton(activity), restored = new ToggleButton(activity);
        toggle.setId(R.id.toggle_btn);
        restored.setId(R.id.toggle_btn);
        toggle.turnOnWithoutCallback();
        SparseArray<Parcelable> saved = new SparseArray<>();
        toggle.saveHierarchyState(saved);
        restored.restoreHierarchyState(saved);
        assertEquals(ToggleButton.TOGGLE_STATE_ON, restored.getCurrentState());
    }
}
