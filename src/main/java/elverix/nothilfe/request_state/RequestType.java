package elverix.nothilfe.request_state;

/**
 * enum for request types
 */
public enum RequestType {
    /**
     * Each value keys one entry in RequestStateFactory, matched by identity.
     */
    Configuration, Ble, License, RestClient,
}
