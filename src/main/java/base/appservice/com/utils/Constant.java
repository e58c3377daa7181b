/*
 * Holds app-wide settings and mutable state in static fields shared across the app: API access
 * values, server lists and the current selection, options fetched from the server, subscription
 * and ad flags, and connection status. initialize must run with a Context before appTitleForApi is
 * read. Instance helpers check network state, turn a vector resource into a map BitmapDescriptor,
 * and check Play Services availability.
 */
package base.appservice.com.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import base.appservice.com.R;
import base.appservice.com.models.response.NotificationResponse;
import base.appservice.com.models.response.OptionResponse;
import base.appservice.com.models.response.ServerResponse;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class Constant {
    public static String APPLICATION_USERNAME = "YOUR_API_USERNAME";
    public static String APPLICATION_PASSWORD = "YOUR_API_PASSWORD";
    public static String appTitleForApi;
    public static String BASE_URL = "https://api.example/api/";
    public static String APPLICATION_TOKEN = "";
    public static final String LAST_SERVER = "lastserver";
    public static final String AUTO_CONNECT = "autoconnect";
    public static ArrayList<ServerResponse.Data.Items> freeServices = new ArrayList<>();
    public static ServerResponse.Data.Items fastServer;
    public static boolean isFastServerSelected = true;
    public static ArrayList<NotificationResponse.Data.Item> notificationList = new ArrayList<>();
    /**
     * Null until assigned, and AdsManager reads it in every method, so it must be set before any
     * ad call.
     */
    public static OptionResponse.Data.SystemSettings options = null;
    /**
     * When true, AdsManager methods return before loading or showing ads.
     */
    public static boolean USER_IS_SUBSCRIBE = false;
    /**
     * AdsManager compares this with Admob to decide whether the banner, startup and app-id steps
     * run.
     */
    public static AdEnum APP_AD_TYPE = AdEnum.Admob;
    public static String FLURRY_ANALYTICS_TOKEN = "YOUR_FLURRY_API_KEY";
    /**
     * Gates the two native ad loaders in AdsManager instead of APP_AD_TYPE.
     */
    public static boolean AADS_IS_ENABLED = true;
    //user subscribe id
    public static String USER_SUBSCRIBE_ID = "";
    public static Date USER_SUBSCRIBE_REMAIN_DATE;
    public static int USER_SUBSCRIBE_PERIOD_DAYS = 0;
    public static final String KEY_DARK = "dark";
    public static boolean PING_FETCHED = false;
    public static boolean VPN_CONNECTED = false;
    public static ServerResponse.Data.Items lastSelectedServer;

    public static void initialize(Context context) {
        appTitleForApi = context.getString(R.string.app_key);
    }

    public static String getImgURL(int imgId) {
        return Uri.parse("android.resource://" + R.class.getPackage().getName() + "/" + imgId).toString();
    }

    /**
     * Returns false when there is no active network, and true while a connection is up or being
     * set up.
     */
    public boolean netCheck(Context context) {

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    //this method used for convert image vector to BitmapDescriptor
    public BitmapDescriptor bitmapDescriptorFromVector(Context context, int idRes) {

        // requireNonNull throws a NullPointerException if the id does not resolve to a drawable.
        // Bounds equal the intrinsic size so the drawing fills the bitmap exactly, and a drawable
        // with no positive intrinsic size makes createBitmap throw.
        Drawable vectorDrawable = ContextCompat.getDrawable(context, idRes);
        Objects.requireNonNull(vectorDrawable).setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; otherwise it shows the Play Services error
     * dialog when the error is user-resolvable, and returns false in either case.
     */
    public Boolean CheckPlayServices(Activity activity) {
        int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Objects.requireNonNull(googleAPI.getErrorDialog(activity, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST)).show();
            }
            return false;
        }
        return true;
    }

    /**
     * getValue gives the numeric id for each type: FREE 1, PREMIUM 2, Gaming 3.
     */
    public enum SERVER_TYPE {
        FREE(1),
        PREMIUM(2),
        Gaming(3);

        private final int id;

        SERVER_TYPE(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }

    public enum AdEnum {
        Admob,
        Unity,
        AppoDeal
    }


}
