/*
 * Walks the user through two instruction screens for switching the device's location mode to high
 * accuracy, then opens the system location settings. mScreen selects which screen updateUI draws:
 * 1 for the first, any other value for the second. The one button handler moves on from the first
 * screen; on the second it closes this activity and launches the settings screen.
 */
package com.lanlara.b2c.Capture.CaptureActivity.location;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlara.b2c.R;

public class LocationSettingsHelpActivity extends FragmentActivity {

    private int mScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_settings_help);

        mScreen = 1;

        updateUI();
    }

    private void updateUI() {

        // The views are looked up again on every call, so the layout must contain all three ids.
        TextView textView = (TextView)findViewById(R.id.help_text_view);
        Button button = (Button)findViewById(R.id.help_button);
        ImageView image = (ImageView)findViewById(R.id.help_image_view);

        if (mScreen == 1) {
            textView.setText("On the location settings screen, touch Mode");
            button.setText("Next");
            image.setImageResource(R.drawable.location_settings_help_1);
        }
        else {
            textView.setText("Select High accuracy to use GPS");
            button.setText("Open location settings");
            image.setImageResource(R.drawable.location_settings_help_2);
        }
    }

    public void onNextButtonPressed(View view) {

        // Pressing the button on the first screen only moves to the second; any later press goes
        // to settings.
        if (mScreen == 1) {
            mScreen++;
            updateUI();
        }
        else
        {
            // Because this activity finishes first, it is off the back stack, so leaving settings
            // returns to the screen below it rather than to this help.
            this.finish();

            Intent in = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(in);
        }
    }
}
