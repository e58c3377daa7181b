package base.appservice.com;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import base.appservice.com.utils.AppOpenManager;
import base.appservice.com.utils.Constant;
import base.appservice.com.utils.PrefUtils;

import de.blinkt.openvpn.core.OpenVPNService;

/**
 * What each launch needs once: the API's app title, the saved night mode and auto-connect
 * choice, and the app-open ad manager.
 */
public class App extends Application {
    public static AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Constant.initialize(this);
        AppCompatDelegate.setDefaultNightMode((Boolean) PrefUtils.getFromPrefs(this, Constant.KEY_DARK, false) ?
                AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        OpenVPNService.autoConnect = (Boolean) PrefUtils.getFromPrefs(this, Constant.AUTO_CONNECT, false);
        appOpenManager = new AppOpenManager(this);
    }
}
