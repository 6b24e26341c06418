/*
 * Runs one HTTP request on an AsyncTask background thread and passes the outcome to a
 * ResultListener. performRequest opens the connection, adds the headers, writes the body when the
 * method is POST, and reads the status and body into an HttpResponse. It returns a Boolean, which
 * onPostExecute uses to call onSuccess with the stored response or onError with the last recorded
 * exception. setHeaders and setBody only take effect if called before execution, since the
 * background thread reads those fields.
 */
package jp.obnotia.vamp.http;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import jp.obnotia.vamp.util.Logger;

public final class HttpRequestTask extends AsyncTask {
    /**
     * Per run, AsyncTask calls either onCancelled or onPostExecute, so exactly one of these
     * callbacks fires.
     */
    public interface ResultListener {
        void onSuccess(HttpResponse httpResponse);
        void onError(Exception exception);
        void onCancelled();
    }
    private URL url = null;
    private ResultListener listener = null;
    private HttpResponse response = null;
    /**
     * Each reportError call overwrites this, so a close failure in a finally block replaces an
     * earlier, more specific error.
     */
    private Exception error = null;
    private Map<String, String> headers = null;
    private String body = null;
    /**
     * Only "POST" and "GET" are set explicitly; any other value leaves the connection's default
     * method.
     */
    private String method = "GET";
    
    public HttpRequestTask(URL url, String method, ResultListener listener) {
        this.url = url;
        this.listener = listener;
        this.method = method;
    }
    
    public final void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public final void setBody(String body) {
        this.body = body;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return performRequest();
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        // true only when the status was 200 or 304 and the body was read without an exception
        // escaping.
        Boolean success = (Boolean) result;
        if (listener != null) {
            if (success) {
                listener.onSuccess(response);
            } else {
                listener.onError(error);
            }
        }
    }
    
    private Boolean performRequest() {
        HttpURLConnection connection = null;
        InputStream fromServer = null;
        BufferedInputStream bis = null;
        Boolean succeeded = false;
        try {
            connection = (HttpURLConnection) url.openConnection();

            connection.setUseCaches(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            
            if (headers != null) {
                for (String k : headers.keySet())
                {
                    connection.addRequestProperty(k, headers.get(k));
                }
            }

            // Failures in this block are only recorded; execution still goes on to connect and
            // read the status.
            if (method.equals("POST")) {
                try {
                    connection.setRequestMethod("POST");
                } catch(ProtocolException e) {
                    reportError(new Exception("Failed to set the request method to HttpUrlConnection."));
                }
                connection.setDoInput(true);
                connection.setDoOutput(true);

                BufferedOutputStream toServer = null;
                try {
                    toServer = new BufferedOutputStream(connection.getOutputStream());
                    // getBytes uses the platform default charset; a null body throws here, and the
                    // catch below records it.
                    toServer.write(body.getBytes());
                    toServer.flush();
                } catch(Exception e) {
                    reportError(new Exception("Failed to set the request body to HttpUrlConnection."));
                } finally {
                    if(toServer != null) {
                        try {
                            toServer.close();
                        } catch(IOException e) {
                            reportError(new Exception("Failed to close HttpUrlConnection."));
                        }
                    }
                }

            } else {
                if (method.equals("GET")) {
                    connection.setRequestMethod("GET");
                }
            }
            
            
            // Connecting here makes the status and streams below refer to the request configured
            // above.
            connection.connect();

            response = new HttpResponse();
            
            int code = connection.getResponseCode();
            String message = connection.getResponseMessage();

            response.setStatusCode(code);
            response.setStatusMessage(message);
            
            // 304 counts as success like 200, and its body comes from the normal input stream. Any
            // other code is read from the error stream, if the reply has one. getContent() needs a
            // Content-Type, which a 304 reply usually lacks.
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                connection.getHeaderFields();
                if (connection.getContentType() != null) {
                    connection.getContent();
                }
                fromServer = connection.getInputStream();
                bis = new BufferedInputStream(fromServer);
            } else if (connection.getErrorStream() != null) {
                bis = new BufferedInputStream(connection.getErrorStream());
            }


            // Empty when no stream applies, e.g. a 500 reply that has no error stream.
            String responseBody = bis != null ? readStream(bis) : "";
            response.setBody(responseBody);
            
            // A 404 with an error page still gets its body stored, but the listener receives only
            // "Failed response code:404" through onError.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NOT_MODIFIED) {
                reportError(new Exception("Failed response code:" + code));
            } else {
                succeeded = true;
            }

        } catch (SocketTimeoutException e) {
            reportError(new Exception("Socket timeout occurred."));
        } catch (InterruptedIOException e) {
            // An interruption caused by cancel() records nothing, because onCancelled reports that
            // outcome instead.
            if (!isCancelled()) {
                reportError(new Exception("Network Error."));
            }
        } catch (IOException e) {
            reportError(new Exception("Failed to initialize HttpUrlConnection."));
        } catch (Exception e) {
            reportError(e);
        } finally {
            // Closing failures only replace the stored error; they never change the returned
            // result.
            if(bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    reportError(new Exception("Failed to close HttpURLConnection."));
                }
            }
            if (fromServer != null) {
                try {
                    fromServer.close();
                } catch (IOException e) {
                    reportError(new Exception("Failed to close HttpURLConnection."));
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return succeeded;
    }
    
    /**
     * Logs the message through Logger.d and keeps the exception for onPostExecute.
     */
    private void reportError(Exception exception) {
        Logger.d(exception.getMessage());
        this.error = exception;
    }

    /**
     * Reads 1024 chars at a time until read returns -1, decoding with the default charset. A
     * 2500-char body takes reads of 1024, 1024 and 452. The stream is left open, and the caller's
     * finally block closes it.
     */
    private static String readStream(InputStream is) throws IOException {
        InputStreamReader isr = new InputStreamReader(is);
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[1024];
        for(;;) {
            int read = isr.read(buf);
            if(read < 0) {
                break;
            }
            sb.append(buf, 0, read);
        }
        return sb.toString();
    }
}
