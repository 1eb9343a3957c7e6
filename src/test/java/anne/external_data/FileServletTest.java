/*
 * Serves a temporary folder tree through a node started once before all tests, and checks
 * statuses, bodies and content types. Every file the tests request is created in startNode, so the
 * tests depend on that layout.
 */
package anne.external_data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.TestNode;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Files by nid, neuron and cache path, and PHP pages, with antor on and one peer.
 */
class FileServletTest {

    @BeforeAll
    static void startNode() throws Exception {
        Path dir = Files.createTempDirectory("a2a");
        Files.createDirectories(dir.resolve("neurons/1/2"));
        Files.writeString(dir.resolve("neurons/1/2/n.txt"), "neuron");
        Files.createDirectories(dir.resolve("cache"));
        Files.writeString(dir.resolve("cache/c.png"), "png");
        Files.writeString(dir.resolve("outside.txt"), "secret");
        // link.txt lies inside cache but resolves to a file outside it, and a request for it must
        // be refused with 444 "invalid path.".
        Files.createSymbolicLink(dir.resolve("cache/link.txt"), dir.resolve("outside.txt"));
        Files.writeString(dir.resolve("stored.txt"), "stored file");
        // The records map nid -1, written unsigned, to an existing file, and 42 to a file that is
        // never created, so a request for 42 starts antor.
        Files.writeString(dir.resolve("files.txt"), "18446744073709551615=" + dir.resolve("stored.txt") + "\n42="
                + dir.resolve("missing.bin") + "\n");
        Files.createDirectories(dir.resolve("www"));
        Files.writeString(dir.resolve("www/sum.php"), "<?php echo 'sum=' . (2 + 3);");
        // fails.php exits with status 3, which the servlet is expected to answer with 500 "PHP
        // execution failed".
        Files.writeString(dir.resolve("www/fails.php"), "<?php exit(3);");
        Files.createDirectories(dir.resolve("apps"));
        Files.writeString(dir.resolve("apps/app.php"), "<?php echo 'app';");
        TestNode.start("a2a.antorProvider=true", "node.peers=2000",
                "a2a.neuronDir=" + dir.resolve("neurons"), "a2a.cacheDir=" + dir.resolve("cache"),
                "a2a.fileRecords=" + dir.resolve("files.txt"), "php.resourcePath=" + dir.resolve("www"),
                "php.folderAliases=/app/=" + dir.resolve("apps"));
    }

    private static void assertAnswer(int status, String body, String path) throws Exception {
        HttpResponse<String> response = TestNode.get(path);
        assertEquals(status, response.statusCode(), path);
        // Bodies are checked by containment, so text around the expected message may vary.
        assertTrue(response.body().contains(body), response.body());
    }

    @Test
    void nidServesTheRecordsFileOrStartsAntor() throws Exception {
        assertAnswer(200, "stored file", "/a2a/nid/18446744073709551615");
        assertAnswer(277, "antor initiated for nid 42 code:277", "/a2a/nid/42");
        // The first request for 42 sends an antorRequest to peer 2000; the second finds that
        // transfer still running and gets 287.
        assertTrue(TestNode.printedSoon("to peer 2000: {\"requestType\":\"antorRequest\",\"nid\":\"42\""));
        assertAnswer(287, "antor for nid 42 is already running code:287", "/a2a/nid/42");
        // 43 has no record and x is not a number; both get 400.
        assertAnswer(400, "Invalid file nid", "/a2a/nid/43");
        assertAnswer(400, "Invalid file nid", "/a2a/nid/x");
    }

    @Test
    void neuronAndCachePathsServeTheirFiles() throws Exception {
        HttpResponse<String> neuron = TestNode.get("/a2a/a2a_neurons/1/2/n.txt");
        assertEquals("neuron", neuron.body());
        assertEquals("text/plain", neuron.headers().firstValue("Content-Type").get());
        HttpResponse<String> cached = TestNode.get("/a2a/a2a_cache/c.png");
        assertEquals("png", cached.body());
        assertEquals("image/png", cached.headers().firstValue("Content-Type").get());
    }

    @Test
    void pathErrorsGetTheirCodes() throws Exception {
        assertAnswer(444, "invalid path.", "/a2a/a2a_cache/link.txt");
        // a2a_neurons paths need two folder levels before the file, as in 1/2/n.txt; a path with
        // one level gets 444.
        assertAnswer(444, "invalid path parts length.", "/a2a/a2a_neurons/1/n.txt");
        assertAnswer(400, "must be a2a_neurons or a2a_cache here", "/a2a/other/x");
        // nid takes one part only, so a longer path fails the same prefix check as an unknown
        // folder.
        assertAnswer(400, "must be a2a_neurons or a2a_cache here", "/a2a/nid/1/2/3");
        assertAnswer(404, "file not found", "/a2a/a2a_cache/none.png");
        assertAnswer(404, "file not found", "/a2a/a2a_neurons/1/2/none.png");
    }

    @Test
    void phpScriptsRun() throws Exception {
        HttpResponse<String> page = TestNode.get("/sum.php");
        // The page output ends with a newline and is served with an HTML content type.
        assertEquals("sum=5\n", page.body());
        assertEquals("text/html;charset=utf-8", page.headers().firstValue("Content-Type").get());
        assertAnswer(200, "app", "/app/app.php");
        assertAnswer(404, "PHP file not found", "/none.php");
        assertAnswer(500, "PHP execution failed", "/fails.php");
    }
}
