/*
 * Lists the notifications held in the shared Constant.notificationList in a vertical RecyclerView
 * and reports one notification as read to the backend. The Retrofit interface is built from
 * Constant.BASE_URL when the activity object is constructed, before onCreate runs. The adapter
 * receives both the list and this activity. readNotification sends the stored token and UUID with
 * the id asynchronously and only surfaces problems, as toasts and log entries.
 */
package base.appservice.com.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.appservice.com.R;
import base.appservice.com.adapters.NotificationAdapter;
import base.appservice.com.models.requests.NotificationRequest;
import base.appservice.com.models.response.NotificationReadResponse;
import base.appservice.com.retrofit.APIInterface;
import base.appservice.com.retrofit.RetrofitInit;
import base.appservice.com.utils.CalculateEdgeToEdge;
import base.appservice.com.utils.Constant;
import base.appservice.com.utils.PrefUtils;

import io.sentry.android.core.SentryLogcatAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationActivity extends AppCompatActivity {

    RecyclerView rvNotification;
    /**
     * As a field initializer this runs at construction time, so the client exists before any
     * request can be made.
     */
    APIInterface apiInterface = RetrofitInit.intialize(Constant.BASE_URL).create(APIInterface.class);

    private static final String TAG = "NotificationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        CalculateEdgeToEdge.calculateInsets(this, R.id.notification_main_linear);
        initViews();
        // The adapter gets the shared static list itself along with this activity as its context.
        NotificationAdapter notificationAdapter = new NotificationAdapter(Constant.notificationList, NotificationActivity.this);
        // Fixed size tells RecyclerView that item changes will not alter its own dimensions, so it
        // can skip a full relayout.
        rvNotification.setHasFixedSize(true);
        rvNotification.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        rvNotification.setAdapter(notificationAdapter);

    }

    private void initViews() {
        rvNotification = findViewById(R.id.rvNotification);
    }

    public void readNotification(long id) {

        // Both values come from preferences with a default when the key is absent; the casts
        // assume they were stored as Strings.
        String token = (String) PrefUtils.getFromPrefs(this.getApplicationContext(), "TOKEN", "YOUR_DEFAULT_TOKEN");
        String uuid = (String) PrefUtils.getFromPrefs(this.getApplicationContext(), "UUID", "");
        NotificationRequest data = new NotificationRequest(token, uuid, id);
        Call<NotificationReadResponse> call = apiInterface.READ_NOTIFICATION(data);
        // enqueue runs the call off the main thread, and on Android Retrofit delivers the
        // callbacks on the main thread, so the toasts can be shown directly.
        call.enqueue(new Callback<NotificationReadResponse>() {
            @Override
            public void onResponse(Call<NotificationReadResponse> call, Response<NotificationReadResponse> response) {
                try {
                    // A non-2xx status is reported with its code; a successful body is not
                    // inspected further.
                    if (!response.isSuccessful()) {
                        Toast.makeText(NotificationActivity.this, "Response is Invalid. Code:" + response.code(), Toast.LENGTH_SHORT).show();
                        return;
                    }

                } catch (Exception e) {
                    // Any exception thrown while handling the response is logged with its stack
                    // trace and reported as a parse error.
                    SentryLogcatAdapter.e(TAG, "onResponse Catch: ", e);
                    Toast.makeText(NotificationActivity.this, "Error in Parse Data", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<NotificationReadResponse> call, Throwable t) {
                // onFailure covers network errors and failures to build the request or convert the
                // response.
                SentryLogcatAdapter.e(TAG, "onFailure: ", t);
                Toast.makeText(NotificationActivity.this, "Server is unreachable", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void back(View view) {
        finish();
    }
}
