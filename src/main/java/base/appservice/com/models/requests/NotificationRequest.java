/*
 * Body of the notification list and read calls. The two-argument form leaves id null, which Gson
 * omits from the JSON by default.
 */
package base.appservice.com.models.requests;

public class NotificationRequest {
    private final String token;
    private final String uuid;
    private final Long id;

    public NotificationRequest(String token, String uuid) {
        this(token, uuid, null);
    }

    public NotificationRequest(String token, String uuid, Long id) {
        this.token = token;
        this.uuid = uuid;
        this.id = id;
    }
}
