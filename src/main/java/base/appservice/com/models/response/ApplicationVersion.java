/*
 * Reply of the version check. The nested data holds last_version, is_force_update and dl_url,
 * filled by Gson from keys that match these field names.
 */
package base.appservice.com.models.response;

import com.google.gson.annotations.SerializedName;

public class ApplicationVersion {
    /**
     * SerializedName links the JSON key data to this longer field name.
     */
    @SerializedName("data")
    private ApplicationVersionData applicationVersionData;

    public ApplicationVersionData getApplicationVersionData() {
        return applicationVersionData;
    }

    public static class ApplicationVersionData {
        private String last_version;
        private boolean is_force_update;
        private String dl_url;

        public String getLast_version() {
            return last_version;
        }

        public boolean isIs_force_update() {
            return is_force_update;
        }

        public String getDl_url() {
            return dl_url;
        }
    }
}
