/*
 * Mutable holder for a response's status code, status message and body; each setter replaces its
 * field and each getter returns what was last set.
 */
package jp.obnotia.vamp.http;

/**
 * The status and body of one response, filled in by HttpRequestTask.
 */
public final class HttpResponse {
    /**
     * Stays 0, with a null message and body, until a setter runs.
     */
    private int statusCode = 0;
    private String statusMessage = null;
    private String body = null;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
