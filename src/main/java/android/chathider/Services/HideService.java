/*
 * Keeps an image curtain over other apps in two overlay windows: the curtain itself and a header
 * with close, touch-through and opacity controls. onCreate picks the image from the
 * share_preferences keys written by ThemesActivity, tints the header from the image's colours,
 * builds the window params and adds both views. Dragging the curtain resizes its window, the
 * checkbox re-adds the windows so touches pass through, and the seek bar sets the image's alpha.
 * onStartCommand posts the ongoing notification and goes foreground, or handles its Close action.
 * stopCurtain tears everything down and clears MainActivity.serviceRunning.
 */
package android.chathider.Services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.chathider.Activities.MainActivity;
import android.chathider.utils.AppUtils;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.chathider.R;

public class HideService extends Service {

	/**
	 * Opened on the same share_preferences file that ThemesActivity writes.
	 */
	private SharedPreferences prefs;
	/**
	 * The chosen image, decoded once in onCreate. The header tint is taken from it.
	 */
	private Bitmap curtainBitmap;
	private WindowManager windowManager;
	/**
	 * The curtain and header views are added in onCreate and removed together in stopCurtain,
	 * onDestroy and the checkbox handler. The header is always added after the curtain.
	 */
	private View curtainView;
	private View headerView;
    private ImageView curtainImage;
    private ImageView closeButton;
    private RelativeLayout parentLayout;
    private CheckBox touchThroughCheckbox;
    private SeekBar alphaSeekBar;
    /**
     * The checkbox handler replaces curtainLayoutParams. The drag and seek bar handlers read the
     * field each time, so they always use the current object. headerLayoutParams is reused
     * unchanged whenever the views are added again.
     */
    WindowManager.LayoutParams curtainLayoutParams, toggleLayoutParams, headerLayoutParams;
    /**
     * Created on the first qualifying drag move and reused afterwards. It reads
     * curtainLayoutParams when it runs.
     */
    private Runnable heightUpdater;

