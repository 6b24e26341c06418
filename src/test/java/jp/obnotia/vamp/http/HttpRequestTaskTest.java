/*
 * Tests HttpRequestTask against a local HttpServer started before each test and stopped after it.
 * The handler records each request's method, X-Demo header and body in received, then answers by
 * path: 304 without a body for /notmodified, 404 for /missing, 200 hello otherwise. Tests build
 * tasks with task(), drive them with run(), and compare received and results.
 */
package jp.obnotia.vamp.http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest {
    private HttpServer server;
    /**
     * Written from the server's handler thread, so it is a thread-safe list; results is filled
     * only by listener callbacks.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<String> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which task() reads back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A missing X-Demo header shows as null, as in "POST null a=1".
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Demo")
                    + " " + new String(exchange.getRequestBody().readAllBytes()));
            if (exchange.getRequestURI().getPath().equals("/notmodified")) {
                // Length -1 sends no body, and the return skips the Content-Type header, which the
                // 304 test relies on.
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            byte[] reply = (missing ? "no such page" : "hello").getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(missing ? 404 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The listener turns each outcome into one string: code, message and body on success, the
     * exception message on error, or cancelled.
     */
    private HttpRequestTask task(String path, String method) throws Exception {
        return new HttpRequestTask(new URL("http://127.0.0.1:" + server.getAddress().getPort() + path), method,
                new HttpRequestTask.ResultListener() {
                    public void onSuccess(HttpResponse response) {
                        results.add(response.getStatusCode() + " " + response.getStatusMessage() + " " + response.getBody());
                    }
                    public void onError(Exception exception) {
                        results.add(exception.getMessage());
                    }
                    public void onCancelled() {
                        results.add("cancelled");
                    }
                });
    }

    private void run(HttpRequestTask task) throws Exception {
        task.execute();
        try {
            task.get();
        } catch (CancellationException e) {
            // A cancelled task has no result; its report is still posted to the main looper.
        }
        // Runs the callbacks posted to the main looper; results fills only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getWithHeaderSucceeds() throws Exception {
        HttpRequestTask task = task("/hello", "GET");
        task.setHeaders(Map.of("X-Demo", "1"));
        run(task);
        // The empty request body leaves a trailing space after the header value.
        assertEquals(List.of("GET 1 "), received);
        assertEquals(List.of("200 OK hello"), results);
    }

    @Test
    public void postSendsItsBody() throws Exception {
        HttpRequestTask task = task("/hello", "POST");
        task.setBody("a=1");
        run(task);
        assertEquals(List.of("POST null a=1"), received);
        assertEquals(List.of("200 OK hello"), results);
    }

    @Test
    public void notFoundIsAnError() throws Exception {
        run(task("/missing", "GET"));
        // A 404 reaches onError rather than onSuccess, with the code in the message.
        assertEquals(List.of("Failed response code:404"), results);
    }

    @Test
    public void notModifiedWithoutContentTypeSucceeds() throws Exception {
        run(task("/notmodified", "GET"));
        // The body is empty rather than null, so the result ends with a space.
        assertEquals(List.of("304 Not Modified "), results);
    }

    @Test
    public void refusedConnectionIsAnError() throws Exception {
        HttpRequestTask task = task("/hello", "GET");
        server.stop(0);
        run(task);
        assertEquals(List.of("Failed to initialize HttpUrlConnection."), results);
    }

    @Test
    public void cancelledTaskReportsOnlyCancellation() throws Exception {
        HttpRequestTask task = task("/hello", "GET");
        // Cancelled before execute, so onCancelled is the only callback and get() throws the
        // CancellationException that run() catches.
        task.cancel(true);
        run(task);
        assertEquals(List.of("cancelled"), results);
    }
}
