/*
 * Singleton that holds the latest AngleResult and AccelerationResult for other code to read and
 * replace. The getters build an empty result on first read, so they do not return null. The static
 * context is overwritten on each getInstance or construct call.
 */
package elverix.nothilfe.domain.business;

import elverix.nothilfe.data_transferrable_objects.AccelerationResult;
import elverix.nothilfe.data_transferrable_objects.AngleResult;

import android.content.Context;

public class Motion {

    /**
     * Static, so every getInstance call replaces the context for the whole class.
     */
    private static Context applicationContext;
    private AngleResult angleResult = null;
    private AccelerationResult accelerationResult = null;

    private static final Motion ourInstance = new Motion();

    public void construct(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static Motion getInstance(Context applicationContext) {
        Motion.applicationContext = applicationContext;
        return ourInstance;
    }

    private Motion() {
    }

    /**
     * Lazily creates an empty result on first read and then keeps returning that same object until
     * a setter replaces it.
     */
    public AccelerationResult getAccelerationResult() {
        if (accelerationResult == null)
            accelerationResult = new AccelerationResult();
        return accelerationResult;
    }

    /**
     * The object built when the field is null is replaced at once. Passing null therefore stores
     * null, and the next getAccelerationResult call builds a fresh empty result.
     */
    public void setAccelerationResult(AccelerationResult accelerationResult) {

        if (this.accelerationResult == null)
            this.accelerationResult = new AccelerationResult();
        this.accelerationResult = accelerationResult;
    }

    public AngleResult getAngleResult() {
        if (angleResult == null)
            angleResult = new AngleResult();

        return angleResult;
    }

    /**
     * Same pattern as setAccelerationResult: a null argument leaves the field null until
     * getAngleResult recreates it.
     */
    public void setAngleResult(AngleResult angleResult) {
        if (this.angleResult == null)
            this.angleResult = new AngleResult();
        this.angleResult = angleResult;
    }
}
