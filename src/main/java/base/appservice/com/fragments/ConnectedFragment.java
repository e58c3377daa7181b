/*
 * Shows the connected-state screen: it binds its views, restores the last connected server from
 * preferences to show its flag, country and city, and runs a session timer from a stored start
 * time. onCreateView fills the view fields through initViews before any other step reads them. It
 * then wires the buttons to MainActivity, dismisses the activity's progress dialog and may start a
 * background sync. onViewCreated then either polls AdsManager for a preloaded native ad or hides
 * the banner, depending on the subscription and ad flags in Constant.
 */
package base.appservice.com.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import base.appservice.com.MainActivity;
import base.appservice.com.R;
import base.appservice.com.models.response.ServerResponse;
import base.appservice.com.utils.AdsManager;
import base.appservice.com.utils.Constant;
import base.appservice.com.utils.OfflineDataManager;
import base.appservice.com.utils.PrefUtils;

import com.bumptech.glide.Glide;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.gson.Gson;

import io.sentry.android.core.SentryLogcatAdapter;

public class ConnectedFragment extends Fragment {
    public ImageView imgShield;
    TextView txtConnected;
    public View mainView;
    public TextView txtRateApp;
    public Chronometer chronDuration;
    public TextView tvByteIn;
    public TextView tvByteOut;
    public LinearLayout linearSpeedSection;
    public ImageView imgCountryFlag;
    public TextView tvCountryName;
    public TextView tvCityName;

    public TextView tvChangeLocation;

    public ImageView imgShine;

    public CardView btnConnect;

    public TemplateView template;
    /**
     * Counts native-ad polling rounds in initAdmob; it is never reset, so it caps polling for the
     * lifetime of this fragment instance.
     */
    int tryToLoadBanner;
    MainActivity mainActivity;
    private ConstraintLayout constraintLayout;
    private ConstraintSet constraintSet;

