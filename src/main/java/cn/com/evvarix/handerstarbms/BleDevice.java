/*
 * Holds one Bluetooth device's address, name, bind flag, code and signal-strength text as plain
 * get/set properties. Because it is Serializable, a whole list of these can travel inside a
 * Bundle, and MainActivity reads the device list from the service that way.
 */
package cn.com.evvarix.handerstarbms;

import java.io.Serializable;

public class BleDevice implements Serializable {
	private String deviceAddress;
	private String deviceName;
	private boolean isBind;
	private String code;
	private String RSSI;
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
	public void setRSSI(String iRSSI) {
		this.RSSI = iRSSI;
	}
	public boolean isBind() {
		return isBind;
	}
	public void setBind(boolean isBind) {
		this.isBind = isBind;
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
	@Override
	public String toString() {
		// RSSI is left out of this text, so two devices that differ only in signal strength print
		// the same.
		return "BleDevice{deviceAddress='" + deviceAddress + "', deviceName='"
				+ deviceName + "', isBind=" + isBind + ", code='" + code + "'}";
	}
	
	
}
