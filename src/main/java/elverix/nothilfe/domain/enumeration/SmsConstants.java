/*
 * Holds named negative long codes for SMS results as static constants; every value differs, so
 * each code matches one name only.
 */
package elverix.nothilfe.domain.enumeration;

public class SmsConstants {
    public static final long Generic         = -1;
    public static final long NoService       = -2;
    public static final long NoPdu           = -3;
    public static final long RadioOff        = -4;
    public static final long NotDelivered    = -110;
    public static final long Delivered       = -100;
}
