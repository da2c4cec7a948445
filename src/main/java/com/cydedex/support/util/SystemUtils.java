package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * system method
 *
 */
public final class SystemUtils
{
    public static String[] WEEKDAY_NAMES = new String[] { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

    static int JPEG_QUALITY = 90;
    static int LOW_QUALITY = 50;
    static int FAHRENHEIT_OFFSET = 32;
    static int MAX_VERSION_PARTS = 10;
    static int MAX_TEXT_LENGTH = 4000;
    /**
     * Null-safe equivalent of {@code a.equals(b)}.
     */
    public static boolean equalsNullSafe(Object a, Object b) {
        return (a == null)? (b == null) : a.equals(b);
    }
    /**
     * are there no chars except special char
     * @param str
     * @return
     */
    public static boolean hasNoContent(String str){
        // True only when the string holds nothing but CJK ideographs, ASCII letters, digits, '-',
        // '_', whitespace and the symbols listed below. Any other character, such as an accented
        // letter, gives false. A null string throws.
        String tp = str.replaceAll("[\u4e00-\u9fa5]*[a-z]*[A-Z]*\\d*-*_*\\s*", "");
        Logger.logInfo("src:" + tp);
        Pattern p = Pattern.compile("[~!@#$%^&*()_+|<=>,.?/:;'\\[\\]{}\"]");
        Matcher m = p.matcher(tp);
        String dest = m.replaceAll("");
        dest = dest.trim();
        Logger.logInfo("newString src:" + dest);
        return dest.length() == 0 ? true : false;
    }

    /**
     * 是否是意大利语
     * @return
     */
    public static boolean isItalianLocale() {
        String language = getLanguage().toLowerCase();
        // A substring match on the language code, unlike the exact match in isChineseLocale.
        return language.contains("it");
    }

    /**
     * format time by utc 00:00
     * @param date
     * @return
     */
    public static String formatTimeUtc(long date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        // The time zone is changed after the instant is set, so the same moment is shown as UTC
        // wall time instead of device time.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));

        return DateFormat.format("hh:mm:ss a", calendar).toString();
    }

    /**
     * check network available
     * @param context Context
     * @return
     */
    public static boolean isNetworkAvailable(Context context)
    {
        try
        {
            NetworkInfo info = getConnectedNetworkInfo(context);
            return info != null && info.isConnected();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // If the lookup throws, the network is reported as available.
        return true;
    }

    /**
     * Convert Celsius to Fahrenheit int
     * @param celsius
     * @return
     */
    public static int celsiusToFahrenheit(int celsius)
    {
        // Rounded to the nearest degree: 37 °C is 98.6, which gives 99.
        return (int)Math.round((celsius * 1.8) + 32.0);
    }

    /**
     * Convert Fahrenheit to Celsius
     * @param fahrenheit
     * @return
     */
    public static double fahrenheitToCelsius(double fahrenheit)
    {
        return (fahrenheit - 32.0) / 1.8;
    }

    /**
     * format the date date by current locale
     * @param date
     * @return
     */
    public static String formatTimeByLocale(long date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));

        // Chinese puts the AM/PM marker first. German and Italian use a 24-hour clock. All times
        // are shown in UTC.
        if (SystemUtils.isChineseLocale())
        {
            return DateFormat.format("ahh:mm:ss", calendar).toString();
        }
        else if (SystemUtils.isGermanLocale() || SystemUtils.isItalianLocale())
        {
            return DateFormat.format("HH:mm:ss", calendar).toString();
        }
        else
        {
            return DateFormat.format("hh:mm:ss a", calendar).toString();
        }
    }

    /**
     * @param val
     * @return 低32位中值为 1 的bit数
     */
    public static int countSetBits(long val) {
        int count = 0;
        for (int size = 31; size >= 0; size--) {
            //如果第size位的值为1，则计数
            if (0L != ((1L << size) & val)) {
                count++;
            }
        }
        Logger.logInfoMessage("count = " + count);
        return count;
    }
    public static boolean isGermanLocale() {
        String language = getLanguage().toLowerCase();
        return language.contains("de");
    }

