/*
 * Runs one HttpRequestTask under Robolectric from system properties: the URL, an optional method
 * (GET by default), an optional body, and one header for every property named header.NAME. The
 * listener prints the status line and body, the error message, or cancelled.
 */
package jp.obnotia.vamp.http;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs one request, as the README shows:
 * mvn -q test -Dtest=HttpRequestExample -Durl=URL [-Dmethod=POST] [-Dbody=TEXT] [-Dheader.NAME=VALUE ...]
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestExample {
    @Test
    public void run() throws Exception {
        // Sends Android log calls to the console so they show beside the printed result.
        ShadowLog.stream = System.out;
        Map<String, String> headers = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("header.")) {
                // The prefix is cut off, so -Dheader.X-Demo=1 becomes header X-Demo with value 1.
                headers.put(name.substring("header.".length()), System.getProperty(name));
            }
        }
        HttpRequestTask task = new HttpRequestTask(new URL(System.getProperty("url")),
                System.getProperty("method", "GET"), new HttpRequestTask.ResultListener() {
            public void onSuccess(HttpResponse response) {
                System.out.println(response.getStatusCode() + " " + response.getStatusMessage());
                System.out.println(response.getBody());
            }
            public void onError(Exception exception) {
                System.out.println("error: " + exception.getMessage());
            }
            public void onCancelled() {
                System.out.println("cancelled");
            }
        });
        task.setHeaders(headers);
        task.setBody(System.getProperty("body"));
        task.execute();
        // Blocks until the background work is done; the result callback runs only once the main
        // looper is idled below.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
