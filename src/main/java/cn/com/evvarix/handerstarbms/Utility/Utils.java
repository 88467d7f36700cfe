/*
 * Static helpers for a Bluetooth LE app: converting between byte arrays and hex strings, turning
 * GATT service types, permissions and properties into readable names, and two small checks on
 * strings and integers. The name lookups share four maps filled once in the static block.
 * Permission and property values that are not a single known key are split into their set bits,
 * and the names are joined with a vertical bar. The hex methods differ on edge input: some return
 * null, some an empty result and some throw, as noted on each.
 */
package cn.com.evvarix.handerstarbms.Utility;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Utils {

    private static final char[] HEX_CHAR = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};


    /**
     * Keys are the platform's constant flag values. The two permission maps also map 0 to UNKNOW,
     * so a zero permission gets a name while a zero property gives an empty string.
     */
    private static HashMap<Integer, String> serviceTypes = new HashMap<>();
    private static HashMap<Integer, String> charPermissions = new HashMap<>();
    private static HashMap<Integer, String> charProperties = new HashMap<>();
    private static HashMap<Integer, String> descPermissions = new HashMap<>();


    static {
        serviceTypes.put(BluetoothGattService.SERVICE_TYPE_PRIMARY, "PRIMARY");
        serviceTypes.put(BluetoothGattService.SERVICE_TYPE_SECONDARY, "SECONDARY");

        charPermissions.put(0x00, "UNKNOW");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_READ, "READ");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED, "READ_ENCRYPTED");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM, "READ_ENCRYPTED_MITM");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE, "WRITE");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED, "WRITE_ENCRYPTED");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM, "WRITE_ENCRYPTED_MITM");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED, "WRITE_SIGNED");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM, "WRITE_SIGNED_MITM");

        charProperties.put(BluetoothGattCharacteristic.PROPERTY_BROADCAST, "BROADCAST");
        charProperties.put(BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS, "EXTENDED_PROPS");
        charProperties.put(BluetoothGattCharacteristic.PROPERTY_INDICATE, "INDICATE");
        charProperties.put(BluetoothGattCharacteristic.PROPERTY_NOTIFY, "NOTIFY");
        charProperties.put(BluetoothGattCharacteristic.PROPERTY_READ, "READ");
        charProperties.put(BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE, "SIGNED_WRITE");
        charProperties.put(BluetoothGattCharacteristic.PROPERTY_WRITE, "WRITE");
        charProperties.put(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, "WRITE_NO_RESPONSE");

        descPermissions.put(0x00, "UNKNOW");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_READ, "READ");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED, "READ_ENCRYPTED");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED_MITM, "READ_ENCRYPTED_MITM");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_WRITE, "WRITE");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED, "WRITE_ENCRYPTED");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED_MITM, "WRITE_ENCRYPTED_MITM");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED, "WRITE_SIGNED");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED_MITM, "WRITE_SIGNED_MITM");
    }

    /**
     * Returns the two characters at indexes 8 and 9, so "0123456789AB" gives "89". Null or empty
     * input logs an error and returns an empty string, and a non-empty string shorter than 10
     * throws StringIndexOutOfBoundsException.
     */
    public static String subTow(String string)
    {
        if(!TextUtils.isEmpty(string))
        {
            String result =string.substring(8, 10);
            return result;
        } else {
            Log.e("返回码", "--空");
            return "";
        }
    }



    // 大端字节序 byte[] 转16进制字符串
    public static String bytesToHexFun(byte[] bytes) {//二进制字节数组转为十六进制字符串
        char[] buf = new char[bytes.length * 2];
        int index = 0;
        for (byte b : bytes) { // 利用位运算进行转换
            // b is sign-extended to int, so the mask after >>> is what keeps only the high nibble:
            // byte 0xA5 becomes 0xFFFFFFA5, shifts to 0x0FFFFFFA and masks to 0xA, giving "a5" in
            // lowercase. Null input throws, and empty input gives an empty string.
            buf[index++] = HEX_CHAR[b >>> 4 & 0xf];
            buf[index++] = HEX_CHAR[b & 0xf];
        }
        return new String(buf);
    }

    /*
     * 16进制的字符串表示转成字节数组
     *
     * @param str 16进制格式的字符串
     *
     * @return 字节数组
     */
    public static byte[] toBytes(String str) {
        if (str == null || str.trim().equals("")) {
            return new byte[0];
        }

        // An odd length drops the last character. Each pair is parsed in base 16 in either case,
        // so "ff" gives 255, cast to byte -1, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length() / 2; i++) {
            String subStr = str.substring(i * 2, i * 2 + 2);
            int hexInt = Integer.parseInt(subStr, 16);
            bytes[i] = (byte) hexInt;
        }

        return bytes;
    }

    //十六进制表示的字符串转换为字节数组，第一个和第二个字符表示第一个字节，第三个和第四个字符表示第二个字节
    public static byte[] hexToBytes(String hexString) {
        byte[] b2;
        int len = hexString.length();//字符个数
        //首先将该字符串转成大写（一般接收的数都是大写）
        String hex = hexString.toUpperCase();
        // Null is returned for empty or odd-length input and, below, for any character outside 0-9
        // and A-F after upper-casing; a null argument throws.
        if (len % 2 != 0 || len == 0) {
            return null;
        }
        b2 = new byte[len / 2];
        char[] hc = hex.toCharArray();
        for (int i = 0; i < len/2; i++) {
            int p = 2 * i;//计算出每个字节在字符串中的下标值
            int b0 = hc[p];//相邻的两个数合并成一个字节
            int b1 = hc[p + 1];
            //将16进制数的符号转换成整数
            // 判断是否在符号范围内
            if (b0 >= 48 && b0 <= 57) {
                b0 -= 48;
            } else if (b0 >= 65 && b0 <= 70) {
                b0 -= 65;
                b0 += 10;
            } else {
                return null;
            }
            if (b1 >= 48 && b1 <= 57) {
                b1 -= 48;
            } else if (b1 >= 65 && b1 <= 70) {
                b1 -= 65;
                b1 += 10;
            } else {
                return null;
            }

            // Example: "1f" becomes "1F", b0 is 1 and b1 is 15, so the byte is (1 << 4) + 15 =
            // 0x1F.
            b2[i] = (byte) ((b0 << 4) + b1);//高四位左移后与低四位合并
        }
        return b2;
    }

    public static String getServiceType(int type) {
        // Returns null for a type not in the map, with no bit splitting.
        return serviceTypes.get(type);
    }

    public static String getCharPermission(int permission) {
        return getHashMapValue(charPermissions, permission);
    }

    public static String getCharPropertie(int propertie) {
        return getHashMapValue(charProperties, propertie);
    }

    public static String getDescPermission(int permission) {
        return getHashMapValue(descPermissions, permission);
    }

    private static String getHashMapValue(HashMap<Integer, String> maps, int value) {
        String tempValue = maps.get(value);
        // Example: PROPERTY_READ (0x02) plus PROPERTY_NOTIFY (0x10) is 0x12, which has no entry.
        // Its bits are looked up in ascending order and the result is "READ|NOTIFY|", with the
        // trailing bar kept; a set bit with no entry adds "null|".
        if (TextUtils.isEmpty(tempValue)) {
            List<Integer> pers = getElement(value);
            tempValue = "";
            for (int i = 0; i < pers.size(); i++) {
                tempValue = tempValue + maps.get(pers.get(i)) + "|";
            }
        }
        return tempValue;
    }

    private static List<Integer> getElement(int value) {

        List<Integer> pers = new ArrayList<>();
        // Bit 31 is never added: 1 << 31 is negative, so masking a value that has it gives a
        // negative number, which fails the > 0 test.
        for (int i = 0; i < 32; i++) {
            int tempPer = 0x01 << i;
            if ((value & tempPer) > 0) {
                pers.add(tempPer);
            }
        }
        return pers;
    }

    // 大端字节序 byte[] 转16进制字符串
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Unlike bytesToHexFun, empty input gives null here instead of an empty string.
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // toHexString drops leading zeros, so byte 0x0A gives "a", and the padding makes it
            // "0a".
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    public static boolean isBattery(int value){

        // True only for 1 to 98; 0 and 99 or more give false.
        if(value > 0 && value < 99){
            return true;
        }else{
            return false;
        }
    }

}
