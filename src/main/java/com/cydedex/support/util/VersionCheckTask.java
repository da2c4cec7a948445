package com.cydedex.support.util;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.cydedex.AppConfig;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;

import java.io.IOException;

import j.a.b_2;
import j.a.d.f_2;

/**
 * Version check in google play async task
 *
 */
public class VersionCheckTask extends AsyncTask<String, String, String> {

    private String latestVersion;

    @Override
    protected String doInBackground(String... params) {

        try {
            Logger.logInfo("--google--version--check-"+ AppConfig.getPackageId());

            // hl=en fixes the page language. The lookup below searches for the English text
            // "Current Version".
            f_2 doc= b_2.do_("https://play.google.com/store/apps/details?id="+ AppConfig.getPackageId()+"&hl=en")
                    .if_(30000).for_("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .do_("https://www.google.com").get();
            if (doc!=null){
                for (f_2 k:doc.d("Current Version")){
                    if (k.s()!= null){
                        for (f_2 e:k.s()){
                            // If several values are found, the last one is kept.
                            latestVersion = e.v();
                            Logger.logInfo("--google--version--check-"+ latestVersion);
                        }
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.logInfo("--getversion:--"+ latestVersion);
        // Event 420 is posted only when a version was found. An IOException just leaves it unset.
        // The task's own result is always null.
        if (!TextUtils.isEmpty(latestVersion))
            PermissionResultPoster.postResult(new EventMessage(420, latestVersion));

        return null;
    }
}
