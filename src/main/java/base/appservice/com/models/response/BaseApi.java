/*
 * Reply of the base-URL calls; Gson fills server from the key of that name.
 */
package base.appservice.com.models.response;

public class BaseApi {
    private String server;

    public String getServer() {
        return server;
    }
}