    /**
     * Decodes the file at a power-of-two sample size so both sides end below 1024 px. Example:
     * 3000x2000 halves to 1500x1000 at scale 2, then to 750x500 at scale 4, so inSampleSize 4
     * gives about 750x500. Returns null when the file cannot be decoded, which onCreate answers
     * with the default theme.
     */
    public Bitmap decodeScaledBitmap(String imagePath) {

        //Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Bounds-only pass that fills outWidth and outHeight without allocating pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, o);

        //The new required width and height
        final int REQUIRED_SIZE = 1024;

        //find the correct scale value
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;

        while (true) {
            // Both sides must be under 1024, so a side of exactly 1024 still halves once. When the
            // bounds pass fails the sizes are -1, and the loop ends at once with scale 1.
            if (width_tmp < REQUIRED_SIZE && height_tmp < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            // Doubling keeps the scale a power of two, the values inSampleSize honours exactly.
            scale *= 2;
        }

        //Decode bitmap with inSampleSize set
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;

        return BitmapFactory.decodeFile(imagePath, o2);

    }

	/**
	 * The close path for the header button and the notification's Close action.
	 * stopForeground(true) also removes the notification. The flag reset lets MainActivity start
	 * the service again on its next toggle.
	 */
	public void stopCurtain(){
		
		Log.e("service", "serice stopped 2");

        stopForeground(true);
		stopSelf();
		
		MainActivity.serviceRunning = false;
		
		if (windowManager != null){
			if (curtainView != null){
				try{
				
                // One try covers both removals, so if removing the curtain throws, the header is
                // not removed here.
                windowManager.removeView(curtainView);
                windowManager.removeView(headerView);

                } catch (Exception e) {
                    AppUtils.log("remove view stop service", e.toString());
                }
			}
		}
		
	}

	// This is need for setting up a bound service. We will not be using it.
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	// Code in onCreate() wil be executed when service is started using the start service command. 
	@Override
	public void onCreate() {
		super.onCreate();

		prefs = getSharedPreferences("share_preferences", MODE_PRIVATE);

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		// Inflated with no parent because each lives in its own window, added at the end of
		// onCreate.
		curtainView = View.inflate(this, R.layout.curtain_view, null);
        headerView = View.inflate(this, R.layout.curtain_header, null);
        curtainImage = curtainView.findViewById(R.id.curtainFrame);

        // The "theme" index takes precedence over the "image" path. A -1 index, an empty or
        // unreadable path or no saved choice all fall back to teme_one.
        if (prefs.contains("theme")) {

            int themeIndex = prefs.getInt("theme", -1);

            if (themeIndex != -1) {

                // Indices 0 to 4 follow the order of ThemesActivity's pager drawables, teme_one to
                // theme_five.
                if (themeIndex == 0) {

                    curtainBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.teme_one);

                } else if (themeIndex == 1) {


                    curtainBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dont);


                } else if (themeIndex == 2) {

                    curtainBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bat_frame);

                } else if (themeIndex == 3) {

                    curtainBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.theme_four);

                } else if (themeIndex == 4) {

                    curtainBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.theme_five);

                }

            } else {

                curtainBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.teme_one);

            }

        } else {

            if (prefs.contains("image")){

                String imagePath = prefs.getString("image", "");

                if (!TextUtils.isEmpty(imagePath)){

                    // Picked gallery images are downsampled here, while built-in themes decode at
                    // full resource size.
                    curtainBitmap = decodeScaledBitmap(imagePath);

                    if (curtainBitmap == null) {
                        curtainBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.teme_one);
                    }

                }else{

                    curtainBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.teme_one);

                }

            }else{

                curtainBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.teme_one);

            }

        }

		curtainImage.setImageDrawable(new BitmapDrawable(getResources(), curtainBitmap));

        closeButton = headerView.findViewById(R.id.imageView);
        touchThroughCheckbox = headerView.findViewById(R.id.checkbox);
        alphaSeekBar = headerView.findViewById(R.id.seekBar);
        parentLayout = curtainView.findViewById(R.id.parent);

		// The header controls are tinted from the curtain image, using the dark muted swatch or,
		// if there is none, the muted swatch. With neither, the controls keep their own colours.
		// Tint lists are applied only on API 21 and up.
		Palette palette = Palette.from(curtainBitmap).generate();

        Palette.Swatch darkMutedSwatch = palette.getDarkMutedSwatch();
        Palette.Swatch mutedSwatch = palette.getMutedSwatch();

        if(darkMutedSwatch == null){

            if (mutedSwatch != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                touchThroughCheckbox.setButtonTintList(ColorStateList.valueOf(mutedSwatch.getRgb()));
                alphaSeekBar.setProgressTintList(ColorStateList.valueOf(mutedSwatch.getRgb()));
                alphaSeekBar.setThumbTintList(ColorStateList.valueOf(mutedSwatch.getRgb()));

                touchThroughCheckbox.setTextColor(mutedSwatch.getRgb());

                closeButton.setColorFilter(mutedSwatch.getRgb());

            }

        }else{

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                touchThroughCheckbox.setButtonTintList(ColorStateList.valueOf(darkMutedSwatch.getRgb()));
                alphaSeekBar.setProgressTintList(ColorStateList.valueOf(darkMutedSwatch.getRgb()));
                alphaSeekBar.setThumbTintList(ColorStateList.valueOf(darkMutedSwatch.getRgb()));

                touchThroughCheckbox.setTextColor(darkMutedSwatch.getRgb());

                closeButton.setColorFilter(darkMutedSwatch.getRgb());

            }

        }

        // Any exception from stopCurtain is swallowed.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{

                    stopCurtain();

                }catch (Exception e){}
            }
        });

		touchThroughCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    try{

                    // The window type cannot be changed in place, so both views are removed and
                    // added again with new params. The curtain keeps its current height, which is
                    // read before removal. A TYPE_SYSTEM_OVERLAY window, and on API 26 and up a
                    // FLAG_NOT_TOUCHABLE overlay, receives no touches, so taps pass through to the
                    // app below.
                    if (touchThroughCheckbox.isChecked()){
                        touchThroughCheckbox.setText("On");
                        AppUtils.showToast(getApplicationContext(), "Touch through digital curtain");

                        int height = curtainImage.getHeight();

                        try {
                            windowManager.removeView(curtainView);
                            windowManager.removeView(headerView);
                        } catch (Exception e){

                            AppUtils.log("remove view listenere", e.toString());

                        }

                        // From API 26 apps may add only TYPE_APPLICATION_OVERLAY windows, so there
                        // the type stays and the flag changes instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                            curtainLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                    PixelFormat.TRANSLUCENT);
                        }else {
                            curtainLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                    PixelFormat.TRANSLUCENT);
                        }


                        curtainLayoutParams.x = 0;
                        curtainLayoutParams.y = 0;
                        // Example: a curtain dragged to 640 px comes back at 640 instead of the
                        // 1000 px set in onCreate.
                        curtainLayoutParams.height = height;
                        curtainLayoutParams.gravity = Gravity.TOP;

                        windowManager.addView(curtainView, curtainLayoutParams);
                        // The header is added after the curtain again, which keeps it on top. It
                        // still takes touches, so the checkbox can switch back.
                        windowManager.addView(headerView, headerLayoutParams);

                    }else{
                        touchThroughCheckbox.setText("Off");
                        AppUtils.showToast(getApplicationContext(), "Touch through curtain disabled");

                        int height = curtainImage.getHeight();

                        try {
                            windowManager.removeView(curtainView);
                            windowManager.removeView(headerView);
                        } catch (Exception e){

                            AppUtils.log("remove view cehckbox off", e.toString());

                        }

                        // Back to the type from onCreate, so the curtain takes touches again and
                        // can be dragged.
                        curtainLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT);

                        curtainLayoutParams.x = 0;
                        curtainLayoutParams.y = 0;
                        curtainLayoutParams.height = height;
                        curtainLayoutParams.gravity = Gravity.TOP;
                        windowManager.addView(curtainView, curtainLayoutParams);
                        windowManager.addView(headerView, headerLayoutParams);

                    }
                }catch (Exception e) {
                }

            }
        });

        // Example: progress 7 gives alpha 0.7, and 0 makes the image fully transparent. Only the
        // ImageView fades, and the header keeps its opacity.
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                try {

                    curtainImage.setAlpha(progress / (float)10);
                    // Re-applies the current curtain params, which do not change here.
                    windowManager.updateViewLayout(curtainView, curtainLayoutParams);

                }catch (Exception e){}
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            toggleLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }else{
            toggleLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

		toggleLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		toggleLayoutParams.x = 0;
		toggleLayoutParams.y = 100;

        // TYPE_APPLICATION_OVERLAY is used from API 26, where apps may no longer add TYPE_PHONE
        // windows, and TYPE_PHONE before that. FLAG_NOT_FOCUSABLE leaves key input with the app
        // underneath while the window still takes touches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            curtainLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }else{
            curtainLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }



		curtainLayoutParams.x = 0;
		curtainLayoutParams.y = 0;
		// Starting height in pixels. From here on the drag handler changes it.
		curtainLayoutParams.height = 1000;
        curtainLayoutParams.gravity = Gravity.TOP;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            headerLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
		}else{
            headerLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

		// Same top edge as the curtain. Because the header is added second, it lies over the
		// curtain's top strip.
		headerLayoutParams.x = 0;
		headerLayoutParams.y = 0;
		headerLayoutParams.gravity = Gravity.TOP;
		
		// Dragging on the curtain image moves its bottom edge to the finger. The window is
		// anchored at the top, so its height simply becomes the raw screen Y.
		curtainImage.setOnTouchListener(new View.OnTouchListener() {

			private int initialX;
			private int initialY;
			private float touchedPointX;
			private float touchedPointY;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch(event.getAction()){

				case MotionEvent.ACTION_DOWN:

					initialX = curtainLayoutParams.x;
					initialY = curtainLayoutParams.y;
					touchedPointX = event.getRawX();
					touchedPointY = event.getRawY();


					
					// Returning true on ACTION_DOWN is what makes the view receive the following
					// MOVE and UP events.
					return true;
					
				case MotionEvent.ACTION_MOVE:

                    // Y values at or below 150 px are ignored, so dragging cannot make the curtain
                    // shorter than 152 px, the first even value above 150.
                    if (event.getRawY() > 150){

                        // Only react on every second pixel row
                        if ((int)(event.getRawY()) % 2 != 0) return true;


                        // Example: a finger at raw Y 601 is skipped above. At 602 the height
                        // becomes 602 and the window is laid out again at once.
                        curtainLayoutParams.height = (int)(event.getRawY());


                        Log.e("height", (int)(event.getRawY()) + "  -");

                        // One Runnable is reused for every move. It runs synchronously on this
                        // thread and is not posted.
                        if (heightUpdater != null){
                            heightUpdater.run();
                            return true;
                        }


                        heightUpdater = new Runnable() {
                            @Override
                            public void run() {
                                windowManager.updateViewLayout(curtainView, curtainLayoutParams);
                            }
                        };

                        heightUpdater.run();

                    }

                    return true;
					
				case MotionEvent.ACTION_UP:
											
					// UP is consumed without any action, since the height was already applied
					// during the moves.
					return true;
				}
				
				// Other actions, such as CANCEL, are not consumed.
				return false;
			}
		});

		// Adding these windows needs the overlay permission that MainActivity checks before
		// starting the service. The curtain goes first so the header is stacked above it.
		windowManager.addView(curtainView, curtainLayoutParams);
		windowManager.addView(headerView, headerLayoutParams);

	}

	// Code in this method will be executed when service is stopped using the stop service command. 
	@Override
	public void onDestroy() {
		// When the home screen stops the service, both windows are removed here. After stopCurtain
		// they are already detached, so removeView throws here and the exception is only logged.
		super.onDestroy();
		try{
            if (curtainView != null){
                windowManager.removeView(curtainView);
                windowManager.removeView(headerView);
            }
		Log.e("destroy", "In onDestroy");
		}catch(Exception e)
		{
            AppUtils.log("remove view exception", e.toString());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

        // A null intent comes from a sticky restart. The overlay is rebuilt in onCreate, and the
        // service starts itself again with the start action so the notification is posted.
        if (intent == null){
            Intent restartService = new Intent(this, HideService.class);
            restartService.setAction("start_foreground_service");
            startService(restartService);
            return START_STICKY_COMPATIBILITY;
        }

		// Actions are matched by string. "start_foreground_service" comes from MainActivity and
		// from the restart above, and "stop_service" comes from the notification's Close action.
		if (intent.getAction().equals("start_foreground_service")) {

		    // Launch a notification bar

            Intent openApp = new Intent(this, MainActivity.class);
            openApp.setAction("main_activity");
            // NEW_TASK is required to start an activity from a service context. CLEAR_TASK makes
            // MainActivity the only activity in its task.
            openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Request codes 10 and 11 keep the two PendingIntents distinct. FLAG_UPDATE_CURRENT
            // updates an existing one instead of making a second.
            PendingIntent openAppIntent = PendingIntent.getActivity(this, 10, openApp, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent stopHide = new Intent(this, HideService.class);
            stopHide.setAction("stop_service");

            PendingIntent stopHideIntent = PendingIntent.getService(this, 11, stopHide, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Notification");
            notificationBuilder.setContentIntent(openAppIntent);
            notificationBuilder.setSmallIcon(R.drawable.hc_grayscale);

            // Up to API 23 the actions are added by icon resource. Newer levels wrap them in
            // Action objects with launcher icons.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
                notificationBuilder.addAction(R.drawable.reject_icon, "Close", stopHideIntent);
                notificationBuilder.addAction(R.drawable.hc_grayscale, "Open App", openAppIntent);
            }else {

                NotificationCompat.Action stopHideAction = new NotificationCompat.Action(R.mipmap.ic_launcher, "Close", stopHideIntent);
                NotificationCompat.Action openAppAction = new NotificationCompat.Action(R.mipmap.ic_launcher_round, "Open App", openAppIntent);

                notificationBuilder.addAction(stopHideAction);
                notificationBuilder.addAction(openAppAction);

            }

            notificationBuilder.setContentTitle("Chat Hider");
            notificationBuilder.setContentText("Have a good day");
            // An ongoing notification cannot be swiped away by the user, so it leaves only through
            // Close or stopForeground.
            notificationBuilder.setOngoing(true);



            Notification notification = notificationBuilder.build();

            // Id 1 is the same id cancelled in the stop branch. Running in the foreground keeps
            // the service, and with it the curtain, from being killed as readily as a background
            // service.
            startForeground(1, notification);


		} else if (intent.getAction().equals(
				"stop_service")) {

            // Handles the notification's Close action. It removes the windows and stops the
            // service, then cancels notification 1.
            stopCurtain();

            AppUtils.cancelNotification(HideService.this, 1);

		}
		// Asks the system to recreate the service after it is killed. If onStartCommand then runs,
		// its intent is null, which is handled above.
		return START_STICKY_COMPATIBILITY;
	}

}
