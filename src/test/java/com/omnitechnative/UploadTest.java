/*
 * Uploads a 5-byte temporary file through FileUploadModule to the local ApiServer. It checks the
 * immediate start callback, then the FileUploadResult event for a good upload, for a path the
 * server does not serve, and for a missing file.
 */
package com.omnitechnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Test
    public void uploadSendsTheFileAndReportsTheAnswer() throws Exception {
        ApiServer server = ApiServer.start(0, "stubs/booths.tsv");
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4, 5});
        String url = "http://127.0.0.1:" + server.port();
        JsHost host = new JsHost();
        // The server reports headers as HttpServer stores them, with only the first letter
        // capitalized, so X-Upload-Key comes back as X-upload-key.
        host.call("FileUploadModule.uploadFile", url + "/upload", file.getPath(), "photo", "image/jpeg", "{\"X-Upload-Key\": \"k1\"}");
        assertEquals("success [Upload File: start]", host.last());
        // The result event comes only after the host is idled; the call itself gives just the
        // start callback.
        host.idle(1500);
        assertTrue(host.last(), host.last().matches("event \\[FileUploadResult, \\{(?=.*statusCode=200)(?=.*success=true)"
                + "(?=.*\"field\": \"photo\")(?=.*\"contentType\": \"image/jpeg\")(?=.*\"bytes\": 5)(?=.*\"X-upload-key\": \"k1\").*"));

        // No server context matches /nowhere, so HttpServer answers 404 and the event must report
        // success=false.
        host.call("FileUploadModule.uploadFile", url + "/nowhere", file.getPath(), "photo", "image/jpeg", "{}");
        host.idle(1500);
        assertTrue(host.last(), host.last().matches("event \\[FileUploadResult, \\{(?=.*statusCode=404)(?=.*success=false).*"));

        host.call("FileUploadModule.uploadFile", url + "/upload", file.getPath() + ".missing", "photo", "image/jpeg", "{}");
        // A missing file must fail at once with an error callback, with no upload event to wait
        // for.
        assertTrue(host.last(), host.last().startsWith("error ["));
        server.stop();
    }
}
