package com.cydedex.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.http.ApiUrls;
import com.cydedex.session.LoginManager;
import com.cydedex.ui.intergration.AlexaLinkActivity;
import com.cydedex.ui.intergration.AuthCydedexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Me, help and integrations. */
@RunWith(RobolectricTestRunner.class)
public class IntegrationTest {
    /**
     * Integrations, Alexa: the link button opens the sign-in page in the browser; its way back
     * into the app links the account at the cloud, and the Alexa page shows it linked; unlinked
     * again with the same button.
     */
    @Test
    public void linksAndUnlinksAlexa() throws Exception {
        Activity integrations = AccountSteps.openFromMe(R.id.item_intergration);
        AccountSteps.click(integrations, R.id.mRl_Alexa);
        Activity alexa = AppHost.runUntil(AlexaLinkActivity.class, 5000);
        AppHost.run(1500);
        assertTrue(AppHost.visibleTexts(alexa).contains(alexa.getString(R.string.label_mview_unlink)));

        // No Alexa app here: the sign-in page opens in the browser, which shows a link back.
        AccountSteps.click(alexa, R.id.btn_link);
        Intent browser = SocialSteps.runUntilOtherApp(5000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String page;
        try (InputStream in = new URL(browser.getData().toString()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String back = page.substring(page.indexOf("href=\"") + 6, page.indexOf("\">"));
        // Android hands the link to the app page whose filter takes it: the return page.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(back)).addCategory(Intent.CATEGORY_BROWSABLE);
        alexa.startActivity(link.setClassName(alexa, alexa.getPackageManager().resolveActivity(link, 0).activityInfo.name));
        Activity done = AppHost.runUntil(AuthCydedexActivity.class, 5000);
        AppHost.run(1500);
        AccountSteps.click(done, R.id.btn_done);
        AppHost.runUntil(AlexaLinkActivity.class, 5000);
        AppHost.run(1500);

        assertTrue(AppHost.visibleTexts(alexa).contains(alexa.getString(R.string.label_mview_linked)));
        assertEquals("LINKED", status());

        AccountSteps.click(alexa, R.id.btn_link);
        AppHost.run(1500);
        assertTrue(AppHost.visibleTexts(alexa).contains(alexa.getString(R.string.label_mview_unlink)));
        assertEquals("NOT_LINKED", status());
    }

    /** Integrations, Alexa: declined on the sign-in page, the way back shows the return page; its done button closes it. */
    @Test
    public void declinedAlexaLinkShowsTheReturnPage() throws Exception {
        Activity integrations = AccountSteps.openFromMe(R.id.item_intergration);
        AccountSteps.click(integrations, R.id.mRl_Alexa);
        Activity alexa = AppHost.runUntil(AlexaLinkActivity.class, 5000);
        AppHost.run(1500);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cydedex://alexa?error=access_denied&state=A1"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        alexa.startActivity(link.setClassName(alexa, alexa.getPackageManager().resolveActivity(link, 0).activityInfo.name));
        Activity done = AppHost.runUntil(AuthCydedexActivity.class, 5000);
        AppHost.run(1500);
        AccountSteps.click(done, R.id.btn_done);
        AppHost.runUntil(AlexaLinkActivity.class, 5000);
        assertEquals("NOT_LINKED", status());
    }

    /** Help: the help and support page opens on the support address. */
    @Test
    public void opensTheHelpPage() throws Exception {
        Activity help = AccountSteps.openFromMe(R.id.item_help);

        assertTrue(AppHost.visibleTexts(help).contains(help.getString(R.string.help)));
        assertFalse(AppHost.visibleTexts(help).contains(help.getString(R.string.label_ll_errorview)));
        WebView web = SocialSteps.find(help.getWindow().getDecorView(), WebView.class);
        assertEquals(ApiUrls.getFeedbackUrl(), shadowOf(web).getLastLoadedUrl());
    }

    private static String status() throws Exception {
        return AccountSteps.post("/alexa/status", "token", LoginManager.getToken()).getJSONObject("accountLink").getString("status");
    }
}
