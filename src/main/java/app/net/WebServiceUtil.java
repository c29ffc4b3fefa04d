/*
 * Sends HTTP and HTTPS requests and returns each response body as text, first checking Android's
 * connectivity service for an active network. Unless requireInternal is true, the public methods
 * pass the URL through resolveInternalUrl, which probes the internal base URL and rewrites the URL
 * to the external host over HTTPS when that probe fails. Posts then go to postOverHttps, which
 * gzips the body and uses the caller's timeout, or to postOverHttp, which sends plain text with
 * fixed 30-second limits. Credentials travel through the process-wide default Authenticator, which
 * each request sets and then clears. Most failures come back as error strings, not exceptions.
 */
package app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Utility class for general HTTP and HTTPS functions.
 */
public class WebServiceUtil {
    /**
     * Tag passed to every Log.d call in this class.
     */
    private static String logTag = "WebServiceUtl";

    /**
     * Normalize the URL if it points at the internal host.
     */
    public static String resolveInternalUrl(Context context, String urlString) throws IOException {
        // URLs without the internal host marker are returned unchanged; only URLs that contain it
        // are probed and possibly rewritten.
        if (urlString.contains("intranet.example")) {
            // Keep only the base URL and check if it can be reached.
            String checkUrlString = urlString.substring(0, urlString.indexOf("example/") + 8);
            Log.d(logTag, "URL to check " + checkUrlString);
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            boolean connectedInternally = false;
            // Without an active, connected network the probe is skipped, connectedInternally stays
            // false, and the URL is switched to the external host below.
            if (networkInfo != null && networkInfo.isConnected()) {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(checkUrlString).openConnection();
                try {
                    // The probe uses shorter limits than the later requests: 5 s to connect and 10
                    // s to read, against their 30 s. An unreachable internal host therefore falls
                    // through to the external one sooner.
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(10000);
                    urlConnection.connect();
                    // A 403 or a 200 means the internal host is reachable.
                    if ((urlConnection.getResponseCode() == 403) || (urlConnection.getResponseCode() == 200)) {
                        connectedInternally = true;
                    }
                } catch (MalformedURLException e) {
                    // Probe failures are only logged. They leave connectedInternally false, which
                    // triggers the rewrite below.
                    Log.d(logTag, e.getMessage());
                } catch (IOException e) {
                    Log.d(logTag, e.getMessage());
                } finally {
                    // Runs whether or not the probe succeeded, closing any error stream and
                    // disconnecting before the URL is chosen.
                    if (urlConnection.getErrorStream() != null) {
                        urlConnection.getErrorStream().close();
                    }
                    urlConnection.disconnect();
                }
            }
            if (!connectedInternally) {
                // Internal host is not reachable. Swap out the URL for the external one
                urlString = urlString.replace("intranet.example", "extranet.example");
                // Force HTTPS if you need to go external
                urlString = urlString.replace("http:", "https:");
            }
        }
        // Returns the rewritten URL when the probe did not answer with 200 or 403, and the input
        // string as given otherwise.
        return urlString;
    }

