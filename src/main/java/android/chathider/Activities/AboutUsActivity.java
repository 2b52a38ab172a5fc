/*
 * Screen that only inflates the about_us_activity layout; it keeps no state and handles no input.
 */
package android.chathider.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.chathider.R;

/**
 * Shows a short text about the app.
 */
public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us_activity);
    }
}
