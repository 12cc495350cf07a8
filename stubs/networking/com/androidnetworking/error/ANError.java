// Stand-in for Fast Android Networking (com.androidnetworking.error.ANError): the failure of a request, with its HTTP status and body.
package com.androidnetworking.error;

public class ANError extends Exception {

    private final int errorCode;
    private final String errorBody;

    /** No answer from the server (refused, unreachable, timed out): code 0 and no body. */
    public ANError(Throwable cause) {
        super(cause);
        this.errorCode = 0;
        this.errorBody = null;
    }

    /** The server answered with an error status, or with a body that is not the JSON asked for. */
    public ANError(int errorCode, String errorBody, String message) {
        super(message);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    /** The HTTP status of the answer, or 0 when there was no answer. */
    public int getErrorCode() {
        return errorCode;
    }

    /** The text of the answer, or null when there was no answer. */
    public String getErrorBody() {
        return errorBody;
    }
}
