package anne.external_data;

import anne.utils.Conversions;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One websocket connection's subscription to one kind of chaindata: the annode mode it accepts,
 * its nid filters, and the helper strings (elid) that publishANTOR returns for a nid.
 */
public class Subscription {
    /**
     * null accepts every mode.
     */
    private Integer annode_mode = null;
    private final List<String> filter_props = new ArrayList<>();
    private final List<Long> filter_nids = new ArrayList<>();
    private final Map<Long, String> helper_strings = new HashMap<>();

    /**
     * The connection keeps each Subscription under its name.
     */
    public Subscription(String name) {
    }

    public void setAnnodeMode(int annode_mode) {
        this.annode_mode = annode_mode;
    }

    public boolean validMode(int mode) {
        return annode_mode == null || annode_mode == mode;
    }

    /**
     * Sets the first nid filter, replacing any.
     */
    public void setNidFilter(String prop, Long nid) {
        filter_props.clear();
        filter_nids.clear();
        addFilterNid(prop, nid);
    }

    public void addFilterNid(String prop, Long nid) {
        filter_props.add(prop);
        filter_nids.add(nid);
    }

    /**
     * True when there is no filter, or when for any filter the member prop of data (an unsigned
     * id string or a number) equals its nid.
     */
    public boolean filterPass(JsonObject data) {
        if (filter_nids.isEmpty()) {
            return true;
        }
        for (int i = 0; i < filter_nids.size(); i++) {
            if (filter_nids.get(i).equals(Conversions.getAsLongFromJSON(data, filter_props.get(i)))) {
                return true;
            }
        }
        return false;
    }

    public void addHelperReturnData(Long nid, String elid) {
        helper_strings.put(nid, elid);
    }

    public String getHelperString(Long nid) {
        return helper_strings.get(nid);
    }
}
