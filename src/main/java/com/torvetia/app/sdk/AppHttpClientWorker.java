/*
 * Runs one HTTP request described by its input data as an androidx.work worker. doSdkWork copies
 * path, POST body text, user agents, charset, method and timeouts into fields, createConnection
 * opens and configures the connection, sendGet writes a POST body and connects, and
 * processDownload reads the status, body and redirect headers into an n1. The result is passed to
 * h2.a on success, while each exception class becomes a numbered code in the failure data. The
 * fields hold one run's state, and mRequestType must be set by sendGet before processDownload
 * runs.
 */
package com.torvetia.app.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

public class AppHttpClientWorker extends AppBaseSdkWorker {
    private static final String GET_HANDLER = "GET";

    /**
     * While the type is NO_REQUEST, processDownload refuses to run; sendGet sets GET or POST and
     * processDownload resets it afterwards.
     */
    private static final int NO_REQUEST = 0;
    /**
     * Indicates to the {@link #processDownload()} method to process a GET request.
     */
    private static final int GET_REQUEST = 1;
    /**
     * Indicates to the {@link #processDownload()} method to process a POST request.
     */
    private static final int POST_REQUEST = 2;

    /**
     * Collects the path to send the request.
     */
    private String mPath;

    /**
     * Collects the parameters to send in the path.
     */
    private String mPathParams;

    /**
     * The users' userAgent.
     */
    private String mUserAgent;

    /**
     * The default userAgent.
     */
    private String mDefaultUserAgent;

    /**
     * Indicates the {@link #processDownload()} what type of request to expect. This is useful to differentiate what type of data processing was initiated
     */
    private int mRequestType = NO_REQUEST;

    /**
     * The connection used to send the HTTP request
     */
    private URLConnection mConnection;

    /**
     * Connect and read timeouts in milliseconds as URLConnection takes them; the input default of
     * 0 means no timeout.
     */
    private int mTimeoutConnection;

    private int mTimeoutData;

    /**
     * When set, the default user agent is also sent in an X-Device-User-Agent header.
     */
    private boolean mXDeviceUserAgentRequired;

    /**
     * Sent only as Accept-Charset; the body is read and written with the platform default charset.
     */
    private String mCharSet;

    /**
     * Overwritten in doSdkWork by the input value, which is null when the input has no method key.
     */
    private String mHttpMethod = GET_HANDLER;

    AppHttpClientWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    @NonNull
    protected Result doSdkWork() {

        final String path = getInputData().getString("worker_inputdata_path");
        mPath = path;
        mPathParams = getInputData().getString("worker_inputdata_path_params");
        mUserAgent = getInputData().getString("worker_inputdata_user_agent");
        mDefaultUserAgent = getInputData().getString("worker_inputdata_default_user_agent");
        mCharSet = getInputData().getString("worker_inputdata_char_set");
        mHttpMethod = getInputData().getString("worker_inputdata_http_method");
        mXDeviceUserAgentRequired = getInputData().getBoolean("worker_inputdata_user_agent_required", false);
        mTimeoutConnection = getInputData().getInt("worker_inputdata_timeout_connection", 0);
        mTimeoutData = getInputData().getInt("worker_inputdata_timeout_data", 0);

        // A false result, meaning a host change, fails without output data. A malformed URL still
        // returns true and leaves mConnection null, so sendGet throws IllegalStateException and
        // the run ends with code 0.
        if (!createConnection()) {
            return Result.failure();
        }

        n1 response;
        // Catch order matters: the IOException subtypes must come before IOException, which Java
        // would otherwise reject as unreachable, and each branch reports a fixed code from 0 for
        // runtime errors to 5 for other exceptions.
        try {
            response = sendGet();
        } catch (RuntimeException e) { // IllegalStateException belongs here
            f2.a(e);
            return Result.failure(new Data.Builder()
                    .putInt("worker_key_failed_result", 0)
                    .putString("worker_key_failed_info", e.getMessage())
                    .build());
        } catch (SocketTimeoutException e) {
            f2.a(e);
            return Result.failure(new Data.Builder()
                    .putInt("worker_key_failed_result", 1)
                    .putString("worker_key_failed_info", "SocketTimeoutException")
                    .build());
        } catch (SSLException e) {
            f2.a(e);
            return Result.failure(new Data.Builder()
                    .putInt("worker_key_failed_result", 2)
                    .putString("worker_key_failed_info", "SSLException")
                    .build());
        } catch (UnknownHostException e) {
            f2.a(e);
            return Result.failure(new Data.Builder()
                    .putInt("worker_key_failed_result", 3)
                    .putString("worker_key_failed_info", "UnknownHostException")
                    .build());
        } catch (IOException e) {
            f2.a(e);
            return Result.failure(new Data.Builder()
                    .putInt("worker_key_failed_result", 4)
                    .putString("worker_key_failed_info", "IOException")
                    .build());
        } catch (Exception e) {
            f2.a(e);
            return Result.failure(new Data.Builder()
                    .putInt("worker_key_failed_result", 5)
                    .putString("worker_key_failed_info", e.getMessage())
                    .build());
        } catch (Error e) {
            // Errors go to e2.a instead of f2.a and report code 6 with no info string.
            e2.a(e);
            return Result.failure(new Data.Builder()
                    .putInt("worker_key_failed_result", 6)
                    .build());
        }

        // Any status code reaches here, so a 404 or 500 reply still ends the work as success; only
        // exceptions fail it.
        h2.a(response);

        return Result.success();
    }

