/*
 * Profile screen with a day/night theme toggle and entry points to settings, privacy and terms
 * pages, social links, support email and app sharing. onCreate copies the subscription state from
 * Constant, then reads the stored dark-mode flag to pick the theme icon. The toggle flips that
 * flag, saves it and applies the app-wide night mode. A progress card can be shown through
 * toggleLoading, and while it is visible Back hides it instead of closing the screen.
 */
package base.appservice.com.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;

import base.appservice.com.R;
import base.appservice.com.utils.CalculateEdgeToEdge;
import base.appservice.com.utils.Constant;
import base.appservice.com.utils.PrefUtils;
import base.appservice.com.utils.Security;

import java.io.IOException;

public class ProfileActivity extends AppCompatActivity {
    private ImageView imgBack;
    private ImageView imgTheme;
    private ConstraintLayout cardProgress;
    String subscribeItemID;
    boolean userIsSubscribe;

    boolean isNightMode;
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        CalculateEdgeToEdge.calculateInsets(this, R.id.profile_root);
        // These are copies taken once at creation; later changes to Constant are not reflected
        // here.
        subscribeItemID = Constant.USER_SUBSCRIBE_ID;
        userIsSubscribe = Constant.USER_IS_SUBSCRIBE;
        initViews();
        listeners();

        // With no stored value the flag is false, so the sun icon shows and the light theme is
        // assumed.
        isNightMode = (Boolean) PrefUtils.getFromPrefs(context, Constant.KEY_DARK, false);
        imgTheme.setImageDrawable(getDrawable(isNightMode ?
                R.drawable.ic_moon :
                R.drawable.ic_sun));
    }

    private void listeners() {

        imgTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new value is saved before the mode is applied because changing the default
                // night mode recreates running activities, and the icon is chosen again from the
                // saved flag in onCreate.
                isNightMode = !isNightMode;
                PrefUtils.saveToPrefs(context, Constant.KEY_DARK, isNightMode);
                if (isNightMode)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                else
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        });

    }

    public void settingClick(View view) {
        startActivity(new Intent(this, SettingActivity.class));
    }

    public void back(View view) {
        finish();
    }

    private void initViews() {
        imgBack = findViewById(R.id.imgBack);
        imgTheme = findViewById(R.id.imgTheme);
        cardProgress = findViewById(R.id.cardProgress);

    }

    private void showToast(String message) {
        // Posting to the UI thread lets code running on a background thread show a toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void toggleLoading(boolean visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // GONE rather than INVISIBLE, so the hidden card takes no layout space.
                cardProgress.setVisibility(visibility ? View.VISIBLE : View.GONE);
            }
        });
    }


    //SubscribeItem
    private boolean getSubscribeItemValueFromPref(String key) {
        // A key that was never saved reads as false.
        return (Boolean) PrefUtils.getFromPrefs(this, key, false);
    }

    private void saveSubscribeItemValueToPref(String key, boolean value) {
        PrefUtils.saveToPrefs(this, key, value);
    }

    /**
     * Delegates the check to Security.verifyPurchase with the embedded Base64 public key; an
     * IOException is treated as a failed verification rather than passed on.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            String base64Key =
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkfqqY7/bCbfe473iXDDNbQrrwjrtN1y21cYLs4WfqCK83uIq+E9PC4HgMaXQrm+6Rm4c0EOgw/CzaSp8ijpzpWN9V3Cs34h2jSePBIoPZh7qZR6sIrFOMsyaVHSmZ8JR1Wjmu3RPtUAb2vpjK7U/l+v8lK0vj7eidphjHeNTWIcZBiNmYisbK2Lz31apS5TiGyQaI+W9N9MViV/Gb0G/5YncIlQ7agsjikkEPbNLSDxMsK53TN76+pBe/WWd+g4jNjA4suqgG5pq2MU6C6kYHRylHR9RKGEp+IzGDPjimtHkfBnCyy8K3i9BSpQePvf2p/Si6B6gEzkovfMQzBPALQIDAQAB";
            return Security.verifyPurchase(base64Key, signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }


    public void openSiteLinks(View view) {
        String url = "";
        // The privacy view maps to privacy_url and the terms view to policy_url.
        if (view.getId() == R.id.txtPrivacyAndPolicy)
            url = getString(R.string.privacy_url);
        else if (view.getId() == R.id.txtTermsOfService) {
            url = getString(R.string.policy_url);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    public void support(View view) {
        try {
            // Constant.options must already be set before this runs, since the support address is
            // read from it twice.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"+Constant.options.getSupport_email())); // only email apps should handle this
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {Constant.options.getSupport_email()});
            intent.putExtra(Intent.EXTRA_SUBJECT, "App feedback");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }

    }

    public void openSocialMediaLink(View view) {
        String url = "";
        // The two specific card ids each map to their own URL; every other view opens website_url.
        if (view.getId() == R.id.cardInstagram)
            url = getString(R.string.instagram_url);
        else if (view.getId() == R.id.cardTelegram)
            url = getString(R.string.telegram_url);
        else
            url = getString(R.string.website_url);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    public void share(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

            // The shared text is the share message followed by the store listing URL built from
            // this app's package name.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message) + "https://play.google.com/store/apps/details?id=" + getPackageName() + "\n\n");
            // createChooser shows the app picker every time instead of reusing a default share
            // target.
            startActivity(Intent.createChooser(intent, "choose one"));
        } catch (Exception ex) {

        }
    }

    @Override
    public void onBackPressed() {
        // While the progress card is visible, Back only hides it and consumes the press.
        if (cardProgress.getVisibility() == View.VISIBLE) {
            toggleLoading(false);
            return;
        }
        super.onBackPressed();
    }
}
