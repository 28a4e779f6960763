/*
 * Sets the disclaimer layout and fills its version line from the app name, the version name and
 * the release date taken from the build configuration.
 */
package it.garnotix.myapplication.info;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import it.garnotix.myapplication.BuildConfig;
import it.garnotix.myapplication.R;

/**
 * Shows the app's version and release date above the disclaimer text.
 */
public class DisclaimerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
        AppCompatTextView versionTextView = findViewById(R.id.activity_disclaimer_version);
        // The three values fill the placeholders of the disclaimer_version format string in this
        // order.
        versionTextView.setText(getString(R.string.disclaimer_version, getString(R.string.app_name),
                BuildConfig.VERSION_NAME, BuildConfig.RELEASE_DATE));
    }
}
