/*
 * Keeps one stop flag per AlarmServiceStateNames constant; SetStop writes and IsStop reads the
 * flag that the name selects.
 */
package elverix.nothilfe.doze.OldStuff;

public class AlarmServiceState {

    private Boolean isStoppedPreAlert;
    private Boolean isStoppedPostAlert;
    private Boolean isStoppedWaitForSms;
    private Boolean isStoppedPhoneStarter;

    public AlarmServiceState(){
        // Every flag starts true, so each part counts as stopped until SetStop sets it to false.
        isStoppedPreAlert = true;
        isStoppedPostAlert = true;
        isStoppedWaitForSms = true;
        isStoppedPhoneStarter = true;
    }

    /**
     * A null key throws NullPointerException from the switch; a null value is stored as-is, since
     * the flags are Boolean objects, and IsStop then returns null.
     */
    public void SetStop(AlarmServiceStateNames key, Boolean value){
        switch (key){
            case PreAlert:
                isStoppedPreAlert = value;
            break;
            case PostAlert:
                isStoppedPostAlert = value;
            break;
            case PhoneStarter:
                isStoppedPhoneStarter = value;
            break;
            case WaitForSms:
                isStoppedWaitForSms = value;
            break;
        }
    }

    public Boolean IsStop(AlarmServiceStateNames key){
        switch (key){
            case PreAlert:
                return isStoppedPreAlert;
            case PostAlert:
                return isStoppedPostAlert;
            case PhoneStarter:
                return isStoppedPhoneStarter;
            case WaitForSms:
                return isStoppedWaitForSms;
        }
        // Reached only by a constant without a case; each of the four shown constants has one.
        return false;
    }
}
