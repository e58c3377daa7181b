/*
 * Reply of the options call, parsed by Gson. Under data.system_settings sit twelve settings whose
 * field names match the JSON keys: ads, ads_status, protocol, support_email, ad_mob_id, app_open,
 * banner, native_id and four full_ keys. Every value is a String, so even status-like entries
 * arrive as text, and a key missing from the reply stays null.
 */
package base.appservice.com.models.response;

public class OptionResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private SystemSettings system_settings;

        public SystemSettings getSystem_settings() {
            return system_settings;
        }

        @Override
        public String toString() {
            // String concatenation calls the settings' toString, so this prints for example
            // "Data{system_settings=SystemSettings{ads=…, protocol=…}}", or "null" for the
            // settings when they are absent.
            return "Data{system_settings=" + system_settings + "}";
        }

        public static class SystemSettings {
            private String ads;
            private String ads_status;
            private String protocol;
            private String support_email;
            private String ad_mob_id;
            private String app_open;
            private String banner;
            private String native_id;
            private String full_splash;
            private String full_before_connect;
            private String full_after_connect;
            private String full_after_disconnect;

            public String getAds() {
                return ads;
            }

            public String getAds_status() {
                return ads_status;
            }

            public String getProtocol() {
                return protocol;
            }

            public String getSupport_email() {
                return support_email;
            }

            public String getAd_mob_id() {
                return ad_mob_id;
            }

            public String getApp_open() {
                return app_open;
            }

            public String getBanner() {
                return banner;
            }

            public String getNative_id() {
                return native_id;
            }

            public String getFull_splash() {
                return full_splash;
            }

            public String getFull_before_connect() {
                return full_before_connect;
            }

            public String getFull_after_connect() {
                return full_after_connect;
            }

            public String getFull_after_disconnect() {
                return full_after_disconnect;
            }

            @Override
            public String toString() {
                // Only ads and protocol appear, so logging these settings leaves out the ids and
                // the support email.
                return "SystemSettings{ads=" + ads + ", protocol=" + protocol + "}";
            }
        }
    }
}
