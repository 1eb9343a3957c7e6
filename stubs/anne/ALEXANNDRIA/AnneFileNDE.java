package anne.ALEXANNDRIA;

import anne.utils.Conversions;

import com.google.gson.JsonObject;

import java.io.File;

/**
 * Stand-in for the node's file record, which is not part of this program: a file's nid and its
 * path on this node.
 */
public class AnneFileNDE {
    private final Long nid;
    private final String path;

    public AnneFileNDE(Long nid, String path) {
        this.nid = nid;
        this.path = path;
    }

    public Long getNid() {
        return nid;
    }

    public String getNidLongstr() {
        return Conversions.getUnsignedString(nid);
    }

    public String getPath() {
        return path;
    }

    public JsonObject getJOForSocket() {
        JsonObject jo = new JsonObject();
        jo.addProperty("nid", getNidLongstr());
        jo.addProperty("name", new File(path).getName());
        return jo;
    }
}
