/*
 * Holds one Bluetooth LE device record: address, name, bind flag, code and RSSI, all set and read
 * through plain accessors. It implements Serializable, so lists of these records can be passed
 * inside a Bundle, as MainActivity does for its device list.
 */
package cn.com.obmemex.xbms;

import java.io.Serializable;

public class BleDevice implements Serializable {

	private String		deviceAddress;
	private String		deviceName;
	private boolean	    isBind;
	private  String code;
	private String RSSI;

	public BleDevice() {
	}
	public String getDeviceAddress() {
		return deviceAddress;
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setRSSI(String RSSI) {
		this.RSSI = RSSI;
	}

	public boolean isBind() {
		return isBind;
	}

	public void setBind(boolean bind) {
		isBind = bind;
	}

	public String getCode() {
		return code;
	}

	public String getRSSI() {
		return RSSI;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * The text lists the address, name, bind flag and code, but not the RSSI value.
	 */
	@Override
	public String toString() {
		return "BleDevice{" +
				"deviceAddress='" + deviceAddress + '\'' +
				", deviceName='" + deviceName + '\'' +
				", isBind=" + isBind +
				", code='" + code + '\'' +
				'}';
	}
}