    /**
     * Creates the HTTP URL connection.
     *
     * @return Returns false if the connection was redirected, true otherwise.
     */
    private boolean createConnection() {
        try {
            final URL url = new URL(mPath);
            // Opening the connection does not contact the server yet; that happens in sendGet.
            mConnection = url.openConnection();
            if (mConnection != null) {
                // Redirects are not followed: a 3xx reply comes back to processDownload with its
                // headers, so a request never goes on to another host unseen.
                ((HttpURLConnection) mConnection).setInstanceFollowRedirects(false);
                // Verifies if user has redirects for remote URLs
                final String oldHost = url.getHost();
                String newHost = "";
                URL realUrl = mConnection.getURL();
                if (realUrl != null) {
                    newHost = realUrl.getHost();
                }
                // Fails only when both hosts are non-empty and differ, e.g. host A asked for and
                // host B reported; a null or empty host on either side passes.
                if (newHost != null && oldHost != null && !newHost.isEmpty() && !oldHost.isEmpty() && !newHost.equals(oldHost)) {
                    g2.a().a(9, 'E', "HTTP connection was redirected. Verify connection sign in");
                    return false;
                }
                mConnection.setRequestProperty("Accept-Charset", mCharSet);
                mConnection.setConnectTimeout(mTimeoutConnection);

                mConnection.setReadTimeout(mTimeoutData);

                if (mXDeviceUserAgentRequired) {
                    mConnection.setRequestProperty("X-Device-User-Agent", mDefaultUserAgent);
                }

                // Falls back to the default user-agent; otherwise wraps the provided user-agent in "%%%" markers.
                if (mUserAgent == null) {
                    mUserAgent = mDefaultUserAgent;
                } else if (!mUserAgent.isEmpty()) {
                    // Each %% prints one %, so App/1 becomes %%%App/1%%%; an empty agent matches
                    // neither branch and is sent empty rather than replaced.
                    mUserAgent = String.format("%%%%%%%s%%%%%%", mUserAgent);
                }
                mConnection.setRequestProperty("User-Agent", mUserAgent);
            }
        } catch (MalformedURLException e) {
            // Setup failures are logged only, and the method still returns true.
            g2.a().a(e, 9, 'E', "HTTP client creation failed. Malformated URL(%s)", new Object[]{mPath});
        } catch (IOException e) {
            g2.a().a(e, 9, 'E', "HTTP client creation failed", new Object[0]);
        } catch (Exception e) {
            g2.a().a(e, 9, 'E', "HTTP client creation failed", new Object[0]);
        }
        return true;
    }

    /**
     * Sends the HTTP GET or POST request.
     *
     * @return Returns an instance of {@link n1}, regardless of status code. If there is an internal problem, then exceptions are thrown.
     */
    private n1 sendGet() throws IOException {
        if (mConnection == null) {
            throw new IllegalStateException("No connection object to execute HTTP GET");
        }
        try {
            ((HttpURLConnection) mConnection).setRequestMethod(mHttpMethod);
            // Matching is case-insensitive; any other method leaves mRequestType at NO_REQUEST, so
            // processDownload throws IllegalStateException after connecting.
            if (mHttpMethod != null && mHttpMethod.equalsIgnoreCase("GET")) {
                mConnection.setRequestProperty("Content-Type", "text/plain");
                mRequestType = GET_REQUEST;
                mConnection.setDoInput(true);
            } else if (mHttpMethod != null && mHttpMethod.equalsIgnoreCase("POST")) {
                mConnection.setRequestProperty("Content-Type", "application/json");
                mRequestType = POST_REQUEST;
                // setDoOutput must precede getOutputStream, which connects if needed before the
                // body is written.
                mConnection.setDoOutput(true);

                OutputStreamWriter os = new OutputStreamWriter(mConnection.getOutputStream(), Charset.defaultCharset());
                PrintWriter post = new PrintWriter(os);
                post.print(mPathParams);
                post.flush();
                post.close();
                os.close();
            }

            // For POST the connection is already open from getOutputStream, and a repeated connect
            // call is ignored.
            mConnection.connect();
            // The body is fully read into a string before the finally block disconnects, so the
            // response text is complete before the connection closes.
            return processDownload();
        } finally {
            // Closes the connection if it hasn't closed it yet
            ((HttpURLConnection) mConnection).disconnect();
        }
    }

