/*
 * Runs one blocking HTTP exchange through WebService and records its outcome in a CustomObject
 * that the instance keeps for its whole life. post and load only choose the format, the token use
 * and the body, then hand off to send. send resolves the URL through ServerAddress, sets the
 * caller's headers before the format's own request processing, and returns the response body
 * unparsed. A WebServiceFailedException becomes a false result with no body, and every call
 * overwrites the previous outcome, so one instance serves one request at a time.
 */
package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.webservice.ServerAddress;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

import java.net.URL;
import java.util.List;
import java.util.Map;

import epic.mychart.android.library.customobjects.CustomObject;

/**
 * A blocking request, for callers already off the main thread. Each call leaves its outcome and
 * response body in {@link #getResult()}.
 */
public class WebRequest {
    private final String mMethod;
    /**
     * The same object is returned by getResult on every call, so a reference taken earlier shows
     * the latest call's outcome.
     */
    private final CustomObject mResult = new CustomObject();

    /** @param method "POST" or "GET": how {@link #post} sends */
    public WebRequest(String method) {
        mMethod = method;
    }

    public CustomObject getResult() {
        return mResult;
    }

    /**
     * Sends body to url with this request's method (a POST carries it as JSON), with the extra
     * headers when there are any.
     */
    public void post(String url, String body, Map<String, String> headers) {
        // Any method other than POST, in any letter case, maps to the Get format: "post" gives
        // Json, while "PUT" gives Get.
        RequestFormat format = "POST".equalsIgnoreCase(mMethod) ? RequestFormat.Json : RequestFormat.Get;
        // false means not anonymous, so by load's rule the request carries the user's token.
        send(new WebService<String>(false), url, format, body, headers);
    }

    /**
     * Loads url with a GET; anonymous requests go without the user's token.
     */
    public void load(URL url, boolean anonymous) {
        send(new WebService<String>(anonymous), url.toString(), RequestFormat.Get, null, null);
    }

    private void send(WebService<String> webService, String url, RequestFormat format, String body, Map<String, String> headers) {
        webService.setUrl(ServerAddress.resolve(url))
                .setRequestBody(body)
                .setRequestProcessor((connection, requestBody) -> {
                    // Caller headers go onto the connection first, and then the format's processor
                    // handles the connection and the body.
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    WebProcessorProvider.getProcessor(format).processRequest(connection, requestBody);
                })
                .setResponseProcessor(new IWebResponseProcessor<String>() {
                    @Override
                    public void processHeaders(Map<String, List<String>> headerFields) {
                    }

                    @Override
                    public String processResponse(String response) {
                        // Response headers are ignored and the body is passed through as text.
                        return response;
                    }
                });
        try {
            // execute blocks until the exchange ends, and its return value becomes the result's
            // body.
            mResult.setResult(true, webService.execute());
        } catch (WebServiceFailedException e) {
            // Only WebServiceFailedException is caught here, so any other runtime exception
            // propagates and leaves the previous result in place.
            mResult.setResult(false, null);
        }
    }
}
