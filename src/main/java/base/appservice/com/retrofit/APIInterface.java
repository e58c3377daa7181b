/*
 * Retrofit endpoints of the backend, resolved against the base URL given to RetrofitInit. The two
 * GET calls return the base URL and its fallback. Every other call is a POST whose JSON body is
 * built from a requests class, and whose reply is parsed into the matching response class.
 */
package base.appservice.com.retrofit;

import base.appservice.com.models.requests.ApplicationVersionRequest;
import base.appservice.com.models.requests.LoginRequest;
import base.appservice.com.models.requests.NotificationRequest;
import base.appservice.com.models.requests.OptionRequest;
import base.appservice.com.models.requests.ServerRequest;
import base.appservice.com.models.response.ApplicationVersion;
import base.appservice.com.models.response.BaseApi;
import base.appservice.com.models.response.LoginResponse;
import base.appservice.com.models.response.NotificationReadResponse;
import base.appservice.com.models.response.NotificationResponse;
import base.appservice.com.models.response.OptionResponse;
import base.appservice.com.models.response.ServerResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface APIInterface {
    @GET("base-url")
    Call<BaseApi> GET_BASE_URL();

    @GET("base-url/fallback")
    Call<BaseApi> GET_BASE_URL_FALL_BACK();

    @POST("application/version")
    Call<ApplicationVersion> CHECK_APPLICATION_VERSION(@Body ApplicationVersionRequest request);

    @POST("options")
    Call<OptionResponse> GET_OPTION(@Body OptionRequest request);

    @POST("login")
    Call<LoginResponse> GET_APPLICATION_TOKEN(@Body LoginRequest request);

    @POST("servers")
    Call<ServerResponse> GET_SERVERS(@Body ServerRequest request);

    /**
     * Shares its request and reply types with the servers call.
     */
    @POST("magic")
    Call<ServerResponse> GET_MAGIC(@Body ServerRequest request);

    @POST("notifications")
    Call<NotificationResponse> GET_NOTIFICATIONS(@Body NotificationRequest request);

    /**
     * Uses the same request type as the list call, with the id of the notification to mark read.
     */
    @POST("notifications/read")
    Call<NotificationReadResponse> READ_NOTIFICATION(@Body NotificationRequest request);
}
