/*
 * Describes one Bluetooth LE device as the app sees it: an id, a raw signal strength, timestamps
 * in several forms, a place name, an aging flag and a smoothed level. Apart from plain accessors,
 * the only logic is setAvgLevel. It folds each new sample into a running average bounded to
 * 1..100, and reacts faster when the build device name is rg310.
 */
package elverix.nothilfe.data_transferrable_objects;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.Date;

public class DtoBleDevice {

    private int signalStrength = 0;
    private String id;
    private long timestamp = 0;
    private BluetoothDevice device;
    private String dateTimeString;
    private String dateTimeStringRevers;
    private Date timeStamp;
    private String geoDisplayName;
    private Boolean _isAging = false;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getDateTimeString() {
        return dateTimeString;
    }

    public void setDateTimeString(String dateTimeString) {
        this.dateTimeString = dateTimeString;
    }

    public String getDateTimeStringRevers() {
        return dateTimeStringRevers;
    }

    public void setDateTimeStringRevers(String dateTimeStringRevers) {
        this.dateTimeStringRevers = dateTimeStringRevers;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setGeoDisplayName(String geoDisplayName) {this.geoDisplayName = geoDisplayName;
    }
    public String getGeoDisplayName() {return geoDisplayName;
    }

    public Boolean getIsAging() {return _isAging;}

    public void setIsAging(Boolean isAging) {this._isAging = isAging;}

    /**
     * Running average behind getAvgLevel. A value of 0 means no sample yet; after any setAvgLevel
     * call it lies within 1..100, so the first-sample branch runs only once.
     */
    private float _avgLevel=0;

    /**
     * Math.round rounds half up, so an average of 42.5 gives 43.
     */
    public int getAvgLevel(){
        return Math.round(_avgLevel);

    }

    /**
     * Lower-cases Build.DEVICE before comparing, so RG310 also matches. It is evaluated again on
     * every update.
     */
    public boolean isRg310Mode(){
        return Build.DEVICE.toLowerCase().equals("rg310");
    }

    /**
     * The first sample is taken as it is. Each later sample normally moves the average 10% of the
     * way toward itself: average 50 and sample 30 give 50 + (30-50)*0.1 = 48. In rg310 mode a
     * higher sample replaces the average, and a lower one moves it 20%: 50 and 30 give 46.
     */
    public void setAvgLevel(int level){

        if(_avgLevel==0){
            _avgLevel=level;
        }else{
            // On RG310 a rising sample is taken at once; the clamp below still applies.
            if(isRg310Mode()){
                if(level>_avgLevel){
                    _avgLevel=level;
                }else{
                    float avg=_avgLevel+(level-_avgLevel)*0.2f;
                    if(Math.abs(avg-_avgLevel)>20){
                        _avgLevel=avg;
                    }else{
                        _avgLevel=avg;
                    }
                }
            }
            else{
                _avgLevel+=(level-_avgLevel)*0.1f;
            }
        }
        // Clamps after every update, so a first sample of 0 or less becomes 1 and one above 100
        // becomes 100. This also keeps _avgLevel from ever returning to 0.
        if(_avgLevel<1){
            _avgLevel=1;
        }
        if(_avgLevel>100){
            _avgLevel=100;
        }
    }
    /**
     * Same update as the int overload. The long sample is turned into float in the arithmetic
     * before the clamp to 1..100.
     */
    public void setAvgLevel(long level){
        if(_avgLevel==0){
            _avgLevel=level;
        }else{
            if(isRg310Mode()){
                if(level>_avgLevel){
                    _avgLevel=level;
                }else{
                    float avg=_avgLevel+(level-_avgLevel)*0.2f;
                    if(Math.abs(avg-_avgLevel)>20){
                        _avgLevel=avg;
                    }else{
                        _avgLevel=avg;
                    }
                }
            }
            else{
                _avgLevel+=(level-_avgLevel)*0.1f;
            }
        }
        if(_avgLevel<1){
            _avgLevel=1;
        }
        if(_avgLevel>100){
            _avgLevel=100;
        }
    }
}
