/*
 * Reply of the notifications/read call, parsed by Gson into its one success field.
 */
package base.appservice.com.models.response;

public class NotificationReadResponse {
    private boolean success;
}
