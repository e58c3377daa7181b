/*
 * Builds and drives the home screen of a VPN client: a card for the chosen server, a card for the
 * fast server, a connect button, a three-way protocol selector, a first-use disclosure overlay and
 * a map of server markers. Server selection lives in static fields on Constant and in the hosting
 * MainActivity, which this fragment reads and writes, so cards, map and activity share one state.
 * On connect, the fast server is used directly, or findServer picks the lowest-ping server at the
 * marked coordinates and hands it to the activity. The protocol mode is persisted in preferences
 * and read back both by the selector and by the static getSelectedProtocol.
 */
package base.appservice.com.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import base.appservice.com.MainActivity;
import base.appservice.com.R;
import base.appservice.com.enums.ProtocolEnums;
import base.appservice.com.models.response.ServerResponse;
import base.appservice.com.sslsocks.service.StunnelProcessManager;
import base.appservice.com.utils.AdsManager;
import base.appservice.com.utils.Constant;
import base.appservice.com.utils.PrefUtils;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.card.MaterialCardView;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Expects to be hosted by MainActivity, since onCreateView casts the activity and most handlers
 * call into it.
 */
public class HomeFragment extends Fragment {
    public CardView btnConnect;
    GoogleMap map;
    ArrayList<LatLng> latLngs = new ArrayList<>();
    /**
     * Set by addMarkers to the highlighted marker; when non-null, findServer uses its position
     * instead of the current server's coordinates.
     */
    Marker lastSelectedMarker;
    MainActivity mainActivity;
    public ImageView fastServerIcon, imgRectangle;
    public ImageView selectedServerIcon, imgMap;
    public TextView tvCountryName, tvFastLocation;
    BlurView blurView;
    public ConstraintLayout customRectangle;
    public ConstraintSet constraintSet;
    public Button acceptBtn;
    MaterialCardView cardFastLocation, cardSelectedServer;

    // Protocol selector buttons (TextViews)
    TextView btnProtocolAuto, btnProtocolMaster, btnProtocolKing;
    /**
     * Preference key and its three stored values; any other stored value is treated as auto by
     * both updateProtocolSelectorUI and getSelectedProtocol.
     */
    public static final String PREF_PROTOCOL_MODE = "protocol_mode";
    public static final String PROTOCOL_AUTO = "auto";
    public static final String PROTOCOL_MASTER = "master";
    public static final String PROTOCOL_KING = "king";

