/*
 * Pairs a gravity vector with its timestamp. Only the vector has a getter, and it returns the
 * array passed in.
 */
package elverix.nothilfe.data_transferrable_objects;

public class Measurement {
    long timestamp;
    float[] gravityVector;

    public Measurement(float[] gravityVector,long timestamp){
        this.gravityVector=gravityVector;
        this.timestamp=timestamp;
    }
    public float[] getGravityVector(){
        return gravityVector;
    }
}