    public static boolean isPortugueseLocale() {
        String language = getLanguage().toLowerCase();
        return language.contains("pt");
    }
    /**
     * check permission: android.permission.ACCESS_WIFI_STATE
     * @param context Context
     * @return
     */
    public static WifiInfo getWifiInfo(Context context){
        WifiInfo info = null;
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Null is returned when Wi-Fi is disabled or the service call throws.
            if (wm != null && wm.isWifiEnabled()) {
                info = wm.getConnectionInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }
    public static boolean isStrongPassword(String pwd) {
        //8到15个字符，且必须同时包含数字和字母
        if (pwd == null || pwd.length() < 8 || pwd.length() > 15) {
            return false;
        }
        int checkNum = 0;
        // 数字
        if (pwd.matches(".*\\d+.*")) {
            checkNum++;
        }
        // 大小写字母
        if (pwd.matches(".*[a-z]+.*") || pwd.matches(".*[A-Z]+.*")) {
            checkNum++;
        }
        //两种都需要匹配上
        if (checkNum < 2) {
            return false;
        }
        return true;
    }

    /**
     * test the current connectivity is Wifi
     * @param context Context
     * @return
     */
    public static boolean isWifiNetwork(Context context)
    {
        NetworkInfo info = getConnectedNetworkInfo(context);
        if (info == null)
        {
            return false;
        }

        return info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * disconnect wifi
     * @param context Context
     * @return
     */
    public static boolean disconnectWifi(Context context)
    {
        WifiInfo wifiInfo = getWifiInfo(context);
        // Null means Wi-Fi is off or the lookup failed. In that case nothing is disconnected.
        if (wifiInfo == null) {
            return false;
        }

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The saved network is disabled before disconnecting, so the device does not rejoin it on
        // its own.
        wm.disableNetwork(wifiInfo.getNetworkId());
        return wm.disconnect();
    }

    public static String intToIp(int i)
    {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    /**
     * load image
     * @param strPath string file path
     * @return
     */
    public static Bitmap loadBitmap(String strPath)
    {
        if (!new File(strPath).exists())
        {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(strPath, options);
        options.inJustDecodeBounds = false;
        try
        {
            return BitmapFactory.decodeFile(strPath, options);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * check wifi is enable or not
     * @param context Context
     * @return
     */
    public static boolean isWifiEnabled(Context context)
    {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return (wm != null && wm.isWifiEnabled());
    }

    public static boolean isValidPassword(String passWord) {
        // 6 to 20 characters with at least one word character. A null password throws.
        String pattern="((?=.*\\w).{6,20})";
        return passWord.matches(pattern);
    }

    /** Letters and digits only. */
    public static boolean matchesPasswordRule(String pwd) {
        return pwd.matches("[A-Za-z0-9]+");
    }

    /** Printable ASCII only: letters, digits and symbols, no spaces. */
    public static boolean matchesPasswordCharset(String pwd) {
        return pwd.matches("[\\x21-\\x7E]+");
    }

    /** The symbols are those a password may hold (no quotes, backslash, angle brackets or &). */
    public static boolean hasValidSymbols(String pwd) {
        return pwd.matches("[A-Za-z0-9~!@#$%^*()_+\\-=\\[\\]{}|;:,./?]+");
    }

    /**
     * Flips the specified bit and returns the updated value.
     */
    public static long flipBit(long value, int bit, int bitSize) {
        long setValue = 0;
        // Only bits below bitSize are copied, so higher bits come back cleared. For example,
        // flipBit(0b1010, 0, 4) gives 0b1011. If bit is not below bitSize, nothing is flipped.
        for(int i=0; i<bitSize; i++){
            if (i == bit){
                int flipValue = getBit(value,i) == 1 ? 0 : 1;
                setValue = setBit(setValue,flipValue,i);
            }
            else {
                int oldbit = getBit(value,i);
                setValue = setBit(setValue,oldbit,i);
            }
        }
        return setValue;
    }

    /**
     * save bitmap to path
     * @param file File
     * @param bitmap Bitmap
     * @return
     */
    public static boolean saveBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat cFormat, int quality) {
        boolean res = false;
        if (file == null || bitmap == null)
            return res;

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // A null format falls back to JPEG.
            if (cFormat == null){
                cFormat = Bitmap.CompressFormat.JPEG;
            }
            res = bitmap.compress(cFormat, quality, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            // A missing or unwritable target leaves res false.
            e.printStackTrace();
        } catch (IOException e){
            res = false;
            e.printStackTrace();
        }finally {
            if (fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return res;
    }

    /**
     * 8到15个字符，且包含指定的特殊字符
     * @param str
     * @return
     */
    public static boolean containsSpecialChar(String str) {
        // Length 8 to 15 with at least one listed symbol. Letters and digits are not required.
        return str != null && str.length() >= 8 && str.length() <= 15
                && str.matches(".*[~!@#$%^&*()_+|<=>,.?/:;'\\[\\]{}\"]+.*");
    }

    /**
     * save bitmap to path
     * @param filePath String file path
     * @param bitmap Bitmap
     * @return
     */
    public static boolean saveBitmapToPath(String filePath, Bitmap bitmap,Bitmap.CompressFormat cFormat) {

        if (!TextUtils.isEmpty(filePath)) {
            // Quality is fixed at 90 here. PNG ignores it.
            return saveBitmap(new File(filePath), bitmap,cFormat,90);
        }

        return false;
    }
    /**
     * send a email
     * @param context Context
     * @param email String target email
     * @param subject String subject
     * @param message String message
     */
    public static void sendEmail(Context context, String email, String subject, String message)
    {
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
        String uriString = "mailto:" + email;
        mailIntent.setData(Uri.parse(uriString));
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        mailIntent.putExtra(Intent.EXTRA_TEXT, message);
        // Throws ActivityNotFoundException if no app handles mailto.
        context.startActivity(mailIntent);
    }

    /**
     * send a sms
     * @param context Context
     */
    public static void sendSms(Context context, String phone, String smsBody)
    {
        Uri smsToUri = Uri.parse("smsto:" + phone);
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);

        // sms_body here is a string constant that represents the body of the
        // text message
        sendIntent.putExtra("sms_body", smsBody);

        context.startActivity(sendIntent);
    }

    /**
     * set the bit value
     * @param value long source value
     * @param bitV int bit value
     * @param bit int bit position
     * @return
     */
    public static long setBit(long value, int bitV, int bit) {
        // This can only set bits, never clear them. bitV must be 0 or 1, or extra bits get set.
        // flipBit depends on starting from 0.
        return value | (((long)bitV) << bit);
    }

    /**
     * format count description
     * @param count int count value
     * @return string count description
     */
    public static String formatCount(int count)
    {
        if (count < 100000)
        {
            return String.valueOf(count);
        }

        // Integer division truncates. 123456 gives "123k". 99999 is still printed in full.
        return String.valueOf(count / 1000) + "k";
    }

    /**
     * Convert colors from integer to RGB decimal.
     * @param color int
     * @return
     */
    public static int[] colorToRgb(int color)
    {
        // Alpha is dropped. 0xFF336699 gives [51, 102, 153].
        return new int[]{(color & 0xff0000) >> 16,
                (color & 0xff00) >> 8,
                (color & 0xff)
        };
    }

    /**
     * generate a color by three bit values
     * @param rgb int[] int array
     * @return Integer integer color
     */
    public static int rgbToColor(int[] rgb)
    {
        // Color.rgb always gives an opaque color, so any alpha from colorToRgb is not restored.
        // Needs at least three elements.
        return Color.rgb(rgb[0], rgb[1], rgb[2]);
    }

    /**
     * Checks whether the specified bit is set in the provided mask.
     */
    public static boolean isBitSet(long checkVal, int bit) {
        // The shift uses 1L, so bits 0 to 63 can be tested.
        return 0 != (checkVal & (1L << bit));
    }
    /**
     * version compare
     * @param version1 string first version
     * @param version2 string second version
     * @return int compare value
     */
    public static int compareVersion(String version1, String version2)
    {
        // Identical strings return before any parsing, so even non-numeric equal versions give 0.
        if (version1.equals(version2))
        {
            return 0;
        }

        String[] v1 = version1.split("[._]");
        String[] v2 = version2.split("[._]");

        long diff = 0;

        int minLen = Math.min(v1.length, v2.length);
        int pos = 0;
        while (pos < minLen)
        {
            // Parts are compared as numbers, so "1.10" is newer than "1.9". A part that is not a
            // number throws NumberFormatException.
            diff = Long.parseLong(v1[pos]) - Long.parseLong(v2[pos]);
            if (diff != 0)
            {
                break;
            }

            pos++;
        }

        // A longer version wins only if an extra part is above zero, so "1.2" and "1.2.0" compare
        // equal (0).
        if (diff == 0)
        {
            for (int i = pos; i < v1.length; i++)
            {
                if (Long.parseLong(v1[i]) > 0)
                {
                    return 1;
                }
            }

            for (int i = pos; i < v2.length; i++)
            {
                if (Long.parseLong(v2[i]) > 0)
                {
                    return -1;
                }
            }

            return 0;
        }

        return diff > 0 ? 1 : -1;
    }

    /**
     * bitmap scale
     * @param bitmap Bitmap
     * @param width int dist width
     * @param height int dist height
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height)
    {
        if (bitmap == null)
        {
            return null;
        }

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // Each axis is scaled on its own, so the aspect ratio is kept only if the target has the
        // same proportions.
        float scaleWidth = ((float)width) / bitmapWidth;
        float scaleHeight = ((float)height) / bitmapHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
    }

    /**
     * get current language
     * @return string language
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isChineseLocale() {
        // An exact, case-insensitive match on the two-letter language code.
        return getLanguage().equalsIgnoreCase("zh");
    }

    public static boolean isBlankAfterStrip(String s)
    {
        // Every run of CJK ideographs, ASCII letters, digits, '-', '_' and whitespace is removed.
        // So "a1A b" is blank, while "é" or "!" is not. A null string throws.
        String newString = s.replaceAll("[\u4e00-\u9fa5]*[a-z]*[A-Z]*\\d*-*_*\\s*", "");
        return newString.length() == 0 ? true : false;
    }

    /**
     * if s is null or length is 0
     * @param s String
     * @return
     */
    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    /**
     * 内容过长时显示省略号
     * @param text
     * @param length
     * @return
     */
    public static String truncate(String text, int length) {
        if (!TextUtils.isEmpty(text) && text.length() > length) {
            // Keeps length-2 characters plus "...". With length 5, "abcdefghij" becomes "abc..."
            // (six characters). length must be at least 2, or substring throws.
            text = text.substring(0, length - 3 + 1) + "...";
        }
        return text;
    }

    /**
     * return string bssid in upper case
     * @param context Context
     * @return String
     */
    @SuppressLint("DefaultLocale")
    public static String getWifiBssid(Context context)
    {
        String bssid = null;
        WifiInfo info = getWifiInfo(context);
        if (info != null && info.getBSSID() != null)
        {
            // Upper-casing uses the default locale, which SuppressLint acknowledges.
            bssid = info.getBSSID().toUpperCase();
        }

        return bssid;
    }

    /**
     * return current network dhcpinfo
     * @param context Context
     * @return DhcpInfo
     */
    public static DhcpInfo getDhcpInfo(Context context)
    {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Null when Wi-Fi is disabled, which getGatewayIp passes on as null.
        if (wm.isWifiEnabled())
        {
            return wm.getDhcpInfo();
        }

        return null;
    }

    /**
     * 是否是English Locale
     * @return
     */
    public static boolean isEnglishLocale() {
        return getLanguage().equalsIgnoreCase("en");
    }

    /**
     * 获取sim card country iso
     * @param context
     * @return
     */
    public static String getSimCountryCode(Context context) {
        String simCountryIso = "";
        try {
            // Any failure, including a missing telephony service, leaves the empty string.
            simCountryIso = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();
        } catch (Exception e) {
        }
        return simCountryIso;
    }

    /**
     * return current wifi gatway string ip
     * @param context Context
     * @return string ip
     */
    public static String getGatewayIp(Context context)
    {
        DhcpInfo info = getDhcpInfo(context);
        if (info != null) {
            return intToIp(info.gateway);
        }

        return null;
    }

    /**
     * if the list is empty
     * @param list List
     * @return
     */
    public static boolean isListEmpty(List<?> list)
    {
        return list == null || list.isEmpty();
    }

    /**
     * get current connected network info or acvitve network info
     * @param context Context
     * @return NetworkInfo
     */
    private static NetworkInfo getConnectedNetworkInfo(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first network whose state is CONNECTED is preferred. The active network is only a
        // fallback and may be null or not connected.
        NetworkInfo[] infos = cm.getAllNetworkInfo();
        NetworkInfo connectedStateInfo = null;
        for (NetworkInfo info : infos)
        {
            if (info != null && info.isConnected())
            {
                if (info.getState() == NetworkInfo.State.CONNECTED)
                {
                    connectedStateInfo = info;
                    break;
                }
            }
        }

        if (connectedStateInfo == null)
        {
            return cm.getActiveNetworkInfo();
        }

        return connectedStateInfo;
    }

    /**
     * if the hash set is empty
     * @param set HashSet
     * @return
     */
    public static boolean isSetEmpty(Set<?> set)
    {
        return set == null || set.isEmpty();
    }

    /**
     * if the hash map is empty
     * @param map Map
     * @return
     */
    public static boolean isMapEmpty(Map<?, ?> map)
    {
        return map == null || map.isEmpty();
    }

    public static void copyFile(String n_oldPath,String n_newPath){
        try {
            int byteread = 0;
            File oldfile = new File(n_oldPath);
            // A missing source file does nothing. Errors are only logged, and an existing target
            // is overwritten.
            if (oldfile.exists()) {
                try (InputStream inStream = new FileInputStream(n_oldPath);
                     FileOutputStream fs = new FileOutputStream(n_newPath)) {
                    byte[] buffer = new byte[1444];
                    while ((byteread = inStream.read(buffer)) != -1) {
                        fs.write(buffer, 0, byteread);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }
    }

    /**
     * 是否是西班牙语
     * @return
     */
    public static boolean isSpanishLocale(){
        String language = getLanguage().toLowerCase();
        return language.contains("es");
    }

    /**
     * return the mac address from /proc/net/arp by ip
     * @param ip String ip
     * @return String mac address or null
     */
    public static String getMacFromArp(String ip)
    {
        if (ip == null)
        {
            return null;
        }

        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null)
            {
                // /proc/net/arp columns are IP address, HW type, Flags and HW address, so the MAC
                // is the fourth field. The header row never equals an IP.
                String[] values = line.split(" +");
                if (values != null && values.length >= 4)
                {
                    if (ip.equals(values[0]))
                    {
                        String mac = values[3];
                        if (mac.matches("..:..:..:..:..:.."))
                        {
                            return mac;
                        }

                        // Only the first row for this IP is checked. If it has no colon-separated
                        // MAC, the result is null.
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (br != null)
            {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * return gateway mac string or null
     * @param context Context
     * @return string mac address in upper case
     */
    public static String getGatewayMac(Context context)
    {
        String ip = getGatewayIp(context);
        // A null gateway IP (Wi-Fi off) makes this return null.
        String mac = getMacFromArp(ip);
        if (!SystemUtils.isNullOrEmpty(mac))
        {
            return mac.toUpperCase();
        }

        return null;
    }

    /**
     * 获取第 bit 位的值
     * @param n
     * @return
     */
    public static int getBit(long n, int bit) {
        // The shift uses 1L, so bits 0 to 63 are readable.
        if ((n & (1L << bit)) != 0L) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * if array is empty
     * @param array
     * @return
     */
    public static <T> boolean isArrayEmpty(T[] array)
    {
        return array == null || array.length <= 0;
    }

    /**
     * format date by MM-dd-yyyy
     * @param date long date value
     * @return string
     */
    public static String formatDate(long date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        // The date is the UTC date, so near midnight it can differ from the local date.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));

        return DateFormat.format("MM-dd-yyyy", calendar).toString();
    }

    /**
     * check is valid email
     * @param email String email address
     * @return
     */
    public static boolean isValidEmail(String email)
    {
        try {
            //首位不能是"_"
            if (email.charAt(0) == '_'){
                return false;
            }
            // 还可以 '_' "@" 之前输入
            String s = "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$";
            Pattern p = Pattern.compile(s);
            Matcher m = p.matcher(email);
            return m.matches();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
