package anne.gui;

/**
 * Stand-in for the node's data entry view, which is not part of this program: only its data
 * spaces.
 */
public class RelonDataEntry {
    public enum DATA_SPACE {
        ANNE
    }
}
