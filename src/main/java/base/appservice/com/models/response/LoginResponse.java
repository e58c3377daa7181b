/*
 * Reply of the login call; the token sits under data.token in the JSON.
 */
package base.appservice.com.models.response;

public class LoginResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String token;

        public String getToken() {
            return token;
        }
    }
}
