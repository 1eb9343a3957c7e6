package anne.ALEXANNDRIA;

import anne.ANNE;
import anne.gui.RelonDataEntry;
import anne.utils.Conversions;

import brs.props.Props;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the node's file registry, which is not part of this program: the records are the
 * lines nid=path of the file that the setting a2a.fileRecords names.
 */
public class AnneFiles {
    private static final AnneFiles instance = new AnneFiles();

    public static AnneFiles getInstance() {
        return instance;
    }

    /**
     * The record of nid, or null. The records are read anew on each call, so fresh and the data
     * space change nothing here.
     */
    public AnneFileNDE getFileRecord(Long nid, boolean fresh, RelonDataEntry.DATA_SPACE dataSpace) {
        Path records = Path.of(ANNE.getPropertyService().getString(Props.A2A_FILE_RECORDS));
        if (nid == null || !Files.exists(records)) {
            return null;
        }
        try {
            for (String line : Files.readAllLines(records)) {
                String[] nidAndPath = line.split("=", 2);
                if (nidAndPath.length == 2 && nid.equals(Conversions.getSignedLong(nidAndPath[0]))) {
                    return new AnneFileNDE(nid, nidAndPath[1].trim());
                }
            }
            return null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
