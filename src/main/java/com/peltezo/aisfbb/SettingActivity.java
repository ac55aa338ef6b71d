/*
 * Edits five text settings and one checkbox stored in UserSettings. Each field is filled from its
 * key on open, and all are written back only when Save is pressed, which then closes the screen.
 * Leaving any other way stores nothing.
 */
package com.peltezo.aisfbb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.peltezo.aisfbb.config.Config;

/**
 * The settings form: web URL, printer IPs and the proxy; Save stores them and closes.
 */
public class SettingActivity extends Activity {
    /**
     * Parallel to keys in onCreate: FIELDS[i] is shown and saved under keys[i], so both arrays
     * must keep the same order and length.
     */
    private static final int[] FIELDS = {R.id.url, R.id.printer, R.id.thermal, R.id.host, R.id.port};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        final UserSettings settings = new UserSettings(this);
        final String[] keys = {getString(R.string.urlnameconfig), "ip-address", Config.KEY_IP_THERMAL,
                Config.KEY_HOST, Config.KEY_PORT};
        final CheckBox proxy = (CheckBox) findViewById(R.id.proxy);
        // The box is ticked only when the stored value is exactly "proxy". A key that was never
        // saved gives "" and leaves it clear.
        proxy.setChecked(settings.get(Config.KEY_PROXY).equals("proxy"));
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) findViewById(FIELDS[i])).setText(settings.get(keys[i]));
        }
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                for (int i = 0; i < FIELDS.length; i++) {
                    settings.set(keys[i], ((EditText) findViewById(FIELDS[i])).getText().toString());
                }
                settings.set(Config.KEY_PROXY, proxy.isChecked() ? "proxy" : "");
                finish();
            }
        });
    }
}
