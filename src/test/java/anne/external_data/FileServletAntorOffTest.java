/*
 * Checks that, with antor off, a nid whose record names a file that was never created gets status
 * 297 and its message. One peer is configured, so the 297 is caused by antor being off, not by a
 * lack of peers.
 */
package anne.external_data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import anne.TestNode;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class FileServletAntorOffTest {

    @Test
    void aMissingFileWithAntorOffGets297() throws Exception {
        Path records = Files.createTempFile("files", ".txt");
        Files.writeString(records, "42=" + records + ".missing\n");
        TestNode.start("a2a.antorProvider=false", "node.peers=2000", "a2a.fileRecords=" + records);
        HttpResponse<String> response = TestNode.get("/a2a/nid/42");
        assertEquals(297, response.statusCode());
        assertEquals("file nid 42 doees not exist on this annode and antor is turned off. code:297", response.body());
    }
}
