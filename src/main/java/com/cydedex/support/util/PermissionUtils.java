/*
 * Wraps Android runtime permission checks and requests for camera, storage, SMS, audio, phone,
 * location and notifications. Two bit layouts coexist. getMissingPermissionMask sets a bit for
 * each granted permission, and the mask-based request methods and hasPermissions compare against
 * it. getPermissionMask and getPermissionMaskWithNotification set bits for denied permissions in a
 * different layout. Request methods only start the system request; results come back through the
 * Activity's or Fragment's permission callback under the given request code.
 */
package com.cydedex.support.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * 从 Activity 请求必要权限（相机、存储、位置）
     * @param activity 请求权限的 Activity
     * @param requestCode 请求码，用于在回调中识别请求来源
     */
    public static void requestAllPermissions(Activity activity, int requestCode) {
        // Requests all four permissions every time, including ones already granted; nothing is
        // checked first.
        List<String> permissionsToRequest = new ArrayList<>();

        // 摄像头权限
        permissionsToRequest.add(Manifest.permission.CAMERA);

        // 外部存储写入权限
        permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // 位置权限
        permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        // 转换为数组并请求
        String[] permissions = permissionsToRequest.toArray(new String[0]);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * 从 Activity 请求指定权限位掩码中尚未授予的权限
     * @param activity 请求权限的 Activity
     * @param permissionMask 权限位掩码，多个权限用|组合
     * @param requestCode 请求码
     */
    public static void requestActivityPermissionsByMask(Activity activity, int permissionMask, int requestCode) {
        // 1. 获取当前已授予的权限位掩码
        int currentMask = getMissingPermissionMask(activity);
        
        // 2. 构建需要请求的权限列表
        List<String> permissionsToRequest = new ArrayList<>();
        
        // 摄像头权限（1）
        if ((permissionMask & 0x01) != 0 && 
            (currentMask & 0x01) == 0) {
            // currentMask holds granted bits, so a permission is requested only when its bit is in
            // permissionMask and it is not yet granted. For example, mask 0x41 with camera already
            // granted requests only ACCESS_COARSE_LOCATION.
            permissionsToRequest.add(Manifest.permission.CAMERA);
        }
        
        // 存储权限（2）
        if ((permissionMask & 0x02) != 0 && 
            (currentMask & 0x02) == 0) {
            permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        
        // 录音权限（16）
        if ((permissionMask & 0x10) != 0 && 
            (currentMask & 0x10) == 0) {
            permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
        }
        
        // 读取短信权限（8）
        if ((permissionMask & 0x08) != 0 && 
                (currentMask & 0x08) == 0) {
            permissionsToRequest.add(Manifest.permission.READ_SMS);
        }
        
        // 拨打电话权限（32）
        if ((permissionMask & 0x20) != 0 && 
            (currentMask & 0x20) == 0) {
            permissionsToRequest.add(Manifest.permission.CALL_PHONE);
        }

        // 粗略位置权限（64）
        if ((permissionMask & 0x40) != 0 &&
                (currentMask & 0x40) == 0) {
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // 精确位置权限（128）
        if ((permissionMask & 0x80) != 0 &&
                (currentMask & 0x80) == 0) {
            // Bits outside these seven, such as 0x04 or 0x100 from getPermissionMask's layout, are
            // ignored. When every requested permission is already granted, the array passed to the
            // request is empty.
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        
        // 3. 统一请求权限
        ActivityCompat.requestPermissions(activity, 
                      permissionsToRequest.toArray(new String[0]), 
                      requestCode);
    }

    /**
     * 使用权限位掩码从 Fragment 请求尚未授予的权限
     * @param fragment 请求权限的 Fragment
     * @param permissionMask 权限位掩码
     * @param requestCode 请求码
     */
    public static void requestFragmentPermissionsByMask(Fragment fragment, int permissionMask, int requestCode) {
        // 1. 获取当前已授予的权限位掩码
        int currentMask = getMissingPermissionMask(fragment.getContext());

        // 2. 构建需要请求的权限列表
        List<String> permissionsToRequest = new ArrayList<>();

        // 摄像头权限（1）
        if ((permissionMask & 0x01) != 0 &&
                (currentMask & 0x01) == 0) {
            // Uses the same selection as the Activity version, but granted state is read from the
            // fragment's context, which is null while the fragment is detached. The request goes
            // through the fragment, so results arrive in the fragment's own callback.
            permissionsToRequest.add(Manifest.permission.CAMERA);
        }

        // 存储权限（2）
        if ((permissionMask & 0x02) != 0 &&
                (currentMask & 0x02) == 0) {
            permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // 录音权限（16）
        if ((permissionMask & 0x10) != 0 &&
                (currentMask & 0x10) == 0) {
            permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
        }

        // 读取短信权限（8）
        if ((permissionMask & 0x08) != 0 &&
                (currentMask & 0x08) == 0) {
            permissionsToRequest.add(Manifest.permission.READ_SMS);
        }

        // 拨打电话权限（32）
        if ((permissionMask & 0x20) != 0 &&
                (currentMask & 0x20) == 0) {
            permissionsToRequest.add(Manifest.permission.CALL_PHONE);
        }
        
        // 粗略位置权限（64）
        if ((permissionMask & 0x40) != 0 &&
                (currentMask & 0x40) == 0) {
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // 精确位置权限（128）
        if ((permissionMask & 0x80) != 0 &&
                (currentMask & 0x80) == 0) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // 3. 通过 Fragment 请求权限
        fragment.requestPermissions(permissionsToRequest.toArray(new String[0]), requestCode);
    }

    /**
     * 获取当前已授予的权限位掩码
     * @param context 上下文
     * @return 对应的权限位掩码
     */
    public static int getMissingPermissionMask(Context context) {
        // Example: camera and coarse location granted with everything else denied gives 0x01 |
        // 0x40 = 0x41. Bit 0x04 is never set here.
        int mask = 0;
        
        // 检查摄像头权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            mask |= 0x01;
        }
        
        // 检查存储写入权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            mask |= 0x02;
        }

        // 检查读取短信权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            mask |= 0x08;
        }
        // 检查录音权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            mask |= 0x10;
        }
        // 检查拨打电话权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            mask |= 0x20;
        }
        // 检查粗略位置权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mask |= 0x40;
        }
        
        // 检查精确位置权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mask |= 0x80;
        }
        
        return mask;
    }

    /**
     * 获取当前未授予的权限位掩码
     * @param context 上下文
     * @return 对应的权限位掩码
     */
    public static int getPermissionMask(Context context) {
        // Uses its own layout for denied permissions: 0x01 camera, 0x04 storage, 0x08 coarse
        // location, 0x10 fine location. So 0x08 and 0x10 mean SMS and audio in
        // getMissingPermissionMask but location here, and the two masks must not be mixed.
        int mask = 0;
        
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mask |= 0x01;
        }
        
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mask |= 0x04;
        }
        
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mask |= 0x08;
        }
        
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mask |= 0x10;
        }

        // Zero means camera, storage and both location permissions are all granted.
        return mask;
    }

    /**
     * 从 Activity 请求所有权限（包含通知权限）
     * @param activity 请求权限的 Activity
     * @param requestCode 请求码
     */
    public static void requestAllPermissionsWithNotification(Activity activity, int requestCode) {
        // Same list as requestAllPermissions plus POST_NOTIFICATIONS, again without checking what
        // is already granted.
        List<String> permissionsToRequest = new ArrayList<>();

        // 摄像头权限
        permissionsToRequest.add(Manifest.permission.CAMERA);

        // 存储权限
        permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // 位置权限
        permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        // 通知权限
        permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS);

        String[] permissions = permissionsToRequest.toArray(new String[0]);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * 获取当前未授予的权限位掩码（包含通知权限）
     * @param context 上下文
     * @return 对应的权限位掩码
     */
    public static int getPermissionMaskWithNotification(Context context) {
        // Uses getPermissionMask's layout and adds 0x100 when notifications are not granted; with
        // only notifications denied, the result is 0x100.
        int mask = 0;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mask |= 0x01;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mask |= 0x04;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mask |= 0x08;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mask |= 0x10;
        }

        // 通知权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            mask |= 0x100;
        }

        return mask;
    }

    /**
     * 从 Activity 请求摄像头权限
     * @param activity 请求权限的 Activity
     * @param requestCode 请求码，用于在回调中识别请求来源
     */
    public static void requestCameraFromActivity(Activity activity, int requestCode) {
        // Always asks for camera alone, whether or not it is already granted.
        ActivityCompat.requestPermissions(activity,
                      new String[]{Manifest.permission.CAMERA},
                      requestCode);
    }

    /**
     * 从 Fragment 请求摄像头权限
     * @param fragment 发起请求的 Fragment
     * @param requestCode 请求码，用于在回调中识别请求来源
     */
    public static void requestCameraFromFragment(Fragment fragment, int requestCode) {
        // Fragment 有自己的 requestPermissions 方法，不需要传 Activity
        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
    }

    /**
     * 从 Activity 请求存储权限
     * @param activity 请求权限的 Activity
     * @param requestCode 请求码
     */
    public static void requestStorageFromActivity(Activity activity, int requestCode) {
        // Only WRITE_EXTERNAL_STORAGE is requested; no read-storage permission is included.
        ActivityCompat.requestPermissions(activity,
                      new String[]{
                          Manifest.permission.WRITE_EXTERNAL_STORAGE
                      },
                      requestCode);
    }

    /**
     * 从 Fragment 请求摄像头和存储权限
     * @param fragment 发起请求的 Fragment
     * @param requestCode 请求码
     */
    public static void requestCameraAndStorageFromFragment(Fragment fragment, int requestCode) {
        // Camera is listed before storage, so the result arrays in the fragment's callback follow
        // that order.
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        
        fragment.requestPermissions(
            permissions.toArray(new String[0]),
            requestCode);
    }

    /**
     * 从 Fragment 请求存储权限
     * @param fragment 发起请求的 Fragment
     * @param requestCode 请求码
     */
    public static void requestStorageFromFragment(Fragment fragment, int requestCode) {
        // Storage only; the outcome goes to this fragment's permission callback rather than its
        // activity's.
        fragment.requestPermissions(
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
    }

    /**
     * 检查是否具有摄像头权限
     * @param context 上下文
     * @return true 表示已授予权限，false 表示未授予
     */
    public static boolean isCameraGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == 
               PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(Context context, int mask) {
        // missingPermissions receives the granted-bit mask, so the result is true only when every
        // bit of mask is granted. Mask 0x03 with only camera granted gives 0x01 != 0x03, so false;
        // mask 0 is always true. Pass bits in getMissingPermissionMask's layout, not
        // getPermissionMask's.
        int missingPermissions = getMissingPermissionMask(context);
        return (missingPermissions & mask) == mask;
    }
}
