/*
 * Robolectric tests of the theme picker: a ViewPager of six pages and an apply button that writes
 * the choice to the share_preferences file. Applying a bundled page is expected to store its index
 * under theme and drop image. Applying the gallery page after an image has been picked stores the
 * image path and drops theme. JUnit makes a new instance per test, so every field, the activity
 * included, is fresh for each test.
 */
package android.chathider.Activities;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;

import com.chathider.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ThemesActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("share_preferences", MODE_PRIVATE);
    private final ThemesActivity activity = Robolectric.buildActivity(ThemesActivity.class).setup().get();
    private final ViewPager pager = activity.findViewById(R.id.pager);

    /** Swipes page by page up to the given page, as a person would. */
    private void pageTo(int page) {
        // Stepping one page at a time, with an idle after each step, lets ViewPager create the
        // pages next to the current one, since it keeps only those attached.
        for (int i = pager.getCurrentItem() + 1; i <= page; i++) {
            pager.setCurrentItem(i);
            ShadowLooper.idleMainLooper();
        }
    }

    private View galleryPage() {
        // Searches only the pages ViewPager holds right now. It finds the gallery page only after
        // paging close to it and returns null otherwise.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.findViewById(R.id.galleryTV).getVisibility() == View.VISIBLE) return page;
        }
        return null;
    }

    private void apply() {
        activity.findViewById(R.id.applyButton).performClick();
    }

    @Test
    public void applyOnBundledThemeSavesItsIndex() {
        prefs.edit().putString("image", "/sdcard/old.png").commit();
        // Six pages means indices 0 to 5; index 5 is the gallery page used in the next test.
        assertEquals(6, pager.getAdapter().getCount());
        pageTo(3);
        apply();
        assertEquals(3, prefs.getInt("theme", -1));
        assertFalse(prefs.contains("image"));
        assertEquals("Theme Applied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryPagePicksPreviewsAndSavesImagePath() throws Exception {
        // A theme is saved first so the final check can show that storing an image removes it.
        prefs.edit().putInt("theme", 1).commit();
        pageTo(5);
        apply();
        assertEquals("Please select an image first", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("image"));

        ImageView preview = galleryPage().findViewById(R.id.imageView);
        preview.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(200, pick.requestCode);

        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The inserted row's DATA column supplies a file path. A real 40x30 PNG is written there
        // so the activity can turn the picked URI into a file it can decode.
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        Cursor cursor = app.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        cursor.moveToFirst();
        File image = new File(cursor.getString(0));
        cursor.close();
        image.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
        // Delivers the result for request 200 as if the gallery had returned the inserted row's
        // URI.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(40, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

        apply();
        assertEquals(image.getPath(), prefs.getString("image", null));
        assertFalse(prefs.contains("theme"));
    }

    @Test
    public void upButtonGoesBack() {
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals("Themes", actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
