/*
 * Configured with chained setters, then started with run on a shared pool or with execute on the
 * calling thread. execute opens the address from ServerAddress.resolve, adds headers, lets the
 * request processor write, and reads the status and body. It turns failures into
 * WebServiceFailedException, and only then passes the headers and body to the response processor.
 */
package com.brivitra.patientengagement.core.webservice;

import android.os.Handler;
import android.os.Looper;

import com.brivitra.patientengagement.core.mychartweb.HttpHeaderFieldsManager;

import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP call: the request processor writes the request, the response processor reads the
 * headers and body, and the listeners get the result or the failure on the main thread.
 * Every request carries the HttpHeaderFieldsManager headers; an anonymous request leaves out the
 * user's token.
 */
public class WebService<T> {
    /**
     * Applies to connecting and to reading separately, so one call can take longer than 30 seconds
     * in all.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * One pool serves every WebService, so at most four calls run at once and the rest queue.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(4);

    /**
     * When true, addHeaders leaves out the authenticator header.
     */
    private final boolean mAnonymous;
    private String mUrl;
    private String mUserAgent;
    /**
     * Defaults to a plain GET, which ignores setRequestBody unless a processor that writes the
     * body is set.
     */
    private IWebRequestProcessor mRequestProcessor = WebProcessorProvider.getProcessor(RequestFormat.Get);
    private IWebResponseProcessor<T> mResponseProcessor;
    private Object mRequestBody;
    private OnWebServiceCompleteListener<T> mCompleteListener;
    private OnWebServiceErrorListener mErrorListener;

    public WebService(boolean anonymous) {
        mAnonymous = anonymous;
    }

    public static Executor getExecutor() {
        return sExecutor;
    }

    public WebService<T> setUrl(String url) {
        mUrl = url;
        return this;
    }

    public WebService<T> setUserAgent(String userAgent) {
        mUserAgent = userAgent;
        return this;
    }

    public WebService<T> setRequestProcessor(IWebRequestProcessor requestProcessor) {
        mRequestProcessor = requestProcessor;
        return this;
    }

    public WebService<T> setResponseProcessor(IWebResponseProcessor<T> responseProcessor) {
        mResponseProcessor = responseProcessor;
        return this;
    }

    public WebService<T> setRequestBody(Object requestBody) {
        mRequestBody = requestBody;
        return this;
    }

    public WebService<T> setCompleteListener(OnWebServiceCompleteListener<T> completeListener) {
        mCompleteListener = completeListener;
        return this;
    }

    public WebService<T> setErrorListener(OnWebServiceErrorListener errorListener) {
        mErrorListener = errorListener;
        return this;
    }

    /**
     * Runs the call on the web service executor; the listeners are called on the main thread.
     */
    public void run() {
        // Bound to the main looper, so run can be called from any thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        sExecutor.execute(() -> {
            try {
                // Only WebServiceFailedException is caught here; execute wraps network,
                // HTTP-status and parse failures in it.
                T result = execute();
                mainHandler.post(() -> {
                    if (mCompleteListener != null) {
                        mCompleteListener.onWebServiceComplete(result);
                    }
                });
            } catch (WebServiceFailedException e) {
                mainHandler.post(() -> {
                    if (mErrorListener != null) {
                        mErrorListener.onWebServiceError(e);
                    }
                });
            }
        });
    }

    /**
     * Runs the call on the calling thread.
     */
    public T execute() throws WebServiceFailedException {
        HttpURLConnection connection;
        try {
            // A null or malformed URL, or one that cannot be opened, fails here with status 0.
            // String.valueOf writes a null URL as "null".
            connection = (HttpURLConnection) new URL(ServerAddress.resolve(mUrl)).openConnection();
        } catch (IOException | RuntimeException e) {
            throw new WebServiceFailedException(WebServiceExceptionType.NoNetworkConnectionError, 0, String.valueOf(mUrl), e);
        }
        // Stays 0 if the request fails before a status arrives, so the exception then carries 0.
        int status = 0;
        String body;
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Headers go on before the request processor runs, since request properties cannot
            // change once the connection is open.
            addHeaders(connection);
            mRequestProcessor.processRequest(connection, mRequestBody);
            status = connection.getResponseCode();
            // For error statuses the body is on the error stream; getInputStream throws for them.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            body = readAll(stream);
        } catch (IOException e) {
            throw new WebServiceFailedException(WebServiceExceptionType.NoNetworkConnectionError, status, mUrl, e);
        } finally {
            connection.disconnect();
        }
        // Checked before the general 400 rule, or 429 would be reported as a ServerError.
        if (status == 429) {
            throw new WebServiceFailedException(WebServiceExceptionType.TooManyRequestsError, status, body, null);
        }
        if (status >= 400) {
            throw new WebServiceFailedException(WebServiceExceptionType.ServerError, status, body, null);
        }
        // With no response processor, a successful call returns null and the body is dropped.
        if (mResponseProcessor == null) {
            return null;
        }
        try {
            mResponseProcessor.processHeaders(caseInsensitive(connection.getHeaderFields()));
            return mResponseProcessor.processResponse(body);
        } catch (Exception e) {
            // Any exception from the processor, checked or not, becomes a ParseError with the
            // original as its cause.
            throw new WebServiceFailedException(WebServiceExceptionType.ParseError, status, e.getMessage(), e);
        }
    }

    private void addHeaders(HttpURLConnection connection) {
        if (mUserAgent != null) {
            // The User-Agent is set first, so a User-Agent among the manager's fields replaces it.
            connection.setRequestProperty("User-Agent", mUserAgent);
        }
        for (Map.Entry<String, String> field : HttpHeaderFieldsManager.getInstance().getAllHttpHeaderFields().entrySet()) {
            if (!mAnonymous || !HttpHeaderFieldsManager.AUTHENTICATOR_HEADER.equals(field.getKey())) {
                connection.setRequestProperty(field.getKey(), field.getValue());
            }
        }
    }

    private static Map<String, List<String>> caseInsensitive(Map<String, List<String>> headerFields) {
        // Case-insensitive keys let processors find "content-type" and "Content-Type" alike; when
        // two keys differ only in case, the later one wins.
        Map<String, List<String>> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // CASE_INSENSITIVE_ORDER throws when it compares a null key, so the null key has to be
        // skipped.
        for (Map.Entry<String, List<String>> field : headerFields.entrySet()) {
            // The status line comes under a null key.
            if (field.getKey() != null) {
                fields.put(field.getKey(), field.getValue());
            }
        }
        return fields;
    }

    private static String readAll(InputStream stream) throws IOException {
        // getErrorStream can return null when there is no body, and that reads as an empty string.
        if (stream == null) {
            return "";
        }
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
