/*
 * Lists alert triggers and their reset kinds, each with a string that getValue returns;
 * ResetAngleAndMovemenet stores "AngleAndMovement", the same string as AngleAndMovement, so
 * getValue does not tell those two apart.
 */
package elverix.nothilfe.domain.enumeration;

public enum AlertType {
    None("None"),
    Movement("Movement"),
    Angle("Angle"),
    Manuel("Manuel"),
    Protect("Protect"),
    Silent("Silent"),
    Impact("Impact"),
    Freefall("Freefall"),
    AngleAndMovement("AngleAndMovement"),
    NotValid("NotValid"),
    ResetMovement("ResetMovement"),
    ResetAngle("ResetAngle"),
    ResetAngleAndMovemenet("AngleAndMovement"),
    Measurement("Measurement");


    AlertType(String value) {
        this.val = value;
    }

    String val;

    public String getValue() {
        return this.val;
    }
}
