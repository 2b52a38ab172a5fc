/*
 * Home screen that starts or stops HideService and sends the other cards to the themes and about
 * screens, sharing, an app link and a video. The curtain card first needs READ_EXTERNAL_STORAGE,
 * asked for directly or after a rationale dialog. A grant arrives in onRequestPermissionsResult,
 * which then calls toggleHideService. That method also needs the overlay permission on API 23 and
 * up, and it flips the static serviceRunning flag, which HideService clears again when its curtain
 * is closed. Starting the service also finishes this activity, so the overlay stays over the
 * screen below.
 */
package android.chathider.Activities;

import android.Manifest;
import android.app.Activity;
import android.chathider.Services.HideService;
import android.chathider.utils.AppUtils;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.chathider.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.InputStream;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Process-wide flag that toggleHideService reads to choose between start and stop, and that
     * HideService.stopCurtain resets to false. It is not saved anywhere, so a new process starts
     * with false.
     */
    public static boolean serviceRunning = false;

    /**
     * Built in onCreate with the start_foreground_service action, which HideService.onStartCommand
     * answers by posting its notification and going foreground. The same intent is used to stop
     * the service.
     */
    private Intent serviceIntent;
    private AdView adView;
    private Bitmap selectedImage;
    private Uri imageUri;

    /**
     * Only the class of the passed instance is used, as the target of the explicit intent.
     */
    private void openActivity(Activity mActivity) {
        Intent mIntent = new Intent(MainActivity.this, mActivity.getClass());
        startActivity(mIntent);
    }

    /**
     * Shown when the system says a rationale is due. Allow asks again for READ_EXTERNAL_STORAGE
     * with request code 100, and the result lands in onRequestPermissionsResult. Deny only closes
     * the dialog and leaves the service untouched.
     */
    private void showPermissionRationale(String message, int request) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(message);

        builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                builder.create().dismiss();

                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 100);

            }
        });

        builder.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                builder.create().dismiss();
            }
        });

        builder.show();
    }

    /**
     * With overlay permission, or below API 23 where none is asked, an idle service is started and
     * this activity finishes, while a running one is stopped. Example: serviceRunning is false and
     * permission is granted, so startService runs, then finish, then the flag becomes true. The
     * next call stops the service and sets it back to false.
     */
    private void toggleHideService() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!Settings.canDrawOverlays(getApplicationContext())) {
                Toast.makeText(MainActivity.this, getString(R.string.overlay_permission_text), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                // onActivityResult handles only code 200, so after granting in settings the
                // curtain card has to be tapped again.
                startActivityForResult(intent, 100);
                // Returning here skips the flip at the end, so the flag still matches the
                // untouched service.
                return;
            } else {
                if (!serviceRunning) {
                    startService(serviceIntent);
                    finish();
                } else {
                    stopService(serviceIntent);
                }

            }
        } else {
            if (!serviceRunning) {
                startService(serviceIntent);
                finish();
            } else {
                stopService(serviceIntent);
            }

        }
        serviceRunning = !serviceRunning;
    }


    public String getRealPathFromUri(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles an image-pick result with code 200 by decoding the picked content into
        // selectedImage. Open or decode failures are only printed.
        if (requestCode == 200 && resultCode == RESULT_OK){

            imageUri = data.getData();

            getRealPathFromUri(imageUri);

            try {
                InputStream imageStream = getContentResolver().openInputStream(imageUri);
                selectedImage = BitmapFactory.decodeStream(imageStream);

            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onClick(View v) {

        // Every card except the curtain card shares this listener, and they are told apart by view
        // id. Ids not listed do nothing.
        switch (v.getId()){
            case R.id.aboutUsCard:{
                openActivity(new AboutUsActivity());
            }
            break;

            case R.id.shareUsCard:{
                AppUtils.shareText(MainActivity.this, getString(R.string.app_share_text));
            }
            break;

            // Rate and Go Pro share one case and open the same app link.
            case R.id.rateUsCard:
            case R.id.goProCard:{
                AppUtils.openLink(MainActivity.this, getString(R.string.app_link));
            }
            break;

            case R.id.chooseThemeCard:{
                openActivity(new ThemesActivity());
            }
            break;


            case R.id.howItWorksCard:{
                Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v="+"Hxy8BZGQ5Jo"));
                startActivity(mIntent);
            }
            break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        MobileAds.initialize(MainActivity.this,
                "ca-app-pub-0000000000000000~0000000000");

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Create a toolbar
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar, so this order
        // matters.
        getSupportActionBar().setTitle(R.string.app_name);
        serviceIntent = new Intent(MainActivity.this, HideService.class);
        serviceIntent.setAction("start_foreground_service");

        // Init views
        CardView launchCurtainCard = findViewById(R.id.launchCurtainCard);
        CardView aboutUsCard = findViewById(R.id.aboutUsCard);
        CardView rateUsCard = findViewById(R.id.rateUsCard);
        CardView shareUsCard = findViewById(R.id.shareUsCard);
        CardView goProCard = findViewById(R.id.goProCard);
        CardView chooseThemeCard = findViewById(R.id.chooseThemeCard);
        CardView howItWorksCard = findViewById(R.id.howItWorksCard);

        launchCurtainCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // True after an earlier denial without "don't ask again", so the dialog
                    // explains before asking. Otherwise the system prompt appears at once.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                        //Show Information about why you need the permission
                        showPermissionRationale("Chat hider needs permission to load resources", 100);

                    } else {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                    }
                }else {
                    toggleHideService();
                }
            }
        });


        aboutUsCard.setOnClickListener(this);
        rateUsCard.setOnClickListener(this);
        shareUsCard.setOnClickListener(this);
        goProCard.setOnClickListener(this);
        chooseThemeCard.setOnClickListener(this);
        howItWorksCard.setOnClickListener(this);



    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which comes back when the request is interrupted, is ignored.
        // Only the first entry is checked, and that entry is READ_EXTERNAL_STORAGE in both
        // requests made here.
        if ( grantResults.length > 0){

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // toggleHideService may still send the user to overlay settings before anything
                // starts.
                toggleHideService();

            }

        }
    }
}
