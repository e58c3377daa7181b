/*
 * Shows the connecting-state screen for MainActivity's selected server, with a spinning icon and a
 * looping progress bar that run until stopAnimation is called. initViews binds the views, wires
 * the button to a disconnect confirmation and starts the progress loop on a Handler. That same
 * Handler is cleared by stopAnimation and by onDestroy, so the loop ends in either case.
 */
package base.appservice.com.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import base.appservice.com.MainActivity;
import base.appservice.com.R;

import com.bumptech.glide.Glide;

public class ConnectingFragment extends Fragment {

    private static final String TAG = "ConnectingFragment";
    public ImageView imgConnecting;
    public TextView txtState;
    public ImageView imgShine;
    public ImageView imgCountryFlag;
    public TextView tvCountryName;
    public TextView tvCityName;
    public CardView btnConnect;
    MainActivity mainActivity;
    Handler handler;
    private ProgressBar progressBar;
    /**
     * Current progress value, 0 to 99 while looping; reset to 0 on destroy.
     */
    int progressValue = 0;

    public ConnectingFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        View root = inflater.inflate(R.layout.fragment_connecting, container, false);
        initViews(root);
        animateConnecting();
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requires mainActivity.server to be set before this fragment's view is created.
        tvCountryName.setText(mainActivity.server.getCountry().getName());
        tvCityName.setText(mainActivity.server.getCity());
        Glide.with(mainActivity)
                .load(mainActivity.server.getFlag())
                .into(imgCountryFlag);
    }

    private void animateConnecting() {
        // Each cycle turns the icon 180° about its centre in 800 ms, then restarts from 0,
        // repeating until stopAnimation clears it.
        RotateAnimation rotate = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(800);
        rotate.setRepeatCount(RotateAnimation.INFINITE);

        imgConnecting.startAnimation(rotate);

    }


    private void initViews(View root) {
        Log.d("DevTrace", "initViews() called with: view = [" + root + "]");

        imgShine = root.findViewById(R.id.img_shine);
        imgConnecting = root.findViewById(R.id.imgConnecting);
        txtState = root.findViewById(R.id.txtState);
        imgCountryFlag = root.findViewById(R.id.imgCountryFlag);
        tvCountryName = root.findViewById(R.id.tvCountryName);
        tvCityName = root.findViewById(R.id.tvCityName);

        btnConnect = root.findViewById(R.id.btn_connect);

        progressBar = root.findViewById(R.id.progressBar);

        btnConnect.setOnClickListener(v -> {
            mainActivity.confirmDisconnect();
        });

        // Cycle the progress bar from 0 to 99 until stopped
        handler = new Handler();
        // Every 50 ms the value steps by one and wraps from 100 back to 0. One sweep of 0 to 99
        // therefore takes 100 steps, about 5 s.
        handler.postDelayed(new Runnable() {
            public void run() {
                progressValue++;
                if (progressValue >= 100) progressValue = 0;
                progressBar.setProgress(progressValue);
                handler.postDelayed(this, 50);
            }
        }, 50);

    }

    public void stopAnimation() {
        Log.d(TAG, "stopAnimation() called");
        imgConnecting.clearAnimation();
        imgConnecting.setVisibility(View.GONE);
        // Fills the bar, then removes every pending callback (null token), so the loop cannot
        // overwrite the 100 on its next tick.
        progressBar.setProgress(100);
        handler.removeCallbacksAndMessages(null);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the 50 ms loop so it no longer posts updates to this fragment's progress bar after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        progressValue = 0;
    }
}
