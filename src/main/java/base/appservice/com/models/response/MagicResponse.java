package base.appservice.com.models.response;

import java.util.ArrayList;

/**
 * The decrypted payload of the magic call: servers to try in turn at startup and the protocol to
 * reach them with.
 */
public class MagicResponse {
    private boolean _aads;
    private boolean magic_api_iran;
    private String magic_api_protocol;
    private ArrayList<ServerResponse.Data.Items> items = new ArrayList<>();

    public boolean get_aads() {
        return _aads;
    }

    public ArrayList<ServerResponse.Data.Items> getItems() {
        return items;
    }

    public boolean getMagic_api_iran() {
        return magic_api_iran;
    }

    public String getMagic_api_protocol() {
        return magic_api_protocol;
    }
}
