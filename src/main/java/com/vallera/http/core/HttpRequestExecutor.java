/*
 * Runs HTTP requests over HttpURLConnection as an interceptor, retrying failed attempts and
 * reporting each attempt to registered handlers. intercept hands a request to executeWithRetry,
 * which works out the retry count and calls doRequest once per attempt until a response reports
 * success. doRequest configures the connection through applyTimeouts, applySslSettings and
 * applyHeaders, writes any POST body, and reads the whole reply into a UTF-8 string, checking the
 * request's stop flag between these stages. Each attempt fires onHttpStart and then onHttpEnd on
 * whichever path it leaves by, with onHttpRetry fired before each repeat, using the shared handler
 * list filled by addHandler.
 */
package com.vallera.http.core;

import android.text.TextUtils;

import com.vallera.comm.CTILog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ConnectTimeoutException;

class HttpRequestExecutor implements Interceptor {

    /**
     * Upper bound on retries after the first attempt; both the manager's and the request's retry
     * counts are clamped to it.
     */
    private static final int DEF_RETRY_TIME = 5;

    /**
     * Connect timeout in milliseconds, used when neither the manager nor the request supplies a
     * positive value.
     */
    private static final int DEF_CONNECT_TIME_OUT = 15 * 1000;

    /**
     * Read timeout in milliseconds, with the same fallback rule as the connect timeout.
     */
    private static final int DEF_READ_TIME_OUT = 15 * 1000;

    /**
     * Holds HttpHandler instances in registration order; the list is raw, so each element is cast
     * back to HttpHandler when it is notified.
     */
    private final ArrayList handlers = new ArrayList();

    /**
     * Supplies the default retry count and timeouts; when it is null, the class constants apply
     * instead.
     */
    private final NetworkManager networkManager;

    HttpRequestExecutor(NetworkManager networkManager) {
        this.networkManager = networkManager;
    }

    /**
     * Tells every handler that attempt number retryTime of maxRetryTime is about to start, passing
     * the response of the attempt that just failed.
     */
    private void notifyRetry(int retryTime, int maxRetryTime, Request request, Response response) {
        if (this.handlers.size() == 0) {
            return;
        }
        Iterator iterator = this.handlers.iterator();
        while (iterator.hasNext()) {
            HttpHandler handler = (HttpHandler) iterator.next();
            handler.onHttpRetry(retryTime, maxRetryTime, request, response);
        }
    }

    /**
     * Called once at the beginning of every attempt with a non-null request, before any connection
     * is opened.
     */
    private void notifyStart(Request request) {
        if (this.handlers.size() == 0) {
            return;
        }
        Iterator iterator = this.handlers.iterator();
        while (iterator.hasNext()) {
            HttpHandler handler = (HttpHandler) iterator.next();
            handler.onHttpStart(request);
        }
    }

    /**
     * Paired with notifyStart: every attempt that called notifyStart reaches this on each of its
     * exit paths, including the Throwable branch that rethrows.
     */
    private void notifyEnd(Request request, Response response) {
        if (this.handlers.size() == 0) {
            return;
        }
        // end callbacks run in reverse registration order
        ListIterator iterator = this.handlers.listIterator(this.handlers.size());
        while (iterator.hasPrevious()) {
            HttpHandler handler = (HttpHandler) iterator.previous();
            handler.onHttpEnd(request, response);
        }
    }

