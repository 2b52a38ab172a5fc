/*
 * Lets the user pick a curtain theme in a swipeable pager and saves the choice for HideService.
 * Pages 0 to 4 show built-in images. The last page shows a gallery placeholder that opens an image
 * picker, and the picked image is decoded and previewed on that page. The apply button writes
 * either the page index under "theme" or the picked file path under "image", and removes the other
 * key. HideService reads these keys only in its onCreate, so the choice takes effect the next time
 * the service is created.
 */
package android.chathider.Activities;

import android.chathider.utils.AppUtils;
import android.chathider.utils.ViewPagerTransformer;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.chathider.R;

import java.io.InputStream;

public class ThemesActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private SharedPreferences prefs;
    /**
     * Set by onActivityResult. applyTheme treats a null imageUri or selectedImage as no image
     * picked.
     */
    private Bitmap selectedImage;
    private Uri imageUri;
    /**
     * The gallery page's ImageView, assigned by the adapter when that page is built. A picked
     * bitmap is drawn into it.
     */
    private ImageView previewImage;
    private String imagePath;

    private void setupViews() {
        // Create a toolbar
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Themes");


        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new ThemePagerAdapter(ThemesActivity.this));
        viewPager.setPageTransformer(true, new ViewPagerTransformer());

        // HideService opens the same file name, so both use the same keys.
        prefs = getSharedPreferences("share_preferences", MODE_PRIVATE);

    }

    private void applyTheme() {

        // Index 5 is the gallery page, the last of the adapter's six entries. Example: on page 3,
        // "image" is removed and theme=3 is stored, which HideService maps to theme_four.
        if (viewPager.getCurrentItem() == 5){

            if (imageUri == null || selectedImage == null){

                AppUtils.showToast(getApplicationContext(), "Please select an image first");

            }else{

                // commit writes synchronously, so the choice is stored before the toast appears.
                // Removing "theme" matters because HideService checks it before "image".
                prefs.edit().putString("image", imagePath).commit();

                if (prefs.contains("theme")){
                    prefs.edit().remove("theme").commit();
                }

                AppUtils.showToast(getApplicationContext(), "Theme Applied");

            }

        }else{

            if (prefs.contains("image")){

                prefs.edit().remove("image").commit();

            }

            prefs.edit().putInt("theme", viewPager.getCurrentItem()).commit();

            AppUtils.showToast(getApplicationContext(), "Theme Applied");

        }

    }

    /**
     * The result comes back to onActivityResult with request code 200.
     */
    private void pickImage() {

        Intent allowImagePicker = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(allowImagePicker, 200);

    }

    /**
     * Takes the MediaStore DATA column of the first row as the file path. HideService later
     * decodes the picture from this path, not from the content URI.
     */
    public String getRealPathFromUri(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 200 && resultCode == RESULT_OK){

            imageUri = data.getData();

            // The path is kept for applyTheme to save, while the URI is decoded right away for the
            // preview.
            imagePath = getRealPathFromUri(imageUri);

            try {

                InputStream imageStream = getContentResolver().openInputStream(imageUri);
                selectedImage = BitmapFactory.decodeStream(imageStream);
                imageStream.close();

                // A null bitmap means the data could not be decoded, so the preview keeps its old
                // picture.
                if (selectedImage!=null){

                    previewImage.setImageBitmap(selectedImage);

                }

            }catch (Exception e){
                // As with undecodable data, applyTheme then refuses to save the new path.
                selectedImage = null;
                AppUtils.showToast(getApplicationContext(), "Something went wrong");
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_activity);

        setupViews();

        Button changeTheme = findViewById(R.id.applyButton);
        changeTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                applyTheme();

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar up arrow, enabled in setupViews, acts like the back key.
        if (id == android.R.id.home){
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one page per drawable. Indices 0 to 4 must stay in the order HideService decodes
     * them, and the last entry is the gallery page.
     */
    public class ThemePagerAdapter extends PagerAdapter {

        private Context context;
        private int[] themeDrawables = new int[]{R.drawable.teme_one, R.drawable.dont, R.drawable.bat_frame, R.drawable.theme_four,
                R.drawable.theme_five, R.drawable.gallery};


        public ThemePagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return themeDrawables.length;
        }

        /**
         * instantiateItem returns the page view itself as its key, so an identity check is enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            View root = LayoutInflater.from(context).inflate(R.layout.tutorial_layout, container, false);

            // The previewImage field is set only for the gallery page, so a picked image always
            // shows there and not on an off-screen neighbour.
            ImageView previewImage = root.findViewById(R.id.imageView);
            TextView galleryTextView = root.findViewById(R.id.galleryTV);

            // On the gallery page this shows a placeholder until an image is picked.
            previewImage.setImageResource(themeDrawables[position]);

            container.addView(root);

            // Example: with six drawables, position 5 is the gallery page. It is filled by
            // cropping, while theme pages are stretched to the view.
            if (position == themeDrawables.length - 1){

                galleryTextView.setVisibility(View.VISIBLE);
                previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ThemesActivity.this.previewImage = previewImage;

            }else{

                galleryTextView.setVisibility(View.GONE);
                previewImage.setScaleType(ImageView.ScaleType.FIT_XY);

            }

            // position is final, so each page's listener keeps its own index, and only the gallery
            // page reacts.
            previewImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (position == themeDrawables.length - 1){

                        pickImage();

                    }

                }
            });

            return root;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key object is the page view that instantiateItem returned.
            container.removeView((View) object);
        }

    }

}
