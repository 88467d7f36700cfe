package cn.com.evvarix.handerstarbms.Utility;

/**
 * Callback for a remote RSSI read (BleService.readRssi).
 */
public interface ReadRssiResponse {
    void onReadRssi(int rssi);
}
