/*
 * Checks whether the package named in amazonPackage is installed by asking PackageManager for its
 * info; a NameNotFoundException counts as not installed.
 */
package com.cydedex.ui.intergration;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AmazonAppUtil {

    private static String amazonPackage="com.amazon.dee.app";

    public static boolean isAmazonAppInstalled(Context context){
        try{
            PackageInfo packageInfo=context.getPackageManager().getPackageInfo(amazonPackage,0);
            return  packageInfo!=null;
        }catch (PackageManager.NameNotFoundException e){
            return false;
        }
    }
}
