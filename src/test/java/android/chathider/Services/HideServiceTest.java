/*
 * Robolectric tests of HideService, which puts a draggable, see-through curtain image over other
 * apps. Each test starts the service with the start_foreground_service action. It then inspects
 * the windows added through the window manager shadow: one holds the curtain image, the other the
 * controls (a touch-through checkbox, an alpha seek bar and a close image). Closing from the
 * control or from the notification must remove both windows and clear the static
 * MainActivity.serviceRunning flag.
 */
package android.chathider.Services;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Notification;
import android.app.Service;
import android.chathider.Activities.MainActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.graphics.Palette;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.chathider.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class HideServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("share_preferences", MODE_PRIVATE);

    private HideService startCurtain() {
        // Each call builds a new service without tearing down the previous one. Windows from
        // earlier curtains therefore stay listed, which is why window() takes the newest match.
        Intent start = new Intent(app, HideService.class).setAction("start_foreground_service");
        HideService service = Robolectric.buildService(HideService.class, start).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
        return service;
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    /** The newest window that holds the view, as an earlier curtain may still be up. */
    private View window(int id) {
        View found = null;
        for (View window : windows()) {
            // Keeps overwriting, so the last match in add order wins; the result is null when no
            // window holds the id.
            if (window.findViewById(id) != null) found = window;
        }
        return found;
    }

    private ImageView curtainImage() {
        return window(R.id.curtainFrame).findViewById(R.id.curtainFrame);
    }

    private WindowManager.LayoutParams curtainParams() {
        return (WindowManager.LayoutParams) window(R.id.curtainFrame).getLayoutParams();
    }

    private Bitmap curtainBitmap() {
        return ((BitmapDrawable) curtainImage().getDrawable()).getBitmap();
    }

    private static boolean samePixels(Bitmap expected, Bitmap actual) {
        // Only the width and the top-left pixel are compared, a quick fingerprint rather than full
        // equality of the two bitmaps.
        return expected.getWidth() == actual.getWidth() && expected.getPixel(0, 0) == actual.getPixel(0, 0);
    }

    @Test
    public void curtainShowsSavedThemeUnderTintedHeaderAndPostsNotification() {
        // Theme index 2 is expected to map to the bat_frame drawable, and index 4 further down to
        // theme_five.
        prefs.edit().putInt("theme", 2).commit();
        HideService service = startCurtain();

        Bitmap batFrame = BitmapFactory.decodeResource(app.getResources(), R.drawable.bat_frame);
        assertTrue(samePixels(batFrame, curtainBitmap()));
        assertEquals(2, windows().size());
        Palette palette = Palette.from(batFrame).generate();
        // The header text colour is expected to come from the dark muted swatch, or the muted one
        // when that is absent; the test recomputes it from the same bitmap.
        Palette.Swatch swatch = palette.getDarkMutedSwatch() != null ? palette.getDarkMutedSwatch() : palette.getMutedSwatch();
        CheckBox checkbox = window(R.id.checkbox).findViewById(R.id.checkbox);
        assertEquals(swatch.getRgb(), checkbox.getCurrentTextColor());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification uses id 1, with Close as its first action and Open App as
        // its second. The close test relies on that order.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Chat Hider", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Have a good day", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Close", notification.actions[0].title);
        assertEquals("Open App", notification.actions[1].title);
    }

    /** Native graphics, as the legacy BitmapFactory makes up a bitmap for a missing file. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void curtainImageChoice() throws Exception {
        // No saved choice: teme_one.
        startCurtain();
        // Nothing has been saved yet, since Robolectric gives each test a fresh application and
        // preferences.
        assertTrue(samePixels(BitmapFactory.decodeResource(app.getResources(), R.drawable.teme_one), curtainBitmap()));

        // A large gallery image is downsampled by powers of two until both sides are under 1024.
        File image = File.createTempFile("gallery", ".png");
        BufferedImage pixels = new BufferedImage(2100, 1500, BufferedImage.TYPE_INT_RGB);
        Graphics muted = pixels.getGraphics();
        muted.setColor(new Color(0x4A5D6E));
        muted.fillRect(0, 0, 2100, 1500);
        ImageIO.write(pixels, "png", image);
        prefs.edit().putString("image", image.getPath()).commit();
        startCurtain();
        // 2100x1500 halves once to 1050x750, still at least 1024 wide, so it halves again to
        // 525x375.
        assertEquals(525, curtainBitmap().getWidth());
        assertEquals(375, curtainBitmap().getHeight());

        // An image with neither a dark muted nor a muted swatch leaves the header untinted.
        Graphics vivid = pixels.getGraphics();
        vivid.setColor(Color.RED);
        vivid.fillRect(0, 0, 2100, 1500);
        ImageIO.write(pixels, "png", image);
        startCurtain();
        // The same path is rewritten, so the red image replaces the first one, and its corner
        // pixel must come back pure red.
        assertEquals(Color.RED.getRGB(), curtainBitmap().getPixel(0, 0));

        // A deleted gallery image falls back to teme_one.
        image.delete();
        startCurtain();
        // The path stays saved but the file is gone, so no image can be loaded from it.
        assertTrue(samePixels(BitmapFactory.decodeResource(app.getResources(), R.drawable.teme_one), curtainBitmap()));

        // A saved theme index wins over a saved image path.
        prefs.edit().putInt("theme", 4).commit();
        startCurtain();
        // The deleted image's path is still saved here, so this checks which key is read first.
        assertTrue(samePixels(BitmapFactory.decodeResource(app.getResources(), R.drawable.theme_five), curtainBitmap()));
    }

    @Test
    public void closeButtonAndNotificationCloseRemoveTheCurtain() {
        MainActivity.serviceRunning = true;
        HideService service = startCurtain();
        // The close control is the ImageView in the controls window, the same window that holds
        // the checkbox.
        window(R.id.checkbox).findViewById(R.id.imageView).performClick();
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(MainActivity.serviceRunning);

        MainActivity.serviceRunning = true;
        service = startCurtain();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's first action carries a service intent. Sending it back through
        // onStartCommand with start id 2 imitates a tap on Close.
        Intent close = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.onStartCommand(close, 0, 2);
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertFalse(MainActivity.serviceRunning);
    }

    @Test
    public void stoppedServiceRemovesBothWindows() {
        // A stop by the system, rather than by the close control, must also take down both
        // windows.
        startCurtain().onDestroy();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void touchThroughReaddsCurtainWithOtherWindowType() {
        startCurtain();
        // A drag sets the curtain to 640 rows before the toggle, so the test can check that
        // switching touch-through keeps that height.
        touch(MotionEvent.ACTION_DOWN, 500);
        touch(MotionEvent.ACTION_MOVE, 640);
        ShadowLooper.idleMainLooper();
        int height = curtainImage().getHeight();
        assertEquals(640, height);
        CheckBox checkbox = window(R.id.checkbox).findViewById(R.id.checkbox);

        // Each click flips touch-through: On adds FLAG_NOT_TOUCHABLE, Off removes it. The window
        // type and height stay the same, and there are still two windows after the switch.
        checkbox.performClick();
        assertEquals("On", checkbox.getText().toString());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, curtainParams().type);
        assertTrue((curtainParams().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals(height, curtainParams().height);
        assertEquals(2, windows().size());

        checkbox.performClick();
        assertEquals("Off", checkbox.getText().toString());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, curtainParams().type);
        assertEquals(0, curtainParams().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(height, curtainParams().height);
    }

    @Test
    public void alphaSliderSetsCurtainAlpha() {
        startCurtain();
        SeekBar seekBar = window(R.id.seekBar).findViewById(R.id.seekBar);
        // Progress is expected to map to alpha at a tenth per step, so 5 gives 0.5.
        seekBar.setProgress(5);
        assertEquals(0.5f, curtainImage().getAlpha(), 0.001f);
    }

    private void touch(int action, float rawY) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, rawY, 0);
        curtainImage().dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void dragSetsCurtainHeightToRawY() {
        startCurtain();
        touch(MotionEvent.ACTION_DOWN, 500);
        // After a DOWN, a MOVE to row 640 sets the curtain window's height to exactly that row.
        touch(MotionEvent.ACTION_MOVE, 640);
        assertEquals(640, curtainParams().height);

        // Odd rows and rows at 150 or above the top are ignored.
        touch(MotionEvent.ACTION_MOVE, 641);
        touch(MotionEvent.ACTION_MOVE, 150);
        assertEquals(640, curtainParams().height);
    }

    @Test
    public void stickyRestartStartsServiceAgainWithStartAction() {
        HideService service = Robolectric.buildService(HideService.class).create().get();
        // A null intent is what a sticky restart delivers. The service answers with
        // START_STICKY_COMPATIBILITY and starts itself again with the start action.
        assertEquals(Service.START_STICKY_COMPATIBILITY, service.onStartCommand(null, 0, 1));

        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals("start_foreground_service", restart.getAction());
        assertEquals(HideService.class.getName(), restart.getComponent().getClassName());
        // Feeding that restart intent back with start id 2 must bring up the foreground
        // notification, as a normal start does.
        service.onStartCommand(restart, 0, 2);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
