/*
 * Pairs a BLE units text with a timestamp text (Zeitstempel) as two independent string properties;
 * neither value is parsed or checked.
 */
package elverix.nothilfe.data_transferrable_objects;

public class DtoBleUnits {

    private String Zeitstempel;
    private String BleUnits;
    public String getBleUnits() {
        return BleUnits;
    }
    public void setBleUnits(String bleUnits) {
        BleUnits = bleUnits;
    }
    public String getZeitstempel() {
        return Zeitstempel;
    }
    public void setZeitstempel(String zeitstempel) {
        Zeitstempel = zeitstempel;
    }
}