    /**
     * Closes each non-null stream on its own, so a failure while closing the input still lets the
     * output be flushed and closed; exceptions are printed and swallowed.
     */
    private void closeStreams(InputStream inputStream, OutputStream outputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Performs one attempt and does not throw for ordinary exceptions: each failure is stored in
     * response.exception and the partial response is returned. isFinal marks the last attempt, and
     * only then does a non-200 code set request.isAllRetriesFailed. A null request returns an
     * empty Response without notifying handlers.
     */
    private Response doRequest(Request request, boolean isFinal) {
        ByteArrayOutputStream outputStream = null;
        InputStream inputStream = null;
        HttpURLConnection connection = null;

        // These are declared outside the try so that the log lines in every catch branch can print
        // them, even when the failure happens before they are filled.
        String urlString = "";

        String params = "";
        Response response = new Response();
        if (request == null) {
            return response;
        }
        response.setRequest(request);
        notifyStart(request);
        // Per-attempt start mark; currentTryTimeConsume on every exit is measured from here, while
        // request.startTime in executeWithRetry spans all attempts.
        request.currentTryTime = System.currentTimeMillis();
        try {
            request.resetGetOutputStreamTimeAndGetInputStreamTime();
            urlString = request.getFullURLString();
            if (!TextUtils.isEmpty(urlString)) {
                URLConnection urlConnection = new URL(urlString).openConnection();
                // URL schemes that are not HTTP yield another URLConnection type; those fall
                // through to the exit after this block with no request sent.
                if ((urlConnection != null) && ((urlConnection instanceof HttpURLConnection))) {
                    connection = (HttpURLConnection) urlConnection;

                    // Exposes the live connection on the request while the attempt runs; every
                    // exit path sets it back to null.
                    request.httpURLConnection = connection;

                    connection.setUseCaches(false);

                    // Redirects are not followed, so a 3xx comes back as a non-200 response. It is
                    // read from the input stream and counts as a failure on the final attempt.
                    connection.setInstanceFollowRedirects(false);

                    // All configuration happens here, before the method is set and before any
                    // stream is opened, while the connection is not yet connected.
                    applyTimeouts(connection, request);

                    applySslSettings(connection, request);

                    applyHeaders(connection, request);

                    connection.setDoInput(true);

                    // Built for every request type, but written into the body only for POST
                    // requests that have parameters; for GET it is only logged.
                    params = request.constructAllParams();
                    if (request.isPostRequest()) {
                        connection.setRequestMethod("POST");

                        connection.setDoOutput(true);
                        if (request.hasParameters()) {
                            if (!TextUtils.isEmpty(params)) {
                                // The length comes from the encoded bytes, not the string. For
                                // params a=é the string has 3 characters but UTF-8 gives 4 bytes,
                                // and Content-Length must match what fixed-length streaming sends.
                                byte[] postData = params.getBytes("UTF-8");
                                int postDataLength = postData.length;
                                connection.setRequestProperty("Content-Length", String
                                        .valueOf(postDataLength));
                                // Fixed-length mode sends the body without buffering it in the
                                // connection and commits the request to exactly postDataLength
                                // bytes.
                                connection.setFixedLengthStreamingMode(postDataLength);
                                // This mark is taken before the stop check, so
                                // currentGetOutputStreamTime covers the check, getOutputStream and
                                // the write together.
                                long startTime = System.currentTimeMillis();
                                // First stop check: a request stopped here returns before
                                // getOutputStream, so no body is sent, and both streams are still
                                // null.
                                if (request.isStopped()) {
                                    closeStreams(inputStream, outputStream);

                                    connection.disconnect();
                                    request.httpURLConnection = null;
                                    request.currentTryTimeConsume = (System.currentTimeMillis() - request.currentTryTime);
                                    // On this path responseCode has not been read from the
                                    // connection yet, so on the final attempt the flag depends
                                    // only on the code a new Response starts with.
                                    if ((isFinal) && (response.responseCode != 200)) {
                                        request.isAllRetriesFailed = true;
                                    }
                                    notifyEnd(request, response);

                                    CTILog.d("HTTP", "Network response url = " + urlString);
                                    CTILog.d("HTTP", "Network response param = " + params);
                                    CTILog.d("HTTP", "Network response code = " + response.responseCode);
                                    CTILog.d("HTTP", "Network response message = " + response.content);

                                    CTILog.i("HTTP", "Network response exception = " + response.exception + " " +
                                            "Is " + "stop = " + request.isStopped());
                                    return response;
                                }
                                DataOutputStream dos = new DataOutputStream(connection
                                        .getOutputStream());

                                dos.write(postData);
                                long timeConsume = System.currentTimeMillis() - startTime;
                                request.currentGetOutputStreamTime = timeConsume;

                                dos.flush();
                                try {
                                    dos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (request.isGetRequest()) {
                        // Requests that are neither POST nor GET keep HttpURLConnection's default
                        // method, GET.
                        connection.setRequestMethod("GET");
                    }
                    // Second stop check, after any body is sent but before getResponseCode, the
                    // call that waits for the server's reply.
                    if (request.isStopped()) {
                        closeStreams(inputStream, outputStream);

                        connection.disconnect();
                        request.httpURLConnection = null;
                        request.currentTryTimeConsume = (System.currentTimeMillis() - request.currentTryTime);
                        if ((isFinal) && (response.responseCode != 200)) {
                            request.isAllRetriesFailed = true;
                        }
                        notifyEnd(request, response);

                        CTILog.d("HTTP", "Network response url = " + urlString);
                        CTILog.d("HTTP", "Network response param = " + params);
                        CTILog.d("HTTP", "Network response code = " + response.responseCode);
                        CTILog.d("HTTP", "Network response message = " + response.content);

                        CTILog.i("HTTP", "Network response exception = " + response.exception + " " +
                                "Is " + "stop = " + request.isStopped());
                        return response;
                    }
                    // The code is stored on the response before the streams are touched, so a
                    // later stop or read failure still reports it; a 3xx lands in the else branch
                    // below.
                    int responseCode = response.responseCode = connection.getResponseCode();
                    long readStartTime = System.currentTimeMillis();
                    // responses of 400 and above carry their body in the error stream
                    if (responseCode >= 400) {
                        inputStream = connection.getErrorStream();
                    } else {
                        inputStream = connection.getInputStream();
                    }
                    // Third stop check, after the stream is obtained but before any bytes are
                    // read, so content keeps the value it had when the Response was created.
                    if (request.isStopped()) {
                        closeStreams(inputStream, null);

                        connection.disconnect();
                        request.httpURLConnection = null;
                        request.currentTryTimeConsume = (System.currentTimeMillis() - request.currentTryTime);
                        if ((isFinal) && (response.responseCode != 200)) {
                            request.isAllRetriesFailed = true;
                        }
                        notifyEnd(request, response);

                        CTILog.d("HTTP", "Network response url = " + urlString);
                        CTILog.d("HTTP", "Network response param = " + params);
                        CTILog.d("HTTP", "Network response code = " + response.responseCode);
                        CTILog.d("HTTP", "Network response message = " + response.content);

                        CTILog.i("HTTP", "Network response exception = " + response.exception + " " +
                                "Is " + "stop = " + request.isStopped());
                        return response;
                    }
                    // Covers only obtaining the stream after getResponseCode returned, not reading
                    // the body.
                    request.currentGetInputStreamTime = System.currentTimeMillis() - readStartTime;
                    outputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    // With a 1024-byte buffer read never returns 0, so the <= 0 test ends the loop
                    // only when read returns -1 at end of stream.
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read <= 0) {
                            break;
                        }
                        outputStream.write(buffer, 0, read);
                    }
                    // The body is decoded as UTF-8 whatever charset the server declares.
                    response.content = new String(outputStream.toByteArray(), "UTF-8");

                    closeStreams(inputStream, outputStream);

                    connection.disconnect();
                    request.httpURLConnection = null;
                    request.currentTryTimeConsume = (System.currentTimeMillis() - request.currentTryTime);
                    // A completed attempt still counts as failed on the final try when the code is
                    // not 200, for example a 404, or a 302 because redirects are not followed.
                    if ((isFinal) && (response.responseCode != 200)) {
                        request.isAllRetriesFailed = true;
                    }
                    notifyEnd(request, response);

                    CTILog.d("HTTP", "Network response url = " + urlString);
                    CTILog.d("HTTP", "Network response param = " + params);
                    CTILog.d("HTTP", "Network response code = " + response.responseCode);
                    CTILog.d("HTTP", "Network response message = " + response.content);

                    CTILog.i("HTTP", "Network response exception = " + response.exception + " " +
                            "Is " + "stop = " + request.isStopped());
                    return response;
                }
            }
            // Reached only when the URL is empty or the connection is not an HttpURLConnection;
            // nothing was sent, and responseCode keeps the value a new Response starts with.
            closeStreams(null, outputStream);

            request.httpURLConnection = null;
            request.currentTryTimeConsume = (System.currentTimeMillis() - request.currentTryTime);
            if ((isFinal) && (response.responseCode != 200)) {
                request.isAllRetriesFailed = true;
            }
            notifyEnd(request, response);

            CTILog.d("HTTP", "Network response url = " + urlString);
            CTILog.d("HTTP", "Network response param = " + params);
            CTILog.d("HTTP", "Network response code = " + response.responseCode);
            CTILog.d("HTTP", "Network response message = " + response.content);

            CTILog.i("HTTP", "Network response exception = " + response.exception + " " +
                    "Is " + "stop = " + request.isStopped());
            return response;
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            response.exception = e;
            closeStreams(inputStream, outputStream);
            if (connection != null) {
                connection.disconnect();
            }
            request.httpURLConnection = null;
            request.currentTryTimeConsume = (System.currentTimeMillis() - request.currentTryTime);
            if ((isFinal) && (response.responseCode != 200)) {
                request.isAllRetriesFailed = true;
            }
            notifyEnd(request, response);

            CTILog.d("HTTP", "Network response url = " + urlString);
            CTILog.d("HTTP", "Network response param = " + params);
            CTILog.d("HTTP", "Network response code = " + response.responseCode);
            CTILog.d("HTTP", "Network response message = " + response.content);

            CTILog.i("HTTP", "Network response exception = " + response.exception + " " +
                    "Is " + "stop = " + request.isStopped());
            return response;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            response.exception = e;
            closeStreams(inputStream, outputStream);
            if (connection != null) {
                connection.disconnect();
            }
            request.httpURLConnection = null;
            request.currentTryTimeConsume = (System.currentTimeMillis() - request.currentTryTime);
            if ((isFinal) && (response.responseCode != 200)) {
                request.isAllRetriesFailed = true;
            }
            notifyEnd(request, response);

            CTILog.d("HTTP", "Network response url = " + urlString);
            CTILog.d("HTTP", "Network response param = " + params);
            CTILog.d("HTTP", "Network response code = " + response.responseCode);
            CTILog.d("HTTP", "Network response message = " + response.content);

            CTILog.i("HTTP", "Network response exception = " + response.exception + " " +
                    "Is " + "stop = " + request.isStopped());
            return response;
        } catch (IOException e) {
            e.printStackTrace();
            response.exception = e;
            closeStreams(inputStream, outputStream);
            if (connection != null) {
                connection.disconnect();
            }
            request.httpURLConnection = null;
            request.currentTryTimeConsume = (System.currentTimeMillis() - request.currentTryTime);
            if ((isFinal) && (response.responseCode != 200)) {
                request.isAllRetriesFailed = true;
            }
            notifyEnd(request, response);

            CTILog.d("HTTP", "Network response url = " + urlString);
            CTILog.d("HTTP", "Network response param = " + params);
            CTILog.d("HTTP", "Network response code = " + response.responseCode);
            CTILog.d("HTTP", "Network response message = " + response.content);

            CTILog.i("HTTP", "Network response exception = " + response.exception + " " +
                    "Is " + "stop = " + request.isStopped());
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            response.exception = e;
            closeStreams(inputStream, outputStream);
            if (connection != null) {
                connection.disconnect();
            }
            request.httpURLConnection = null;
            request.currentTryTimeConsume = (System.currentTimeMillis() - request.currentTryTime);
            if ((isFinal) && (response.responseCode != 200)) {
                request.isAllRetriesFailed = true;
            }
            notifyEnd(request, response);

            CTILog.d("HTTP", "Network response url = " + urlString);
            CTILog.d("HTTP", "Network response param = " + params);
            CTILog.d("HTTP", "Network response code = " + response.responseCode);
            CTILog.d("HTTP", "Network response message = " + response.content);

            CTILog.i("HTTP", "Network response exception = " + response.exception + " " +
                    "Is " + "stop = " + request.isStopped());
            return response;
        } catch (Throwable e) {
            closeStreams(inputStream, outputStream);
            if (connection != null) {
                connection.disconnect();
            }
            request.httpURLConnection = null;
            request.currentTryTimeConsume = (System.currentTimeMillis() - request.currentTryTime);
            if ((isFinal) && (response.responseCode != 200)) {
                request.isAllRetriesFailed = true;
            }
            notifyEnd(request, response);

            CTILog.d("HTTP", "Network response url = " + urlString);
            CTILog.d("HTTP", "Network response param = " + params);
            CTILog.d("HTTP", "Network response code = " + response.responseCode);
            CTILog.d("HTTP", "Network response message = " + response.content);

            CTILog.i("HTTP", "Network response exception = " + response.exception + " " +
                    "Is " + "stop = " + request.isStopped());
            throw e;
        }
    }

    /**
     * Decides how many retries follow the first attempt and runs attempts until one reports
     * isSuccess; otherwise it returns the last response. Example: a manager value of 8 is clamped
     * to 5; a request maxRetryTime of 2 then overrides it, giving 3 attempts, while -1 leaves the
     * manager's 5.
     */
    private Response executeWithRetry(Request request) {
        Response response = new Response();
        if (request == null) {
            return response;
        }
        response.setRequest(request);
        // Spans the whole retry sequence, unlike the per-attempt currentTryTime set in doRequest.
        request.startTime = System.currentTimeMillis();
        int currentRetryModeTime = 0;
        if (this.networkManager != null) {
            currentRetryModeTime = this.networkManager.getRetryTimes();
            if (currentRetryModeTime > DEF_RETRY_TIME) {
                currentRetryModeTime = DEF_RETRY_TIME;
            } else if (currentRetryModeTime < 0) {
                currentRetryModeTime = 0;
            }
        }
        // Any request value from 0 to 5 wins over the manager, including 0, which turns retries
        // off; only negative values defer to the manager.
        int curRequestRetryTime = request.maxRetryTime;
        if ((curRequestRetryTime <= DEF_RETRY_TIME) && (curRequestRetryTime >= 0)) {
            currentRetryModeTime = curRequestRetryTime;
        } else if (curRequestRetryTime > DEF_RETRY_TIME) {
            currentRetryModeTime = DEF_RETRY_TIME;
        }
        // With zero retries the first attempt is already final, so its failure sets
        // isAllRetriesFailed.
        Response currentResponse = doRequest(request, currentRetryModeTime <= 0);
        if ((currentResponse != null) && (currentResponse.isSuccess())) {
            return currentResponse;
        }
        // retryTimes and the retry callback count from 1. With 3 retries only i == 2 passes
        // isFinal true, so exactly one attempt in the sequence is final.
        for (int i = 0; i < currentRetryModeTime; i++) {
            request.retryTimes = (i + 1);
            notifyRetry(i + 1, currentRetryModeTime, request, currentResponse);
            currentResponse = doRequest(request, i == currentRetryModeTime - 1);
            if ((currentResponse != null) && (currentResponse.isSuccess())) {
                return currentResponse;
            }
        }
        return currentResponse;
    }

    /**
     * Copies each header onto the connection and skips entries whose key is null or empty. A later
     * setRequestProperty with the same key, such as Content-Length in doRequest, replaces the
     * value set here.
     */
    private void applyHeaders(HttpURLConnection urlConn, Request request) {
        if (request == null) {
            return;
        }
        HashMap headers = request.getHttpHeaders();
        if (headers == null) {
            return;
        }
        if (headers.size() <= 0) {
            return;
        }
        Iterator iterator = headers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String headerKey = (String) entry.getKey();
            String headerValue = (String) entry.getValue();
            if (!TextUtils.isEmpty(headerKey)) {
                urlConn.setRequestProperty(headerKey, headerValue);
            }
        }
    }

    /**
     * Precedence runs from a positive per-request value, to the manager's value, to the 15-second
     * default when the result is not positive. Example: manager connectTimeout 0 and request 0
     * give 15000 ms, while a request value of 5000 gives 5000 whatever the manager holds.
     */
    private void applyTimeouts(HttpURLConnection urlConn, Request request) {
        if (urlConn == null) {
            return;
        }
        int connectTime = DEF_CONNECT_TIME_OUT;
        int readTime = DEF_READ_TIME_OUT;
        if (this.networkManager != null) {
            connectTime = this.networkManager.connectTimeout;
            readTime = this.networkManager.readTimeout;
        }
        if (request != null) {
            int curRequestConnectTime = request.connectTimeout;
            if (curRequestConnectTime > 0) {
                connectTime = curRequestConnectTime;
            }
        }
        if (request != null) {
            int curRequestReadTime = request.readTimeout;
            if (curRequestReadTime > 0) {
                readTime = curRequestReadTime;
            }
        }
        if (readTime <= 0) {
            readTime = DEF_READ_TIME_OUT;
        }
        if (connectTime <= 0) {
            connectTime = DEF_CONNECT_TIME_OUT;
        }
        urlConn.setConnectTimeout(connectTime);
        urlConn.setReadTimeout(readTime);
    }

    /**
     * Acts only on https requests whose connection really is an HttpsURLConnection; a custom
     * verifier or socket factory replaces the connection's default only when the request supplies
     * one.
     */
    private static void applySslSettings(HttpURLConnection urlConn, Request request) {
        if (urlConn == null) {
            return;
        }
        if (request == null) {
            return;
        }
        if (!request.isHttpsRequest()) {
            return;
        }
        if (!(urlConn instanceof HttpsURLConnection)) {
            return;
        }
        HttpsURLConnection httpsURLConn = (HttpsURLConnection) urlConn;
        HostnameVerifier hostnameVerifier = request.getCustomHostnameVerifier();
        if (hostnameVerifier != null) {
            httpsURLConn.setHostnameVerifier(hostnameVerifier);
        }
        SSLSocketFactory sslSocketFactory = request.getCustomSSLSocketFactory();
        if (sslSocketFactory != null) {
            httpsURLConn.setSSLSocketFactory(sslSocketFactory);
        }
    }

    /**
     * Null handlers are ignored; duplicates are kept and then notified once per registration.
     */
    void addHandler(HttpHandler handler) {
        if (handler != null) {
            this.handlers.add(handler);
        }
    }

    /**
     * Ignores the incoming response unless the request is null, in which case it is passed back
     * unchanged; otherwise the result comes entirely from the retry loop.
     */
    @Override
    public Response intercept(Request request, Response response) {
        if (request == null) {
            return response;
        }
        return executeWithRetry(request);
    }
}
