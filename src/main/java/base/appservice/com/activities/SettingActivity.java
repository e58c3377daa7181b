/*
 * Settings screen whose switch mirrors and edits the static OpenVPNService.autoConnect flag,
 * saving each change under Constant.AUTO_CONNECT, and which opens the auto-connect guide screen.
 */
package base.appservice.com.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import base.appservice.com.R;
import base.appservice.com.utils.CalculateEdgeToEdge;
import base.appservice.com.utils.Constant;
import base.appservice.com.utils.PrefUtils;

import de.blinkt.openvpn.core.OpenVPNService;

public class SettingActivity extends AppCompatActivity {

    private ImageView imgBack;

    private SwitchCompat switchAuthConnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        CalculateEdgeToEdge.calculateInsets(this, R.id.settings_main_linear);
        initViews();
        // The switch is set before its listener is attached, so restoring the current state does
        // not fire the listener and rewrite the preference.
        switchAuthConnect.setChecked(OpenVPNService.autoConnect);
        listeners();
    }

    private void listeners() {
        switchAuthConnect.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The static flag is updated in memory at once and also persisted, so the choice
            // survives a restart.
            OpenVPNService.autoConnect = isChecked;
            PrefUtils.saveToPrefs(this,Constant.AUTO_CONNECT,OpenVPNService.autoConnect);
        });
    }

    public void back(View view) {
        finish();
    }

    public void AutoConnectClick(View view) {
        startActivity(new Intent(this, AutoConnectActivity.class));
    }

    private void initViews() {
        imgBack = findViewById(R.id.imgBack);
        switchAuthConnect = findViewById(R.id.switchAuthConnect);
    }
}