    /**
     * Fetch the contents of the url and return it.
     */
    private static String fetchText(Context context, String urlString, final String username, final String password) throws IOException {
        // Reads the whole body of a GET request and returns it. On failure it returns a string
        // beginning "Connection Error: ", so callers can tell success from failure only by
        // inspecting the text.
        String response;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // The URL is built and opened outside the try block. A malformed URL or a failing
            // openConnection is therefore thrown to the caller as an IOException instead of being
            // turned into an error string.
            URL url = new URL(urlString);
            // The same "https:" substring test decides below whether the custom SSL socket factory
            // is installed.
            boolean isHttps = urlString.contains("https:");
            HttpURLConnection urlConnection = isHttps ? (HttpsURLConnection) url.openConnection() : (HttpURLConnection) url.openConnection();
            try {
                // Only the connect timeout is set here; the read timeout keeps the connection's
                // default.
                urlConnection.setConnectTimeout(30000);
                if (urlString.contains("https:")) {
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(new CustomSSLSocketFactory());
                }

                // Basic auth if needed
                if (username != null && username.length() > 0 && password != null && password.length() > 0) {
                    // The default Authenticator is global to the process and, while installed,
                    // answers every challenge with these credentials. It is set only when both
                    // username and password are non-empty, and the finally block clears it.
                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(username, password.toCharArray());
                        }
                    });
                }

                // getInputStream sends the request and waits for the response, so the
                // authenticator must already be installed at this point.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                try {
                    InputStreamReader is = new InputStreamReader(in);
                    BufferedReader br = new BufferedReader(is);
                    String read;
                    StringBuilder sb = new StringBuilder();
                    // Each line is rejoined with "\n" appended. A non-empty body therefore always
                    // ends in a newline, "\r\n" endings become "\n", and an empty body gives "".
                    while ((read = br.readLine()) != null) {
                        sb.append(read);
                        sb.append("\n");
                    }
                    response = sb.toString();
                } finally {
                    try {
                        in.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                // Any exception inside the try, including an HTTP error status raised from
                // getInputStream, becomes a "Connection Error: " string. When the exception has no
                // message, its full stack trace is used instead.
                String errorMsg;
                ex.printStackTrace();
                if (ex.getMessage() != null) {
                    errorMsg = ex.getMessage();
                } else {
                    StringWriter sw = new StringWriter();
                    ex.printStackTrace(new PrintWriter(sw));
                    errorMsg = sw.toString();
                }
                return "Connection Error: " + errorMsg;
            } finally {
                // Runs after both the normal path and the error return, so the connection is
                // released and the default Authenticator reset in either case.
                urlConnection.disconnect();
                // The credentials are for this request alone, so no other server is answered with them.
                Authenticator.setDefault(null);
            }
        } else {
            // With no active network nothing is attempted, and a fixed error message is returned.
            return "Connection Error: There is no data connection.\nPlease check your wifi or cell connection.";
        }
        return response;
    }

    /**
     * Allow some control over how we handle the url before fetching the contents.
     */
    public static String fetchUrlContent(Context context, String urlString, String username, String password, boolean requireInternal) throws IOException {
        // With requireInternal true, the URL is used exactly as given, even if the internal host
        // cannot be reached.
        if (!requireInternal) {
            // Resolve the URL and normalize it.
            urlString = resolveInternalUrl(context, urlString);
        }
        return fetchText(context, urlString, username, password);
    }

    /**
     * Normalize the incoming URL and post the text.
     */
    public static String postDataWithTimeout(Context context, String urlString, String text, final String username, final String password, boolean requireInternal, int timeoutInMs) throws IOException {
        // timeoutInMs takes effect only on the HTTPS path; the HTTP path uses its own fixed 30 s
        // limits.
        String response;
        Log.d(logTag, "Stay Internal is " + requireInternal);
        if (!requireInternal) {
            // Resolve the URL and normalize it.
            urlString = resolveInternalUrl(context, urlString);
        }
        if (urlString.contains("https")) {
            response = WebServiceUtil.postOverHttps(context, urlString, text, username, password, timeoutInMs, true);
        } else {
            response = WebServiceUtil.postOverHttp(context, urlString, text, username, password);
        }
        return response;
    }

    /**
     * Post some data over a standard HTTP connection.
     */
    private static String postOverHttp(Context context, String urlString, String text, final String username, final String password) throws IOException {
        // Posts text as the body of a JSON POST. It returns the response body, "Error: Invalid
        // Username/Password" for any FileNotFoundException, or a "Connection Error: " string for
        // other failures.
        String response;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // As in fetchText, building and opening the URL happen outside the try, so failures
            // here propagate as IOException.
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try {
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                // The method and headers must be set before getOutputStream connects;
                // HttpURLConnection rejects request properties set after connecting.
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Content-type", "application/json");
                // Basic auth if needed
                if (username != null && username.length() > 0 && password != null && password.length() > 0) {
                    // The one-element array lets the anonymous Authenticator update a flag
                    // captured from this method. Credentials are offered on the first challenge
                    // only; a second challenge gets null, so rejected credentials are not sent
                    // again.
                    final boolean[] triedOnce = {false};
                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            if (!triedOnce[0]) {
                                triedOnce[0] = true;
                                return new PasswordAuthentication(username, password.toCharArray());
                            } else {
                                return null;
                            }
                        }
                    });
                }

                // Send the content down
                urlConnection.setDoOutput(true);
                // setDoOutput(true) must precede getOutputStream. text.getBytes() encodes with the
                // platform default charset.
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(text.getBytes());
                out.flush();

                // Reading the input stream completes the exchange, and an error status from the
                // server surfaces here as an exception.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                try {
                    InputStreamReader is = new InputStreamReader(in);
                    BufferedReader br = new BufferedReader(is);
                    String read;
                    StringBuilder sb = new StringBuilder();
                    while ((read = br.readLine()) != null) {
                        sb.append(read);
                        sb.append("\n");
                    }
                    response = sb.toString();
                } finally {
                    try {
                        in.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Bad username/password?
                return "Error: Invalid Username/Password";
            } catch (Exception ex) {
                // FileNotFoundException is caught before this general handler, as Java requires
                // for a subclass, so it keeps its own message.
                String errorMsg;
                ex.printStackTrace();
                if (ex.getMessage() != null) {
                    errorMsg = ex.getMessage();
                } else {
                    StringWriter sw = new StringWriter();
                    ex.printStackTrace(new PrintWriter(sw));
                    errorMsg = sw.toString();
                }
                return "Connection Error: " + errorMsg;
            } finally {
                urlConnection.disconnect();
                // The credentials are for this request alone, so no other server is answered with them.
                Authenticator.setDefault(null);
            }
        } else {
            return "Connection Error: There is no data connection.\nPlease check your wifi or cell connection.";
        }
        return response;
    }

    /**
     * Post data over a HTTPS connection.
     */
    private static String postOverHttps(Context context, String urlString, String text, final String username, final String password, int timeoutInMs, boolean gzipped) throws IOException {
        // Follows the same flow as postOverHttp, adding the custom SSL socket factory, a
        // caller-supplied timeout for both connect and read, and optional gzip of the request
        // body. postDataWithTimeout always passes gzipped as true.
        String response;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            try {
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(new CustomSSLSocketFactory());
                // A timeoutInMs of 0 means no limit for HttpURLConnection, and a negative value is
                // rejected with IllegalArgumentException.
                urlConnection.setConnectTimeout(timeoutInMs);
                urlConnection.setReadTimeout(timeoutInMs);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Content-type", "application/json");
                // Basic auth if needed
                if (username != null && username.length() > 0 && password != null && password.length() > 0) {
                    // Applies the same one-shot credential rule as postOverHttp.
                    final boolean[] triedOnce = {false};
                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            if (!triedOnce[0]) {
                                triedOnce[0] = true;
                                return new PasswordAuthentication(username, password.toCharArray());
                            } else {
                                return null;
                            }
                        }
                    });
                }

                byte[] dataToOut;
                urlConnection.setDoOutput(true);
                // The uncompressed bytes are the default payload; they are replaced below when
                // gzipped is set.
                dataToOut = text.getBytes();

                // Both gzip headers are set before the output stream is opened. The body is
                // compressed into memory first, so the whole compressed array can be written in
                // one call.
                if (gzipped) {
                    urlConnection.setRequestProperty("Content-Encoding", "gzip");
                    urlConnection.setRequestProperty("Accept-Encoding", "gzip");
                    // Gzip the Data
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    GZIPOutputStream gzos = new GZIPOutputStream(baos);
                    gzos.write(text.getBytes());
                    gzos.flush();
                    // close() writes the gzip trailer, so it must run before toByteArray, or the
                    // array would hold an incomplete stream.
                    gzos.close();
                    dataToOut = baos.toByteArray();
                }
                // Send the content down
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(dataToOut);
                out.flush();
                InputStream in;
                // The response is decompressed only when the server labels it with
                // Content-Encoding gzip; otherwise it is read as-is. Reading this header waits for
                // the response, so the body must already be written, as it is above.
                if (urlConnection.getContentEncoding() != null && urlConnection.getContentEncoding().equalsIgnoreCase("gzip")) {
                    // Compressed Response
                    in = new GZIPInputStream(urlConnection.getInputStream());
                } else {
                    // Non-Compressed Response
                    in = new BufferedInputStream(urlConnection.getInputStream());
                }
                try {
                    InputStreamReader is = new InputStreamReader(in);
                    BufferedReader br = new BufferedReader(is);
                    String read;
                    StringBuilder sb = new StringBuilder();
                    // Uses the same line-joining rule as fetchText, appending "\n" after every
                    // line.
                    while ((read = br.readLine()) != null) {
                        sb.append(read);
                        sb.append("\n");
                    }
                    response = sb.toString();
                } finally {
                    try {
                        in.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Bad username/password?
                return "Error: Invalid Username/Password";
            } catch (Exception ex) {
                String errorMsg;
                ex.printStackTrace();
                if (ex.getMessage() != null) {
                    errorMsg = ex.getMessage();
                } else {
                    StringWriter sw = new StringWriter();
                    ex.printStackTrace(new PrintWriter(sw));
                    errorMsg = sw.toString();
                }
                return "Connection Error: " + errorMsg;
            } finally {
                urlConnection.disconnect();
                // The credentials are for this request alone, so no other server is answered with them.
                Authenticator.setDefault(null);
            }
        } else {
            return "Connection Error: There is no data connection.\nPlease check your wifi or cell connection.";
        }
        return response;
    }

    /**
     * Post data to the service with a default timeout of 30 seconds.
     */
    public static String postData(Context context, String urlString, String text, final String username, final String password, boolean requireInternal) throws IOException {
        // Fixes the timeout at 30000 ms, the same value the HTTP path uses, so callers get
        // matching limits on either scheme.
        return WebServiceUtil.postDataWithTimeout(context, urlString, text, username, password, requireInternal, 30000);
    }
}
