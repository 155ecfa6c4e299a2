/*
 * Plain holder for one row of the device table, filled field by field by
 * DatabaseHandler.getDeviceItems and getDeviceItem. id carries the local device_uid key, and the
 * string fields carry device_id, name, OS and kind. It also holds a list of Child objects, set and
 * read through setItems and getItems, which DatabaseHandler never fills.
 */
package com.selmerex.android.db;

import java.util.ArrayList;

public class DeviceItem {

    /**
     * Local row key; stays 0 with the empty or four-argument constructor until setID is called.
     */
    private int    id;
    // constructor
    public DeviceItem(){}
    public DeviceItem(int _id, String _deviceId,  String _deviceName, String _deviceOs, String _deviceKind) {
        this.id = _id;
        this._deviceId = _deviceId;
        this._deviceName = _deviceName;
        this._deviceOs = _deviceOs;
        this._deviceKind = _deviceKind;
        }

    /**
     * Leaves id at its default 0.
     */
    public DeviceItem(String _deviceId,  String _deviceName, String _deviceOs, String _deviceKind) {
       this._deviceId = _deviceId;
        this._deviceName = _deviceName;
        this._deviceOs = _deviceOs;
        this._deviceKind = _deviceKind;
    }

    // getting id
    public int getID(){
        return this.id;
    }

    // setting id
    public void setID(int _id){
        this.id = _id;
    }

    private String _deviceId;
    private String _deviceName;
    private String _deviceOs;
    private String _deviceKind;

    // getting device id
    public String get_deviceId(){
        return this._deviceId;
    }

    // setting device id
    public void set_deviceId(String _id){
        this._deviceId = _id;
    }

    public String getDeviceName(){
        return this._deviceName;
    }

    // setting name
    public void setDeviceName(String _deviceName){
        this._deviceName = _deviceName;
    }

    public String getDeviceOs(){
        return this._deviceOs;
    }

    // setting os
    public void setDeviceOs(String _deviceOs){
        this._deviceOs = _deviceOs;
    }

    public String getDeviceKind(){
        return this._deviceKind;
    }

    // setting kind
    public void setDeviceKind(String _deviceKind){
        this._deviceKind = _deviceKind;
    }
    /**
     * Null until setItems is called; getItems returns the same list reference that was set, not a
     * copy.
     */
    private ArrayList<Child> Items;

    public ArrayList<Child> getItems() {
        return Items;
    }

    public void setItems(ArrayList<Child> Items) {
        this.Items = Items;
    }
}
