/*
 * Plain data holder pairing a Runnable with a millisecond value, request code, id and delivery
 * flag.
 */
package elverix.nothilfe.doze.OldStuff;

public class AlarmServiceRunItem {

    public Boolean IsDelivered;
    public Runnable r;
    public long milliseconds;
    public int requestCode;
    public String id;

}
