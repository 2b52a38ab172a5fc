/*
 * Robolectric test of the rate-us activity, which shows an AlertDialog as soon as it is set up.
 * The positive button opens the app link and closes the activity; the negative one only closes it.
 */
package android.chathider.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.chathider.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RateUsDialogActivityTest {

    private AlertDialog clickButton(RateUsDialogActivity activity, int button) {
        // Takes the newest dialog, so once a second activity is built it gets that activity's
        // dialog, not the first one's.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Button clicks reach their listener through a posted message, so the main looper is idled
        // before the caller checks the result.
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void rateNowOpensAppLinkAndLaterFinishes() {
        RateUsDialogActivity activity = Robolectric.buildActivity(RateUsDialogActivity.class).setup().get();
        AlertDialog dialog = clickButton(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.rate_us_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Rate Now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(activity.getString(R.string.app_link), view.getDataString());
        assertTrue(activity.isFinishing());

        // A second activity is needed because the first is already finishing; the new activity's
        // shadow starts with no queued intents.
        activity = Robolectric.buildActivity(RateUsDialogActivity.class).setup().get();
        clickButton(activity, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
