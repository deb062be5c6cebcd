/*
 * Tests ChildDetailRequest against a local MockWebServer. setUp starts the server, points the
 * api.base.url system property at it and stores a token in PrefsStore; tearDown clears the
 * property and shuts the server down. load starts a request with a callback that stores its
 * result, then polls by sleeping and idling the main looper until the callback fires. The tests
 * cover a decoded profile with its path and X-Token header, an errorCode header on a successful
 * response, and an HTTP 503.
 */
package com.renretia.smartbuddy.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.service.ApiResult;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.utils.PrefsStore;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The request/response path: a request class calls the API through Retrofit and decodes the answer. */
@RunWith(RobolectricTestRunner.class)
public class ChildDetailRequestTest {

    private final MockWebServer server = new MockWebServer();
    private Context context;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Points requests at this test's server; tearDown clears the property so that later tests
        // do not use a stopped server.
        System.setProperty("api.base.url", server.url("/").toString());
        context = RuntimeEnvironment.getApplication();
        // The stored token is expected to go out as the X-Token header, which the first test
        // checks.
        PrefsStore.getInstance(context).setXToken("token-1");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("api.base.url");
        server.shutdown();
    }

    private ApiResult<Child> load(int childId) throws InterruptedException {
        // A one-element array lets the anonymous callback store a result that the enclosing method
        // can read.
        final ApiResult<?>[] result = new ApiResult<?>[1];
        new ChildDetailRequest(context).withCallback(new ResultCallback<Child>() {
            @Override
            public void onResult(ApiResult<Child> r) {
                result[0] = r;
            }
        }).setChildId(childId);
        // Up to 500 rounds of 10 ms, about five seconds; each round idles the main looper so a
        // callback posted there can run. With no callback, load returns null and the calls on the
        // result throw.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The unchecked cast is kept here, since the array holds whatever the callback stored.
        @SuppressWarnings("unchecked") ApiResult<Child> r = (ApiResult<Child>) result[0];
        return r;
    }

    @Test
    public void decodesTheChildProfileAndSendsTheToken() throws Exception {
        // The body uses the keys cid and fullName, which the assertions read back through getId
        // and getName.
        server.enqueue(new MockResponse().setBody("{\"cid\":7,\"fullName\":\"Ann Lee\"}"));

        ApiResult<Child> result = load(7);

        // takeRequest returns the one recorded request so its path and header can be checked.
        RecordedRequest request = server.takeRequest();
        assertEquals("/child/7/profile", request.getPath());
        assertEquals("token-1", request.getHeader("X-Token"));
        assertEquals(7, result.getValue().getId());
        assertEquals("Ann Lee", result.getValue().getName());
    }

    @Test
    public void anErrorCodeHeaderOnA200WinsOverTheBody() throws Exception {
        // The body is valid JSON, yet the result must carry the header's code and message and no
        // value.
        server.enqueue(new MockResponse().setBody("{\"cid\":7}")
                .addHeader("errorCode", "1004").addHeader("errorMessage", "Token expired"));

        ApiResult<Child> result = load(7);

        assertEquals(1004, result.getCode());
        assertEquals("Token expired", result.getMessage());
        assertNull(result.getValue());
    }

    @Test
    public void aServerFailureReportsItsHttpCode() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(503));

        ApiResult<Child> result = load(7);

        assertEquals(503, result.getCode());
        // The expected message is the string resource formatted with the HTTP status as its
        // argument.
        assertEquals(context.getString(R.string.service_temporarily_unavailable, 503), result.getMessage());
    }
}
