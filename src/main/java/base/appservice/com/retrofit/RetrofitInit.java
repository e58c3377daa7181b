package base.appservice.com.retrofit;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Keeps one Retrofit client. intialize reuses it while the base URL stays the same;
 * reInitialize always builds a new one. Callbacks run on the main thread, as the screens expect.
 */
public class RetrofitInit {
    private static Retrofit retrofit;

    public static synchronized Retrofit intialize(String baseUrl) {
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            return reInitialize(baseUrl);
        }
        return retrofit;
    }

    public static synchronized Retrofit reInitialize(String baseUrl) {
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        return retrofit;
    }
}
