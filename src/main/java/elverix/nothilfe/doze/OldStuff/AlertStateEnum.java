/*
 * States that RemoteTrackingInfo and RemoteTrackingInfoOff store and report for their web
 * requests.
 */
package elverix.nothilfe.doze.OldStuff;

public enum AlertStateEnum {
    NotInvoked,
    Started,
    Success,
    Failed,
    Finished
}