    public ConnectedFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_connected, container, false);
        mainActivity = (MainActivity) getActivity();
        // initViews must run first, because switchAdsUi, listener and startChronometer all
        // dereference the view fields it assigns.
        initViews(mainView);
        switchAdsUi();
        listener();
        startChronometer();
        // Closes the activity's progress dialog once the connected screen has been built.
        mainActivity.progressDialog.dismiss();
        tryBackgroundSync();
        return mainView;
    }

    private void tryBackgroundSync() {
        // Any failure is logged to Sentry and swallowed, so a failed sync check cannot stop
        // onCreateView from returning its view.
        try {
            OfflineDataManager offlineDataManager = new OfflineDataManager(requireContext());
            if (offlineDataManager.needsBackgroundSync()) {
                Log.d("ConnectedFragment", "Starting background sync...");
                mainActivity.performBackgroundSync();
            }
        } catch (Exception e) {
            SentryLogcatAdapter.e("ConnectedFragment", "Error checking background sync", e);
        }
    }

    private void listener() {
        // On this screen the connect button asks MainActivity to confirm a disconnect rather than
        // starting a connection.
        btnConnect.setOnClickListener(view -> mainActivity.confirmDisconnect());
        tvChangeLocation.setOnClickListener(mainActivity::showServerList);
        txtRateApp.setOnClickListener(view -> {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=base.appservice.com")));
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Ads run only for non-subscribers with ads enabled; otherwise the banner is set
        // INVISIBLE, which keeps its layout space.
        if (!Constant.USER_IS_SUBSCRIBE && Constant.AADS_IS_ENABLED)
            initAdmob(view);
        else
            view.findViewById(R.id.native_banner).setVisibility(View.INVISIBLE);

        // The server is stored as JSON under LAST_CONNECTED_SERVER and parsed back into an Items
        // object, whose flag, country and city fill the header views.
        String serverString = PrefUtils.getFromPrefs(requireContext(), "LAST_CONNECTED_SERVER", "").toString();
        ServerResponse.Data.Items connectedServer = new Gson().fromJson(serverString, ServerResponse.Data.Items.class);

        Glide.with(mainActivity)
                .load(connectedServer.getFlag())
                .into(imgCountryFlag);
        tvCountryName.setText(connectedServer.getCountry().getName());
        tvCityName.setText(connectedServer.getCity());

    }


    public void initAdmob(View view) {

        // Poll for the preloaded native ad once a second, up to 10 times
        Handler handler = new Handler();
        // The first check runs after 1 s. Each run bumps the counter and reschedules itself only
        // while the counter is under 10, so there are at most ten checks spanning about ten
        // seconds. An ad that arrives later is picked up on the next check.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AdsManager.connectedNativeAd != null)
                    template.setNativeAd(AdsManager.connectedNativeAd);
                tryToLoadBanner++;

                if (tryToLoadBanner < 10) {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);

        // Requested immediately, independent of the polling loop above.
        AdsManager.loadDisconnectNativeBanner(requireActivity());
    }

    private void initViews(View view) {
        chronDuration = view.findViewById(R.id.chronDuration);
        tvByteIn = view.findViewById(R.id.tvByteIn);
        tvByteOut = view.findViewById(R.id.tvByteOut);

        constraintLayout = view.findViewById(R.id.constraintLayout);
        constraintSet = new ConstraintSet();
        // Takes a snapshot of the layout's current constraints and holds it in constraintSet.
        constraintSet.clone(constraintLayout);
        txtRateApp = view.findViewById(R.id.txtRateApp);
        imgShine = view.findViewById(R.id.img_shine);
        imgShield = view.findViewById(R.id.imgShield);
        txtConnected = view.findViewById(R.id.txtConnected);


         imgCountryFlag = view.findViewById(R.id.imgCountryFlag);
        tvCountryName = view.findViewById(R.id.tvCountryName);
        tvCityName = view.findViewById(R.id.tvCityName);

        tvChangeLocation = view.findViewById(R.id.tvChangeLocation);

        linearSpeedSection = view.findViewById(R.id.linearSpeedSection);

        btnConnect = view.findViewById(R.id.btn_connect);

        template = view.findViewById(R.id.native_banner);
    }


    void startChronometer() {
        // The base comes from the stored dateStart value, which must be a Long in prefs or the
        // cast fails. When it is absent the base defaults to now, so the timer starts at 00:00:00.
        chronDuration.setBase((Long) PrefUtils.getFromPrefs(requireContext(), "dateStart", SystemClock.elapsedRealtime()));
        chronDuration.setOnChronometerTickListener(chronometer -> {
            // The tick listener replaces the chronometer's own text with zero-padded HH:MM:SS. For
            // 3,725,000 ms: hours 1, minutes 125,000/60,000 = 2, seconds 5,000/1,000 = 5, giving
            // 01:02:05. Hours do not wrap at 24.
            long countUp = (SystemClock.elapsedRealtime() - chronometer.getBase());
            int hours = (int) (countUp / 3600000);
            int minutes = (int) (countUp - hours * 3600000) / 60000;
            int seconds = (int) (countUp - hours * 3600000 - minutes * 60000) / 1000;
            String h = (hours < 10 ? "0" + hours : hours + "");
            String m = (minutes < 10 ? "0" + minutes : minutes + "");
            String s = (seconds < 10 ? "0" + seconds : seconds + "");
            chronometer.setText(h + ":" + m + ":" + s);
        });
        chronDuration.start();
    }

    void switchAdsUi() {
        // Any ad type other than Admob or AppoDeal leaves the template's visibility as the layout
        // set it.
        if (Constant.APP_AD_TYPE == Constant.AdEnum.Admob) template.setVisibility(View.VISIBLE);
        else if (Constant.APP_AD_TYPE == Constant.AdEnum.AppoDeal)
            template.setVisibility(View.GONE);
    }
}
