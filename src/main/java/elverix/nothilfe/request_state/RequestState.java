/*
 * Holds the status of one request of a given RequestType: whether it is running, its start and end
 * times in milliseconds, and whether it failed and with which message. Every accessor synchronizes
 * on the object, so a value set by one thread is seen by another reading through the getters.
 */
package elverix.nothilfe.request_state;

public class RequestState {

    private boolean isInProgress;
    private long requestStartTime;
    /**
     * Zero means no response has been recorded since the last start; RequestStateFactory relies on
     * this.
     */
    private long requestEndTime;
    private RequestType instance;
    private boolean isError;
    private String errorMessage;

    public synchronized boolean isInProgress() {
        return isInProgress;
    }

    public synchronized void setInProgress(boolean inProgress) {
        isInProgress = inProgress;
    }

    public synchronized long getRequestStartTime() {
        return requestStartTime;
    }

    public synchronized void setRequestStartTime(long requestStartTime) {
        this.requestStartTime = requestStartTime;
    }

    public synchronized long getRequestEndTime() {
        return requestEndTime;
    }

    public synchronized void setRequestEndTime(long requestEndTime) {
        this.requestEndTime = requestEndTime;
    }

    public synchronized RequestType getInstance() {
        return instance;
    }

    public synchronized void setInstance(RequestType instance) {
        this.instance = instance;
    }

    public synchronized boolean isError() {
        return isError;
    }

    public synchronized void setError(boolean error) {
        isError = error;
    }

    public synchronized String getErrorMessage() {
        return errorMessage;
    }

    public synchronized void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
