/*
 * Shows a four-step image slider that walks the user through turning on Always-On VPN and blocking
 * connections without VPN in the system settings, plus a button that opens the system VPN settings
 * screen. onCreate inflates the layout, applies edge-to-edge insets to the root, looks up views
 * and then fills the slider. back and OpenClick take a View, which fits the layout click-handler
 * form.
 */
package base.appservice.com.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import base.appservice.com.R;
import base.appservice.com.models.SliderItem;
import base.appservice.com.utils.CalculateEdgeToEdge;

import com.denzcoskun.imageslider.ImageSlider;
import com.denzcoskun.imageslider.constants.ScaleTypes;
import com.denzcoskun.imageslider.models.SlideModel;

import java.util.ArrayList;
import java.util.List;

public class AutoConnectActivity extends AppCompatActivity {

    private ImageView imgBack;
    private CardView cardViewSlider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_connect);
        // Insets are applied after setContentView because the root id must already exist in the
        // inflated view tree.
        CalculateEdgeToEdge.calculateInsets(this, R.id.auto_connect_root);
        initViews();
        initImageSlider();

    }

    private void initSlider() {
       List<SliderItem> list = new ArrayList<>();
        list.add(new SliderItem("1. Open your device's Setting by tapping the button below",
                R.drawable.step1));
        list.add(new SliderItem("2. Find linevpn and tap on icon",
                R.drawable.step2));
        list.add(new SliderItem("3. Tap the switch next to Always-On " +
                "VPN to enable it",
                R.drawable.step3));
        list.add(new SliderItem("4. Tap the switch next to Block connections without " +
                "VPN to enable Kill Switch",
                R.drawable.step4));



    }

    /**
     * Each SlideModel pairs a step drawable with its caption, and the slides appear in the order
     * they are added. CENTER_INSIDE scales each screenshot down to fit inside the slide without
     * cropping.
     */
    private void initImageSlider() {
        ImageSlider imageSlider = findViewById(R.id.image_slider);

        ArrayList<SlideModel> slideModels = new ArrayList<>();

        slideModels.add(new SlideModel(R.drawable.step1, "1. Open your device's Setting by tapping the button below", ScaleTypes.CENTER_INSIDE));
        slideModels.add(new SlideModel(R.drawable.step2, "2. Find linevpn and tap on icon", ScaleTypes.CENTER_INSIDE));
        slideModels.add(new SlideModel(R.drawable.step3, "3. Tap the switch next to Always-On VPN to enable it", ScaleTypes.CENTER_INSIDE));
        slideModels.add(new SlideModel(R.drawable.step4, "4. Tap the switch next to Block connections without VPN to enable Kill Switch", ScaleTypes.CENTER_INSIDE));

        // The whole list is handed to the slider in one call, so all four slides are ready before
        // the screen is shown.
        imageSlider.setImageList(slideModels);
    }

    public void back(View view) {
        finish();
    }

    public void OpenClick(View view) {
        // This action string asks the system for its VPN settings screen, which is where the steps
        // shown in the slider take place.
        Intent intent = new Intent("android.net.vpn.SETTINGS");
        // NEW_TASK starts the settings screen in its own task rather than stacking it on this
        // activity's task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void initViews() {
        imgBack = findViewById(R.id.imgBack);
        cardViewSlider = findViewById(R.id.cardViewSlider);
    }
}
