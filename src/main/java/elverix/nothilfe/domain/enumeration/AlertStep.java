/*
 * Lists the steps of an alert run; each constant stores a string equal to its own name, which
 * getValue returns unchanged.
 */
package elverix.nothilfe.domain.enumeration;

public enum AlertStep {
    None("None"),
    SendData("SendData"),
    PhoneCall("PhoneCall"),
    WaitPhoneCallEnd("WaitPhoneCallEnd"),
    NearLocationAlert("NearLocationAlert");

    AlertStep(String value) {
        this.val = value;
    }

    String val;

    public String getValue() {
        return this.val;
    }
}
