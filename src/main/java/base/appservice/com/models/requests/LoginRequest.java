/*
 * Body of the login call. Gson sends username and password as JSON fields of the same names.
 */
package base.appservice.com.models.requests;

public class LoginRequest {
    private final String username;
    private final String password;

    public LoginRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
