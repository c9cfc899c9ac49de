/*
 * Lists the alert phases; each constant holds a string, here equal to its own name, that getValue
 * returns.
 */
package elverix.nothilfe.domain.enumeration;

public enum AlertState {
    None("None"),
    PreAlert("PreAlert"),
    Alert("Alert"),
    PostAlert("PostAlert");

    AlertState(String value) {
        this.val = value;
    }

    String val;

    public String getValue() {
        return this.val;
    }
}
