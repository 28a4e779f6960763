package it.garnotix.myapplication.machine_info;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.R;

/**
 * Shows the operator's info page for the machine whose id comes in the extra "machineId".
 */
public class MachineInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_info);
        // When the extra is missing, 0 is used and is still sent as the page's tag.
        int machineId = getIntent().getIntExtra("machineId", 0);
        WebView webView = findViewById(R.id.activity_machine_info_web_view);
        // Links of the page open inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // The int id is formatted into the tag query parameter, e.g. 42 gives tag=42.
        webView.loadUrl(String.format("https://machine-info.example/v1/info?tag=%s", machineId));
    }
}