    // Store marker references for later access
    public ArrayList<Marker> markers = new ArrayList<Marker>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views must be bound by initViews before listeners() attaches handlers to them, and
        // showDisclosure runs last so the overlay's link text is set on an inflated view.
        mainActivity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        initViews(view);
        listeners();
        showDisclosure(view);
        return view;
    }

    /**
     * Shows a blurred consent overlay until the user accepts; acceptBtn stores isFirstUse=false,
     * so later views skip straight to the else branch.
     */
    private void showDisclosure(View view) {
        blurView = view.findViewById(R.id.blurView);
        boolean isFirtsUse = (boolean) PrefUtils.getFromPrefs(requireContext(), "isFirstUse", true);
        if (isFirtsUse) {
            blurView.setVisibility(View.VISIBLE);
            View decorView = getActivity().getWindow().getDecorView();
            ViewGroup rootView = decorView.findViewById(android.R.id.content);
            Drawable windowBackground = decorView.getBackground();
            // Blurs the activity's content root behind the overlay; the window background clears
            // each frame so transparent areas blur against it rather than against stale pixels.
            blurView.setupWith(rootView, new RenderScriptBlur(requireContext()))
                    .setFrameClearDrawable(windowBackground)
                    .setBlurRadius(20f);
            customTextView(view.findViewById(R.id.disclosure_link_terms));

        } else {
            blurView.setVisibility(View.GONE);
        }
    }

    private void customTextView(TextView view) {
        // The prefix is 36 characters including the newline, so the underline starting at 35
        // covers the newline and everything appended up to that point, that is "Term of services".
        SpannableStringBuilder spanTxt = new SpannableStringBuilder("By using application you agree the \n");
        spanTxt.append("Term of services");
        // Span range is computed from the current length, so it covers exactly the just-appended
        // "Term of services" text and opens the policy URL in a browser.
        spanTxt.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(@NonNull View widget) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(getString(R.string.policy_url)));
                                requireActivity().startActivity(i);
                            }
                        }, spanTxt.length() - "Term of services".length(), spanTxt.length(),
                0);
        spanTxt.setSpan(new UnderlineSpan(), 35, spanTxt.length(), 0);
        spanTxt.append(" and");
        spanTxt.append(" Privacy Policy");
        // Covers " Privacy Policy" including its leading space; computed after both appends so it
        // lands on the final text.
        spanTxt.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(@NonNull View widget) {

                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(getString(R.string.privacy_url)));
                                requireActivity().startActivity(i);
                            }
                        }, spanTxt.length() - " Privacy Policy".length(), spanTxt.length(),
                0);
        // Without LinkMovementMethod the ClickableSpans render but do not receive taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(spanTxt, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Banner is inserted only for non-subscribers, and only after the view exists since
        // initAdmob adds it to customRectangle.
        if (!Constant.USER_IS_SUBSCRIBE)
            initAdmob();


        updateDataOfServer();
        // Highlights whichever card matches the stored selection mode with a 3-wide primary stroke
        // and clears the other's stroke, mirroring the two card click handlers.
        if (Constant.isFastServerSelected) {
            cardSelectedServer.setStrokeWidth(0);
            cardFastLocation.setStrokeColor(getResources().getColor(R.color.colorPrimary));
            cardFastLocation.setStrokeWidth(3);
        } else {
            cardFastLocation.setStrokeWidth(0);
            cardSelectedServer.setStrokeColor(getResources().getColor(R.color.colorPrimary));
            cardSelectedServer.setStrokeWidth(3);
        }
    }

    /**
     * In fast mode the selected-server card shows the server remembered before switching to fast,
     * falling back to the first free service, so freeServices must be non-empty when
     * lastSelectedServer is null; otherwise it shows the activity's current server. The fast card
     * always shows Constant.fastServer.
     */
    public void updateDataOfServer() {
        Glide.with(mainActivity).load((Constant.isFastServerSelected ?
                (Constant.lastSelectedServer != null ?
                        Constant.lastSelectedServer : Constant.freeServices.get(0)) :
                mainActivity.server).getFlag()).into(selectedServerIcon);

        tvCountryName.setText((Constant.isFastServerSelected ?
                (Constant.lastSelectedServer != null ?
                        Constant.lastSelectedServer : Constant.freeServices.get(0)) : mainActivity.server).getCountry().getName());
        tvFastLocation.setText(Constant.fastServer.getCountry().getName());
        Glide.with(mainActivity).load(Constant.fastServer.getFlag()).into(fastServerIcon);
    }

    /**
     * Rebuilds the map from scratch: clearing latLngs matters because addMarkers uses it to skip
     * duplicate coordinates.
     */
    public void changeMarker(LatLng latLng) {
        map.clear();
        latLngs.clear();
        markers.clear();
        addMarkers(latLng);
    }

    private void addMarkers(LatLng latLng) {
        // Zoom 0 shows the whole world centred on the selected point.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 0));
        if (getContext() == null) return;
        // The highlighted marker is placed first and remembered; the loop then adds plain markers
        // for the other servers.
        lastSelectedMarker = map.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(new Constant().bitmapDescriptorFromVector(getContext(),
                        R.drawable.ic_marker_select)));

        for (ServerResponse.Data.Items server : Constant.freeServices) {
            // Skips the activity's current server and servers without coordinates; servers sharing
            // a country's coordinates get one marker, since LatLng compares by value and latLngs
            // already holds the first.
            if (!server.equals(mainActivity.server))
                if (server.getCountry() != null && server.getCountry().getLat() != null) {
                    // add marker of all sever
                    if (!latLngs.contains(new LatLng(Double.parseDouble(server.getCountry().getLat()), Double.parseDouble(server.getCountry().getLng()))))
                        addMarker(new LatLng(Double.parseDouble(server.getCountry().getLat()), Double.parseDouble(server.getCountry().getLng()))
                        );
                }
        }
    }


    private void addMarker(LatLng latLng) {
        latLngs.add(latLng);
        Marker marker = map.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(new Constant().bitmapDescriptorFromVector(requireContext(),
                        R.drawable.ic_marker)));
        markers.add(marker);
    }

    private void listeners() {

        btnConnect.setOnClickListener(view -> {

            // The first tap while a before-connect interstitial is loaded only shows the ad and
            // starts loading the next one; the flag makes a later tap take the else branch and
            // connect.
            if (AdsManager.beforeConnectInterstitialAd != null && !mainActivity.beforeConnectAdsShowed) {
                AdsManager.showBeforeConnectAd(requireActivity());
                AdsManager.loadBeforeConnectAd(mainActivity);
                mainActivity.beforeConnectAdsShowed = true;
            } else {
                AdsManager.loadBeforeConnectAd(mainActivity);
                String protocol = mainActivity.getEffectiveProtocol();
                // Protocol names are compared case-insensitively against the enum names, so
                // "STUNNEL", "stunnel" and "Stunnel" all match; the running stunnel process is
                // stopped before a new connection is set up.
                if (protocol.equalsIgnoreCase(ProtocolEnums.Stunnel.name().toLowerCase()) ||
                        protocol.equalsIgnoreCase(ProtocolEnums.TROJAN.name().toLowerCase())
                ) {
                    mainActivity.stopStunnelService();
                }


                // Fast mode connects to Constant.fastServer after rewriting the stunnel config for
                // it; manual mode resolves a server via findServer, which with true hands it to
                // the activity.
                if (Constant.isFastServerSelected) {
                    mainActivity.server = Constant.fastServer;
                    StunnelProcessManager.changeConfigContent(requireContext(), Constant.fastServer);
                    mainActivity.connectTOVpn(null);
                } else {
                    findServer(true);
                }
            }

        });

        cardSelectedServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardFastLocation.setStrokeWidth(0);
                cardSelectedServer.setStrokeColor(getResources().getColor(R.color.colorPrimary));
                cardSelectedServer.setStrokeWidth(3);
                //select server manual
                mainActivity.showServerList(null);
                // The flag is cleared after opening the list; updateDataOfServer and the connect
                // handler read it to choose which server to use.
                Constant.isFastServerSelected = false;

            }
        });
        cardFastLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //select fast server
                if (!Constant.isFastServerSelected) {
                    Constant.lastSelectedServer = mainActivity.server;
                }
                cardSelectedServer.setStrokeWidth(0);
                cardFastLocation.setStrokeColor(getResources().getColor(R.color.colorPrimary));
                cardFastLocation.setStrokeWidth(3);
                Constant.isFastServerSelected = true;
            }
        });

        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                blurView.setVisibility(View.GONE);
                // Persisting false makes showDisclosure hide the overlay on every later
                // onCreateView.
                PrefUtils.saveToPrefs(requireContext(), "isFirstUse", false);
            }
        });

        btnProtocolAuto.setOnClickListener(v -> {
            setProtocolMode(PROTOCOL_AUTO);
        });
        btnProtocolMaster.setOnClickListener(v -> setProtocolMode(PROTOCOL_MASTER));
        btnProtocolKing.setOnClickListener(v -> setProtocolMode(PROTOCOL_KING));

    }

    /**
     * Selects a server matching the map selection and either connects to it or only updates the
     * UI; connect=true is used by the connect button.
     */
    private void findServer(boolean connect) {
        List<ServerResponse.Data.Items> filters = new ArrayList<>();

        // Check if we have any servers available
        if (Constant.freeServices == null || Constant.freeServices.isEmpty()) {
            SentryLogcatAdapter.e("HomeFragment", "freeServices is null or empty!");
            Toast.makeText(requireContext(), "No servers available", Toast.LENGTH_SHORT).show();
            return;
        }

        // Make sure mainActivity.server is not null before using it
        if (mainActivity.server == null && lastSelectedMarker == null) {
            // Try to set a default server if none is selected
            if (Constant.fastServer != null) {
                mainActivity.server = Constant.fastServer;
            } else {
                mainActivity.server = Constant.freeServices.get(0);
            }
            Log.d("HomeFragment", "Server was null, set to: " + mainActivity.server.getCity());
        }

        // Filter servers based on location
        for (ServerResponse.Data.Items item : Constant.freeServices) {
            if (item.getCountry() != null && item.getCountry().getLat() != null) {
                double lat;
                double lng;

                // Marker position wins over the current server: after changeMarker(p), servers at
                // exactly p are the candidates.
                if (lastSelectedMarker != null) {
                    lat = lastSelectedMarker.getPosition().latitude;
                    lng = lastSelectedMarker.getPosition().longitude;
                } else {
                    lat = Double.parseDouble(mainActivity.server.getCountry().getLat());
                    lng = Double.parseDouble(mainActivity.server.getCountry().getLng());
                }

                // Exact double equality, so a server matches only if its parsed coordinates equal
                // the reference point bit for bit; e.g. lat "48.85" parsed twice gives the same
                // double and matches.
                if (Double.parseDouble(item.getCountry().getLat()) == lat &&
                        Double.parseDouble(item.getCountry().getLng()) == lng) {
                    filters.add(item);
                }
            }
        }

        // If no filtered servers, use fastServer or first server
        if (filters.isEmpty()) {
            if (Constant.fastServer != null) {
                filters.add(Constant.fastServer);
            } else if (Constant.freeServices != null && !Constant.freeServices.isEmpty()) {
                filters.add(Constant.freeServices.get(0));
            } else {
                SentryLogcatAdapter.e("HomeFragment", "No servers available!");
                Toast.makeText(requireContext(), "No servers available", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Sort by ping to get the best server
        Collections.sort(filters, (o1, o2) -> Double.compare(o1.getPing(), o2.getPing()));
        ServerResponse.Data.Items server = filters.get(0);

        String protocol = mainActivity.getEffectiveProtocol();
        // Stunnel config is rewritten for the chosen server only under the stunnel or trojan
        // protocols, as in the connect handler.
        if (protocol.equalsIgnoreCase(ProtocolEnums.Stunnel.name().toLowerCase()) ||
                protocol.equalsIgnoreCase(ProtocolEnums.TROJAN.name().toLowerCase())
        ) {
            StunnelProcessManager.changeConfigContent(requireContext(), server);
        }

        // connect true hands the chosen server to the activity to connect. False only updates
        // this card and the server list selection.
        if (connect) {
            // To connect directly
            mainActivity.newServer(server);
        } else {
            // Without connecting, the chosen server becomes the activity's current server and the
            // list adapter's selection so both screens show the same server.
            Glide.with(mainActivity).load(server.getFlag()).into(selectedServerIcon);
            tvCountryName.setText(server.getCountry().getName());

            // Update the selected server in mainActivity
            mainActivity.server = server;

            // Make sure to update the server adapter's lastSelect to keep it in sync
            mainActivity.serverAdapter.lastSelect = server;
            // A full refresh redraws the previously and newly selected rows.
            mainActivity.serverAdapter.notifyDataSetChanged();

            mainActivity.checkboxSelected.setVisibility(View.GONE);
            mainActivity.imgUncheck.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds every view used by the listeners and handlers, then paints the protocol selector from
     * the stored mode.
     */
    private void initViews(View view) {
        tvCountryName = view.findViewById(R.id.tv_country_name);
        tvFastLocation = view.findViewById(R.id.tvFastLocation);
        fastServerIcon = view.findViewById(R.id.imgFastLocation);
        imgMap = view.findViewById(R.id.imgMap);
        btnConnect = view.findViewById(R.id.btn_connect);
        selectedServerIcon = view.findViewById(R.id.selectedServerIcon);
        customRectangle = view.findViewById(R.id.mainConstraint);
        constraintSet = new ConstraintSet();
        cardFastLocation = view.findViewById(R.id.cardFastLocation);
        cardSelectedServer = view.findViewById(R.id.cardSelectedLocation);
        acceptBtn = view.findViewById(R.id.btnAccept);
        // Protocol selector views
        btnProtocolAuto = view.findViewById(R.id.btnProtocolAuto);
        btnProtocolMaster = view.findViewById(R.id.btnProtocolMaster);
        btnProtocolKing = view.findViewById(R.id.btnProtocolKing);
        // Load saved preference and update UI
        updateProtocolSelectorUI();
    }

    /**
     * Resets all three buttons to transparent with the normal text color, then highlights one; the
     * auto button is the default for a missing or unrecognized mode.
     */
    private void updateProtocolSelectorUI() {
        String mode = (String) PrefUtils.getFromPrefs(requireContext(), PREF_PROTOCOL_MODE, PROTOCOL_AUTO);
        // Reset all
        btnProtocolAuto.setBackgroundResource(android.R.color.transparent);
        btnProtocolAuto.setTextColor(getResources().getColor(R.color.textColor));
        btnProtocolMaster.setBackgroundResource(android.R.color.transparent);
        btnProtocolMaster.setTextColor(getResources().getColor(R.color.textColor));
        btnProtocolKing.setBackgroundResource(android.R.color.transparent);
        btnProtocolKing.setTextColor(getResources().getColor(R.color.textColor));
        // Set selected
        TextView selected = btnProtocolAuto;
        switch (mode) {
            case PROTOCOL_MASTER:
                selected = btnProtocolMaster;
                break;
            case PROTOCOL_KING:
                selected = btnProtocolKing;
                break;
        }
        selected.setBackgroundResource(R.drawable.protocol_btn_selected);
        selected.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Persists first so updateProtocolSelectorUI reads the new mode back from preferences.
     */
    private void setProtocolMode(String mode) {
        PrefUtils.saveToPrefs(requireContext(), PREF_PROTOCOL_MODE, mode);
        updateProtocolSelectorUI();
    }

    // Utility method to get effective protocol for connection
    public static String getSelectedProtocol(android.content.Context context) {
        String mode = (String) base.appservice.com.utils.PrefUtils.getFromPrefs(context, PREF_PROTOCOL_MODE, PROTOCOL_AUTO);
        switch (mode) {
            case PROTOCOL_MASTER:
                return "stunnel";
            case PROTOCOL_KING:
                return "sager";
            case PROTOCOL_AUTO:
            default:
                return null;
        }
    }

    /**
     * Moves the shared banner view into this layout; a view can have only one parent, so it is
     * first detached from wherever an earlier view placed it.
     */
    private void initAdmob() {
        if (AdsManager.homeAdBanner == null) {
            return;
        }


        if (AdsManager.homeAdBanner.getParent() != null) {
            ((ViewGroup) AdsManager.homeAdBanner.getParent()).removeView(AdsManager.homeAdBanner);
        }
        // A very high elevation draws the banner above the map and other siblings in the
        // constraint layout.
        AdsManager.homeAdBanner.setElevation(1000);
        customRectangle.addView(AdsManager.homeAdBanner);

        // Top, start and end are tied to imgMap, so the banner sits at the top edge of the map,
        // centred horizontally with wrap-content width.
        constraintSet.connect(AdsManager.homeAdBanner.getId(), ConstraintSet.TOP,
                R.id.imgMap, ConstraintSet.TOP, 0);


        constraintSet.connect(AdsManager.homeAdBanner.getId(), ConstraintSet.END,
                R.id.imgMap, ConstraintSet.END, 0);


        constraintSet.connect(AdsManager.homeAdBanner.getId(), ConstraintSet.START,
                R.id.imgMap, ConstraintSet.START, 0);

        // Height is in pixels, so its size on screen varies with display density.
        constraintSet.constrainHeight(AdsManager.homeAdBanner.getId(), 120);
        constraintSet.constrainWidth(AdsManager.homeAdBanner.getId(), ConstraintSet.WRAP_CONTENT);

        constraintSet.applyTo(customRectangle);
    }

    /**
     * The lifecycle overrides below only delegate to Fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
