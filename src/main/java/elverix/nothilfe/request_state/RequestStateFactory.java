/*
 * Tracks one RequestState per RequestType in a shared static list: setRequestState marks a
 * request's start, setResponseState marks its end, and getState reports the current state, turning
 * a request that stays unanswered too long into a timeout error. All three synchronize on the
 * single instance from getInstance. A response recorded without a prior start creates an entry
 * whose start time is 0.
 */
package elverix.nothilfe.request_state;

import elverix.nothilfe.helpers.DateAndTime;

/**
 * Factory class for managing the states of a request
 */
public class RequestStateFactory {
    private static RequestStateFactory instance;
    /**
     * Timeout in milliseconds, 60 * 1000 = 60000, one minute.
     */
    private static long timeOut = 60 * 1000;
    /**
     * Holds at most one entry per RequestType, because both setters update a matching entry before
     * they would add a new one.
     */
    private static final java.util.ArrayList<RequestState> REQUEST_STATES = new java.util.ArrayList<>();

    private RequestStateFactory() {
    }

    public static synchronized RequestStateFactory getInstance() {
        if (instance == null) {
            instance = new RequestStateFactory();
        }
        return instance;
    }

    /**
     * Besides reading, this updates the entry's progress and error flags; it returns null when
     * neither setter has been called for this type.
     */
    public synchronized RequestState getState(RequestType instance) {
        for (RequestState requestState : REQUEST_STATES) {
            if (requestState.getInstance() == instance) {
                // An end time of 0 means started but unanswered. Example: started at t, polled at
                // t + 60000 gives a "Timeout" error and not in progress; the end time stays 0, so
                // each later poll repeats this until setRequestState resets the entry.
                if (requestState.getRequestEndTime() == 0) {

                    // request is in progress or timed out
                    if (DateAndTime.getCurrentDifferenceMillis(requestState.getRequestStartTime()) >= timeOut) {
                        requestState.setError(true);
                        requestState.setErrorMessage("Timeout");
                        requestState.setInProgress(false);
                    } else {
                        requestState.setInProgress(true);
                    }
                } else {
                    // request finished
                    requestState.setInProgress(false);
                }
                // The shared entry itself is returned, so the caller sees later changes made here.
                return requestState;
            }
        }
        return null;
    }

    /**
     * Sets the state for the start of a request
     *
     * @param instance {@link RequestType}
     */
    public synchronized void setRequestState(RequestType instance) {
        boolean found = false;
        for (RequestState requestState : REQUEST_STATES) {
            if (requestState.getInstance() == instance) {
                found = true;
                requestState.setInProgress(false);
                requestState.setError(false);
                requestState.setErrorMessage(null);
                requestState.setInstance(instance);
                requestState.setRequestStartTime(DateAndTime.getCurrentTimestampInMillis());
                // Clearing the end time lets getState treat the request as running again.
                requestState.setRequestEndTime(0);
                break;
            }
        }

        if (!found) {
            RequestState requestState = new RequestState();
            requestState.setInProgress(false);
            requestState.setInstance(instance);
            requestState.setErrorMessage(null);
            requestState.setError(false);
            requestState.setRequestStartTime(DateAndTime.getCurrentTimestampInMillis());
            requestState.setRequestEndTime(0);
            REQUEST_STATES.add(requestState);
        }
    }

    /**
     * Set the state for the receiving of a request
     *
     * @param instance     {@link RequestType}
     * @param isError      true if an error has occurred, false otherwise.
     * @param errorMessage error message may be null otherwise set.
     * @param operation    operation appended to the error message, may be null.
     */
    public synchronized void setResponseState(RequestType instance, boolean isError, String errorMessage, String operation) {
        // Example: errorMessage "Not found" and operation "scan" give "Not found -> scan"; a null
        // errorMessage gives "scan"; both null give null.
        String msg = null;
        if (errorMessage != null) {
            msg = errorMessage;
        }

        if (operation != null) {
            // append the operation to the message
            if (msg == null) {
                msg = operation;
            } else {
                msg += " -> " + operation;
            }

        }

        boolean found = false;
        for (RequestState requestState : REQUEST_STATES) {
            if (requestState.getInstance() == instance) {
                found = true;
                requestState.setInProgress(false);
                requestState.setError(isError);
                requestState.setErrorMessage(msg);
                requestState.setInstance(instance);
                // A non-zero end time makes getState report the request as finished and never as
                // timed out.
                requestState.setRequestEndTime(DateAndTime.getCurrentTimestampInMillis());
                break;
            }
        }

        if (!found) {
            RequestState requestState = new RequestState();
            requestState.setInProgress(false);
            requestState.setInstance(instance);
            requestState.setErrorMessage(msg);
            requestState.setError(isError);
            requestState.setRequestEndTime(DateAndTime.getCurrentTimestampInMillis());
            REQUEST_STATES.add(requestState);
        }
    }
}