    /**
     * Reads the response, logs the status and constructs the response object.
     */
    private n1 processDownload() throws IOException {
        if (mConnection == null) {
            throw new IllegalStateException("There is no HTTP connection object");
        }
        if (mRequestType == NO_REQUEST) {
            throw new IllegalStateException("HTTP operation was not set yet");
        }

        // getResponseCode returns -1 when the reply is not valid HTTP, which becomes an
        // IOException and code 4 in doSdkWork.
        final int responseCode = ((HttpURLConnection) mConnection).getResponseCode();
        if (responseCode < 0) {
            throw new IOException("Could not retrieve response code from HttpUrlConnection");
        }

        // Sets the remote response and logs the proper message based on HTTP status code
        // For redirects, it applies response header fields to the returned response model
        final String responseInfoStr = "HTTP/1.1:" + responseCode + "-" + ((HttpURLConnection) mConnection).getResponseMessage();
        String realResponse = null;
        Map<String, List<String>> headers = null;
        // Below 200 and 200 to 299 log at level D; 300 to 399, 400 to 499, 500 to 599 and anything
        // higher log at W as redirect, client, server and unknown errors.
        if (responseCode < HttpURLConnection.HTTP_OK) {
            g2.a().a('D', "Request information - %s", new Object[]{responseInfoStr});
        } else if (responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
            g2.a().a('D', "Request succeeded - %s", new Object[]{responseInfoStr});
        } else if (responseCode < 400) {
            g2.a().a('W', "Request failed due to relocation/redirect error with error code - %d and error details - %s",
                    new Object[]{responseCode, responseInfoStr});
            // Only 301, 302 and 303 keep the header fields, so a 307 is logged as a redirect but
            // returns null headers.
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                final Map<String, List<String>> httpHeaderFull = ((HttpURLConnection) mConnection).getHeaderFields();
                headers = httpHeaderFull;
            }
        } else if (responseCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
            g2.a().a('W', "Request failed due to client error with error code - %d and error details - %s",
                    new Object[]{responseCode, responseInfoStr});
        } else if (responseCode < 600) {
            g2.a().a('W', "Request failed due to server error with error code - %d and error details - %s",
                    new Object[]{responseCode, responseInfoStr});
        } else {
            g2.a().a('W', "Request failed due to unknown error with error code - %d and error details - %s",
                    new Object[]{responseCode, responseInfoStr});
        }

        // Opens the stream on the connection and reads the response as a String
        if (responseCode >= 300) {
            // No data to process
            mRequestType = NO_REQUEST;
        } else {
            // Bodies are read only for codes below 300, including 1xx; codes from 300 up return a
            // null body.
            InputStream in = null;
            InputStreamReader isReader = null;
            BufferedReader reader = null;
            try {
                in = mConnection.getInputStream();
                isReader = new InputStreamReader(in, Charset.defaultCharset());
                reader = new BufferedReader(isReader);
                final StringBuilder sb = new StringBuilder();

                String read;
                final String EOL = System.getProperty("line.separator") == null ? "\n" : System.getProperty("line.separator");
                // readLine strips line endings, and each line, the last included, gets EOL
                // appended, so x then y reads as x EOL y EOL.
                while ((read = reader.readLine()) != null) {
                    sb.append(read).append(EOL);
                }
                // Substitutes all occurrences of <br> with EOL ("\n" or platform dependent)
                int brIndex = sb.indexOf("<br>");
                // The search restarts just past the inserted EOL, so x<br>y<br> becomes x, EOL, y,
                // EOL, with each tag replaced once.
                while (brIndex != -1) {
                    sb.replace(brIndex, brIndex + 4, EOL);
                    brIndex = sb.indexOf("<br>", brIndex + EOL.length());
                }
                realResponse = sb.toString();
            } catch (Exception e) {
                // A failed read leaves realResponse null but still returns the status code in the
                // n1.
                g2.a().a('W', "Exception occurred. Failed to access request response");
            } finally {
                try {
                    if (in != null)
                        in.close();
                    if (isReader != null)
                        isReader.close();
                    if (reader != null)
                        reader.close();
                } catch (Exception e) {
                    g2.a().a('W', "Exception occurred. Failed closing resources");
                }
                // Reset in finally so a later processDownload without a new sendGet fails its
                // guard.
                mRequestType = NO_REQUEST;
            }
        }

        // headers is non-null only for 301, 302 and 303, and the body only for codes under 300
        // read without error.
        return new n1(responseCode, realResponse, headers);
    }
}
