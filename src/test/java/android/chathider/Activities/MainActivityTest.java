/*
 * Robolectric tests of the home screen. Each test builds a fresh MainActivity from the manifest's
 * launcher intent, clicks one card and checks what follows: an intent, a service start or stop, a
 * dialog, a toast or a permission request. The static MainActivity.serviceRunning flag is shared
 * with HideService and outlives an activity, so it is reset before every test and read back to see
 * whether the curtain counts as running. Storage and overlay permissions are set through
 * Robolectric shadows before the click.
 */
package android.chathider.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.chathider.Services.HideService;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chathider.R;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void curtainIsOff() {
        // Static state survives from one test to the next in the same JVM. If a test left it true,
        // the curtain card would stop the service instead of starting it.
        MainActivity.serviceRunning = false;
    }

    private MainActivity launch() {
        // Resolving the launcher intent and checking its class also proves that the manifest marks
        // MainActivity as the launcher activity for the package.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.chathider");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs the lifecycle through resume and makes the window visible, so the cards are
        // laid out and clickable.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private MainActivity click(int cardId) {
        // Each click starts from a new activity, so one test can click several cards without
        // earlier intents left in the queue.
        MainActivity activity = launch();
        activity.findViewById(cardId).performClick();
        return activity;
    }

    private Intent opened(int cardId) {
        // Activities started by the click are queued on the activity's shadow; this takes the
        // first one, or null if none was started.
        return shadowOf(click(cardId)).getNextStartedActivity();
    }

    @Test
    public void launcherOpensHomeScreenWithCardsAndBanner() {
        MainActivity activity = launch();
        assertEquals("Chat Hider", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        int[] cards = {R.id.launchCurtainCard, R.id.aboutUsCard, R.id.rateUsCard, R.id.shareUsCard,
                R.id.goProCard, R.id.chooseThemeCard, R.id.howItWorksCard};
        for (int card : cards) {
            assertTrue(activity.findViewById(card) instanceof CardView);
        }
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void curtainCardStartsHideServiceAndFinishes() {
        shadowOf(app).grantPermissions(STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = click(R.id.launchCurtainCard);

        // Services are started through the application, so the started service is read from the
        // app's shadow rather than the activity's.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HideService.class.getName(), started.getComponent().getClassName());
        assertEquals("start_foreground_service", started.getAction());
        assertTrue(activity.isFinishing());
        assertTrue(MainActivity.serviceRunning);
    }

    @Test
    public void curtainCardStopsRunningService() {
        shadowOf(app).grantPermissions(STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        // With the flag already true, the same card acts as a stop switch and the activity stays
        // open.
        MainActivity.serviceRunning = true;
        MainActivity activity = click(R.id.launchCurtainCard);

        assertEquals(HideService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(MainActivity.serviceRunning);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void storagePermissionIsAskedAndItsAnswerDecides() {
        ShadowSettings.setCanDrawOverlays(true);
        // Storage is not granted here, so the click must ask for it with request code 100 instead
        // of starting the service.
        MainActivity activity = click(R.id.launchCurtainCard);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(STORAGE, request.requestedPermissions[0]);

        // A denial and an empty result array, which is what a cancelled request delivers, must
        // both start nothing; only a granted first entry starts the curtain.
        activity.onRequestPermissionsResult(100, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());
        activity.onRequestPermissionsResult(100, new String[]{STORAGE}, new int[0]);
        assertNull(shadowOf(app).getNextStartedService());

        activity.onRequestPermissionsResult(100, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("start_foreground_service", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void storageRationaleDialogAllowAsksAgain() {
        // When a rationale should be shown, the activity first opens a dialog that explains why
        // and asks for nothing until the dialog is answered.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        MainActivity activity = click(R.id.launchCurtainCard);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Chat hider needs permission to load resources",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog passes button clicks to the listener through a posted message, so the main
        // looper must run before the permission request appears.
        ShadowLooper.idleMainLooper();
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void missingOverlayPermissionOpensItsSettingsPage() {
        shadowOf(app).grantPermissions(STORAGE);
        // Storage is granted but drawing over other apps is not. This should produce a toast and
        // send the user to the overlay settings page for this package.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = click(R.id.launchCurtainCard);

        assertEquals(app.getString(R.string.overlay_permission_text), ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.chathider", settings.getDataString());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(MainActivity.serviceRunning);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aboutUsCardOpensAboutUs() {
        Intent about = opened(R.id.aboutUsCard);
        assertEquals(AboutUsActivity.class.getName(), about.getComponent().getClassName());
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();
        // The root of the about layout is expected to be a single TextView, the first child of the
        // content frame.
        TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.about_us_text), text.getText().toString());
    }

    @Test
    public void shareCardSharesAppText() {
        Intent chooser = opened(R.id.shareUsCard);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT, the shape that
        // AppUtils.shareText builds.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(app.getString(R.string.app_share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateUsAndGoProCardsOpenAppLink() {
        // Both cards are checked against the same app_link string, and each pass launches a new
        // activity through opened().
        for (int card : new int[]{R.id.rateUsCard, R.id.goProCard}) {
            Intent view = opened(card);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(app.getString(R.string.app_link), view.getDataString());
        }
    }

    @Test
    public void howItWorksCardOpensVideo() {
        // This card opens a fixed video address with ACTION_VIEW rather than a string resource.
        Intent view = opened(R.id.howItWorksCard);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.youtube.com/watch?v=Hxy8BZGQ5Jo", view.getDataString());
    }
}
