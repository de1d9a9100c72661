/*
 * Stands in for every server as the JVM's http proxy: a MockWebServer is started and
 * http.proxyHost/Port are pointed at it. Each request therefore carries its whole http URL in the
 * request line. The dispatcher runs on the server's thread; it records each request and answers
 * with the response registered for its path, or with 404. answer() must be called before the app
 * sends the request. body() polls through Wait.until, which also runs the main looper, while
 * count() reads the record once.
 */
package com.pelmelor.totalsearch;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.rules.ExternalResource;

/**
 * Plays both servers as the JVM's http proxy (the app's requests arrive with their whole URL):
 * answers by path, records every request, and puts the old proxy setting back afterwards.
 */
public class ProxyServer extends ExternalResource {

    private final MockWebServer server = new MockWebServer();
    /**
     * Concurrent collections are used because the dispatcher writes from the server thread while
     * the test thread registers answers and reads records.
     */
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private String oldHost;
    private String oldPort;

    public void answer(String path, String body) {
        answer(path, new MockResponse().setBody(body));
    }

    public void answer(String path, MockResponse response) {
        // A later answer for the same path replaces the earlier one, and the same response is
        // returned for every repeat request.
        answers.put(path, response);
    }

    /** Waits for the first request to host + path and returns its body. */
    public String body(final String hostAndPath) throws Exception {
        final RecordedRequest[] found = new RecordedRequest[1];
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                for (RecordedRequest request : requests) {
                    // A prefix match, so a longer path or an added query string still counts as
                    // the same target.
                    if (target(request).startsWith("http://" + hostAndPath)) {
                        found[0] = request;
                        return true;
                    }
                }
                return false;
            }
        });
        // The body buffer is cloned so that reading it does not drain it, and the same request can
        // be read again.
        return found[0].getBody().clone().readUtf8();
    }

    public int count(String hostAndPath) {
        int count = 0;
        for (RecordedRequest request : requests) {
            count += target(request).startsWith("http://" + hostAndPath) ? 1 : 0;
        }
        return count;
    }

    @Override
    protected void before() throws Throwable {
        // The previous values are kept so that after() can restore them, including "unset".
        oldHost = System.getProperty("http.proxyHost");
        oldPort = System.getProperty("http.proxyPort");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String path = target(request).replaceFirst("^http://[^/]+", "").split("\\?")[0];
                MockResponse answer = answers.get(path);
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // The port is known only after start(), so the properties are set afterwards.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @Override
    protected void after() {
        restore("http.proxyHost", oldHost);
        restore("http.proxyPort", oldPort);
        try {
            // Shutdown failures are swallowed so they cannot mask the test's own result.
            server.shutdown();
        } catch (Exception ignored) {
        }
    }

    /** The whole URL that a proxy request names. */
    private static String target(RecordedRequest request) {
        return request.getRequestLine().split(" ")[1];
    }

    private static void restore(String key, String value) {
        if (value == null) {
            // A property that had no value before is removed rather than set to null.
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
