/*
 * Body of the servers and magic calls. type carries a SERVER_TYPE value; the two-argument form
 * leaves app_key null, so Gson drops it from the JSON.
 */
package base.appservice.com.models.requests;

import com.google.gson.annotations.SerializedName;

public class ServerRequest {
    private final String token;
    private final int type;
    @SerializedName("app_key")
    private final String appKey;

    public ServerRequest(String token, int type) {
        this(token, type, null);
    }

    public ServerRequest(String token, int type, String appKey) {
        this.token = token;
        this.type = type;
        this.appKey = appKey;
    }
}
