/*
 * Shows a rate prompt with no layout of its own. "Rate Now" passes the app link to
 * AppUtils.openLink before finishing, while "Later" finishes without opening anything.
 */
package android.chathider.Activities;

import android.chathider.utils.AppUtils;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.chathider.R;

/**
 * This activity only hosts the rate dialog. Both buttons and cancelling the dialog finish it, so
 * no blank activity stays on the back stack.
 */
public class RateUsDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Rate Us");
        builder.setMessage(R.string.rate_us_msg);

        builder.setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                AppUtils.openLink(RateUsDialogActivity.this, getString(R.string.app_link));
                finish();

            }
        });

        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                finish();

            }
        });

        // Cancel comes from the back key or a tap outside the dialog. Neither runs a button
        // listener, so cancel needs its own finish.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                finish();

            }
        });

        builder.create().show();
    }
}
