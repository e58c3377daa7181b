/*
 * Reply of the servers and magic calls. The decrypted Data supplies the list that ServerAdapter
 * shows and OfflineDataManager stores. An Items object is identified by its id alone, so equality
 * and hashing ignore every other field.
 */
package base.appservice.com.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The server list. The plain data part may be empty: the list travels in data_encrypted, which
 * AES256Manager decrypts into a Data.
 */
public class ServerResponse {
    private Data data;
    @SerializedName("data_encrypted")
    private String dataEncrypted;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public String getDataEncrypted() {
        return dataEncrypted;
    }

    public static class Data {
        /**
         * Starts as an empty list, and Gson keeps it when the JSON has no items, so a parsed Data
         * never hands out null here.
         */
        private ArrayList<Items> items = new ArrayList<>();

        public ArrayList<Items> getItems() {
            return items;
        }

        @Override
        public String toString() {
            // Prints only the count, for example "Data{items=12}", so the output carries no
            // addresses, configs or SSH credentials.
            return "Data{items=" + items.size() + "}";
        }

        /**
         * One VPN server: where it is, and what each tunnel needs to reach it. config is the
         * OpenVPN profile; stunnel_port and the ssh_ fields serve the Stunnel and SSH tunnels.
         */
        public static class Items {
            private long id;
            private String flag;
            private Country country;
            private String city;
            /**
             * Kept as a double; ServerAdapter truncates it for display.
             */
            private double ping;
            private boolean is_fast;
            private String ip;
            private int openvpn_port;
            private int stunnel_port;
            private int ssh_port;
            private String ssh_username;
            private String ssh_password;
            private String config;

            public long getId() {
                return id;
            }

            public String getFlag() {
                return flag;
            }

            public Country getCountry() {
                return country;
            }

            public String getCity() {
                return city;
            }

            public double getPing() {
                return ping;
            }

            public boolean isFast() {
                return is_fast;
            }

            public String getIp() {
                return ip;
            }

            public int getOpenvpn_port() {
                return openvpn_port;
            }

            public int getStunnel_port() {
                return stunnel_port;
            }

            public int getSsh_port() {
                return ssh_port;
            }

            public String getSsh_username() {
                return ssh_username;
            }

            public String getSsh_password() {
                return ssh_password;
            }

            public String getConfig() {
                return config;
            }

            @Override
            public boolean equals(Object o) {
                // Matches by id only, so two Items parsed separately, such as one from saved JSON
                // and one from a fresh list, are equal when their ids match; null or another type
                // gives false.
                return o instanceof Items && ((Items) o).id == id;
            }

            @Override
            public int hashCode() {
                // Built from the id alone, which keeps it consistent with equals.
                return Long.hashCode(id);
            }

            /**
             * The country's name, lat and lng, all kept as strings as received.
             */
            public static class Country {
                private String name;
                private String lat;
                private String lng;

                public String getName() {
                    return name;
                }

                public String getLat() {
                    return lat;
                }

                public String getLng() {
                    return lng;
                }
            }
        }
    }
}
