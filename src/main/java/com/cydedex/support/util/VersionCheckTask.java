/*
 * Fetches the app's Play Store details page in the background, looked up by the package id from
 * AppConfig, and reads the version text shown beside a "Current Version" label. When text is
 * found, it is posted as an EventMessage with code 420 through PermissionResultPoster rather than
 * returned. doInBackground always returns null, so onPostExecute receives nothing.
 */
package com.cydedex.support.util;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.cydedex.AppConfig;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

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

            Element doc= Jsoup.connect("https://play.google.com/store/apps/details?id="+ AppConfig.getPackageId()+"&hl=en")
                    .timeout(30000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("https://www.google.com").get();
            if (doc!=null){
                // Each sibling overwrites latestVersion, so the text posted is that of the last
                // sibling of the last matching element.
                for (Element k:doc.getElementsContainingOwnText("Current Version")){
                    if (k.siblingElements()!= null){
                        for (Element e:k.siblingElements()){
                            latestVersion = e.text();
                            Logger.logInfo("--google--version--check-"+ latestVersion);
                        }
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.logInfo("--getversion:--"+ latestVersion);
        if (!TextUtils.isEmpty(latestVersion))
            PermissionResultPoster.postResult(new EventMessage(420, latestVersion));

        return null;
    }
}
