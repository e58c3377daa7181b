/*
 * Body of the version check; Gson sends its single platform field.
 */
package base.appservice.com.models.requests;

public class ApplicationVersionRequest {
    private final String platform;

    public ApplicationVersionRequest(String platform) {
        this.platform = platform;
    }
}
