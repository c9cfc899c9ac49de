/*
 * Empty class without fields or methods.
 */
package elverix.nothilfe.doze.OldStuff;

public class AvoidEnergyOptimizing {

}
