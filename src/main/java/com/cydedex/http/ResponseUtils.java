/*
 * Reads the "result" field of server JSON replies and turns numeric codes into user-facing text.
 * parseResultCode maps "ok" and "redirect" to 0 and any other value to its integer. It returns -3
 * when the field is missing or not a number, while isRedirect and isSpecialResult inspect the same
 * field to tell those cases apart. getErrorMessage maps a code to a string resource through
 * AppUtils, covering both local negative codes such as -2, -3 and -6 and server codes. The
 * remaining helpers are single equality tests on such codes, and every method is static and keeps
 * no state.
 */
package com.cydedex.http;

import com.cydedex.R;
import com.cydedex.support.util.AppUtils;

import org.json.JSONObject;

public final class ResponseUtils {

    /**
     * 检验特殊错误
     */
    public static boolean isSpecialResult(JSONObject object) {
        // Compares the "result" string with ResultCode.RESULT_CODE, ignoring case, so
        // {"result":"1002"} gives true. A missing key or a null object throws inside the try and
        // gives false.
        try {
            String result = object.getString("result");
            if (ResultCode.RESULT_CODE.equalsIgnoreCase(result)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 解析请求返回码
     */
    public static int parseResultCode(JSONObject object) {
        // Examples: "ok" or "OK" gives 0, "redirect" gives 0, "1002" gives 1002, and "fail" throws
        // NumberFormatException and gives -3. A missing "result" key also ends at -3.
        try {
            String result = object.getString("result");
            if ("ok".equalsIgnoreCase(result)) {
                return 0;
            } else if ("redirect".equalsIgnoreCase(result)) {
                return 0;
            } else {
                // A value outside the int range, e.g. "3000000000", throws here and also yields
                // -3.
                int code = Integer.valueOf(result);
                return code;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -3;//JSON 异常
    }

    /**
     * Null-safe, case-insensitive check of a raw result string. Unlike parseResultCode, it treats
     * "redirect" as not ok.
     */
    public static boolean isOk(String result) {
        if (result == null) return false;
        return result.equalsIgnoreCase("ok");
    }

    /**
     * Maps a code to display text: 0 gives the literal "ok", and each case label returns a string
     * resource via AppUtils.getStringById. Every unlisted code falls through to
     * errcode_default_tip, e.g. 404 or -5 from FileDownloader. Many labels share one resource, so
     * a new code often belongs in an existing group.
     */
    public static String getErrorMessage(int errCode) {
        if (ResponseUtils.isSuccess(errCode)) {
            return "ok";
        }

        switch (errCode) {
            // 用户操作返回的错误信息
            case -65297:
                return AppUtils.getStringById(R.string.errcode_share_cancel);
            case -65296:
                return AppUtils.getStringById(R.string.errcode_share_error);
            case -65285:
            case -65284:
                return AppUtils.getStringById(R.string.errcode_login_google_fail);
            case -65282:
                return AppUtils.getStringById(R.string.errcode_login_cancel);
            case -65281:
                return AppUtils.getStringById(R.string.errcode_login_error);

            /*网络错误*/
            case -6:
                return AppUtils.getStringById(R.string.tip_network_unavailable);

            /*系统错误*/
            case -3:
                return AppUtils.getStringById(R.string.errcode_req_exception);
            case -2:
                return AppUtils.getStringById(R.string.errcode_req_timeout);
            case -1:
                return AppUtils.getStringById(R.string.errcode_req_failed);

            // 网络请求出错
            case 1:
                return AppUtils.getStringById(R.string.errcode_req_busy);
            // 2 and the four codes below it share the request-parameters message.
            case 2:
            case 100000165:
            case 100000166:
            case 100000167:
            case 100000168:
                return AppUtils.getStringById(R.string.errcode_req_params);

            case 100000000:
                return AppUtils.getStringById(R.string.errcode_100000000);
            case 100000001:
                return AppUtils.getStringById(R.string.errcode_100000001);
            case 100000002:
                return AppUtils.getStringById(R.string.errcode_100000002);
            case 100000003:
                return AppUtils.getStringById(R.string.errcode_100000003);
            case 100000004:
                return AppUtils.getStringById(R.string.errcode_100000004);
            case 100000005:
                return AppUtils.getStringById(R.string.txt_2_factor_loginerror);
            case 100000006:
                return AppUtils.getStringById(R.string.errcode_100000006);
            case 100000007:
                return AppUtils.getStringById(R.string.errcode_100000007);
            case 100000008:
                return AppUtils.getStringById(R.string.errcode_100000008);
            case 100000009:
                return AppUtils.getStringById(R.string.errcode_100000009);
            case 100000010:
                return AppUtils.getStringById(R.string.errcode_100000010);
            case 100000011:
                return AppUtils.getStringById(R.string.errcode_100000011);
            case 100000012:
                return AppUtils.getStringById(R.string.errcode_100000012);
            case 100000014:
                return AppUtils.getStringById(R.string.errcode_100000014);
            case 100000015:
                return AppUtils.getStringById(R.string.errcode_100000015);
            case 100000016:
                return AppUtils.getStringById(R.string.errcode_100000016);
            case 100000017:
                return AppUtils.getStringById(R.string.errcode_100000017);
            case 100000020:
                return AppUtils.getStringById(R.string.errcode_100000020);
            case 100000021:
                return AppUtils.getStringById(R.string.errcode_100000021);
            case 100000022:
                return AppUtils.getStringById(R.string.errcode_100000022);
            case 100000023:
                return AppUtils.getStringById(R.string.errcode_100000023);
            case 100000024:
                return AppUtils.getStringById(R.string.errcode_100000024);
            case 100000026:
                return AppUtils.getStringById(R.string.errcode_100000026);
            case 100000027:
                return AppUtils.getStringById(R.string.errcode_100000027);
            // 100000028 and 100000029 reuse the texts of 100000000 and 100000001 rather than
            // having their own resources.
            case 100000028:
                return AppUtils.getStringById(R.string.errcode_100000000);
            case 100000029:
                return AppUtils.getStringById(R.string.errcode_100000001);
            case 100000030:
                return AppUtils.getStringById(R.string.errcode_100000030);
            case 100000034:
                return AppUtils.getStringById(R.string.errcode_100000034);
            case 100000035:
                return AppUtils.getStringById(R.string.errcode_100000035);
            // Both codes share the resource named after 100000037.
            case 100000037:
            case 100000038:
                return AppUtils.getStringById(R.string.errcode_100000037);
            case 100000169:
                return AppUtils.getStringById(R.string.errcode_100000169);
            case 100000170:
                return AppUtils.getStringById(R.string.errcode_100000170);
            case 100000171:
                return AppUtils.getStringById(R.string.errcode_100000171);

            case 100100000:
            case 100100002:
            case 100100004:
                return AppUtils.getStringById(R.string.errcode_add_fail);
            case 100100001:
            case 100100030:
            case 100100036:
                return AppUtils.getStringById(R.string.tip_device_name_empty);
            case 100100005:
                return AppUtils.getStringById(R.string.errcode_100100005);
            case 100100006:
                return AppUtils.getStringById(R.string.errcode_100100006);
            // This group mixes codes from several ranges, not only 1001xxxxx, all shown with the
            // same invalid-id text.
            case 100100009:
            case 100100013:
            case 100100018:
            case 100100023:
            case 100100024:
            case 100100029:
            case 100100035:
            case 100100050:
            case 100100052:
            case 100100058:
            case 100100059:
            case 100100061:
            case 100100081:
            case 100100089:
            case 100100098:
            case 100100120:
            case 100100132:
            case 100100138:
            case 100100142:
            case 100100150:
            case 100100151:
            case 100100157:
            case 100100162:
            case 100100170:
            case 100100178:
            case 100100182:
            case 100100190:
            case 100100200:
            case 100100205:
            case 100100212:
            case 100100216:
            case 100100222:
            case 100100228:
            case 100100230:
            case 100100238:
            case 100100240:
            case 100200005:
            case 100200007:
            case 100300601:
            case 100300616:
            case 100300639:
            case 100300643:
            case 100400201:
                return AppUtils.getStringById(R.string.errcode_invalid_id);
            case 100100017:
                return AppUtils.getStringById(R.string.errcode_100100017);
            case 100100019:
                // Returns fixed text built from the code instead of a resource, so it is not
                // localized.
                return "error code: 100100019";
            case 100100039:
                return AppUtils.getStringById(R.string.errcode_100100039);
            case 100100047:
                return AppUtils.getStringById(R.string.errcode_100100047);
            case 100100048:
                return AppUtils.getStringById(R.string.errcode_100100048);
            case 100100049:
                return AppUtils.getStringById(R.string.errcode_100100049);
            case 100100057:
                return AppUtils.getStringById(R.string.errcode_100100057);
            case 100100062:
                return AppUtils.getStringById(R.string.errcode_100100062);
            case 100100065:
                return AppUtils.getStringById(R.string.errcode_100100065);
            case 100100066:
                return AppUtils.getStringById(R.string.errcode_100100066);
            case 100100067:
                return AppUtils.getStringById(R.string.errcode_100100067);
            case 100100074:
                return AppUtils.getStringById(R.string.errcode_100100074);
            case 100100077:
                return AppUtils.getStringById(R.string.errcode_100100077);
            case 100100085:
                return AppUtils.getStringById(R.string.errcode_100100085);
            case 100100086:
                return AppUtils.getStringById(R.string.errcode_100100086);
            case 100100087:
                return AppUtils.getStringById(R.string.errcode_100100087);
            case 100100107:
                return AppUtils.getStringById(R.string.errcode_100100107);
            case 100100109:
                return AppUtils.getStringById(R.string.errcode_100100109);
            case 100100115:
                return AppUtils.getStringById(R.string.errcode_100100115);
            case 100100131:
                return AppUtils.getStringById(R.string.errcode_100100131);
            // Codes from the 1001xxxxx and 1003xxxxx ranges share the device-not-exist message.
            case 100100161:
            case 100100164:
            case 100100185:
            case 100100188:
            case 100100189:
            case 100100229:
            case 100100231:
            case 100300619:
            case 100300634:
            case 100300641:
            case 100300644:
            case 100300647:
                return AppUtils.getStringById(R.string.errcode_device_not_exist);

            // Five codes share the delete-message text, and the next two share the picture text.
            case 100200000:
            case 100200001:
            case 100200002:
            case 100200020:
            case 100200021:
                return AppUtils.getStringById(R.string.errcode_delete_message);
            case 100200016:
            case 100200017:
                return AppUtils.getStringById(R.string.errcode_get_picture);

            case 100500020:
                return AppUtils.getStringById(R.string.errcode_100500020);
        }

        // Reached by any code without a case label, including positive HTTP statuses from
        // FileDownloader and -5.
        return AppUtils.getStringById(R.string.errcode_default_tip);
    }

    /**
     * Needed because parseResultCode returns 0 for both "ok" and "redirect". Returns true only for
     * "redirect" in any letter case, and false on a missing key or null object.
     */
    public static boolean isRedirect(JSONObject object) {
        try {
            String result = object.getString("result");
            if ("redirect".equalsIgnoreCase(result)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Integer counterpart of isSpecialResult: parseResultCode on {"result":"1002"} returns 1002,
     * which this accepts.
     */
    public static boolean isCode1002(int code) {
        return code == 1002;
    }

    /**
     * These checks are plain equality tests, so only the exact value named matches.
     */
    public static boolean isCode1003(int code) {
        return code == 1003;
    }

    public static boolean isCode1004(int code) {
        return code == 1004;
    }

    public static boolean isCode1300(int code) {
        return code == 1300;
    }

    /**
     * 0 covers both "ok" and "redirect" from parseResultCode, as well as a completed
     * FileDownloader download.
     */
    public static boolean isSuccess(int code) {
        return code == 0;
    }

    /**
     * 100000003 also has its own message, errcode_100000003, in getErrorMessage.
     */
    public static boolean isCode100000003(int code) {
        return code == 100000003;
    }

    /**
     * Matches the -6 case that getErrorMessage maps to tip_network_unavailable.
     */
    public static boolean isNetworkUnavailable(int code) {
        return code == -6;
    }
}
