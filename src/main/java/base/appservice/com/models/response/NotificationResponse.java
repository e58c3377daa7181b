/*
 * Reply of the notification list call: data.items, each item with id, title and message.
 * NotificationAdapter shows title and message and sends the id back on a tap.
 */
package base.appservice.com.models.response;

import java.util.ArrayList;

public class NotificationResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * There is no initial list here, so a reply without items leaves this field null.
         */
        private ArrayList<Item> items;

        public ArrayList<Item> getItems() {
            return items;
        }

        public static class Item {
            private long id;
            private String title;
            private String message;

            public long getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public String getMessage() {
                return message;
            }
        }
    }
}
