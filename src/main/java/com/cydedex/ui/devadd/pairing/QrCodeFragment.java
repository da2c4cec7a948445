/*
 * Displays a QR code that carries the Wi-Fi name and password, and optionally the user id and
 * device count, for a device to scan. It also offers a link to a guide video and a button on to
 * the device search. onCreate reads the values from the arguments, and initViews starts
 * generateQrCode. A background QrCodeTask encodes the text into a bitmap and sets it on qrImage
 * when it finishes. The same boolean resource that chooses the earlier screen flow decides whether
 * the user id and count are included.
 */
package com.cydedex.ui.devadd.pairing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.http.ApiUrls;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;

/**
 * Description: 展示二维码
 */
public class QrCodeFragment extends AddDeviceBaseFragment implements View.OnClickListener
{
    private TextView guideText;

    private View videoButton;

    private View nextButton;

    private ImageView qrImage;

    private String ssid;
    private String password;
    /**
     * Number of devices encoded in the QR code; 1 when the argument is missing.
     */
    private int deviceCount;

    public static QrCodeFragment newInstance(StatusInfo statusInfo, String ssid, String password,
                                             int deviceCount)
    {
        QrCodeFragment fragment = new QrCodeFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable("status_info", statusInfo);
        arguments.putString("extra_wifi_ssid", ssid);
        arguments.putString("extra_wifi_pwd", password);
        arguments.putInt("extra_device_count", deviceCount);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.devadd_ezlink_fragment_qrcode, null);
    }

    @Override
    protected void initViews()
    {
        qrImage = (ImageView) findView(R.id.iv_qrcode);

        videoButton = findView(R.id.iv_video);
        nextButton = findView(R.id.tv_next);

        guideText = (TextView) findView(R.id.txt_ezlink_guide_video);

        generateQrCode();

        videoButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        final String str1 = getString(R.string.txt_ezlink_guide_video_1);

        final String str2 = getString(R.string.txt_ezlink_guide_video_2);

        // Colors the two parts of the guide text differently. With a first part of 10 characters
        // and a second of 6, the spans cover 0 to 10 in black and 10 to 16 in the accent color.
        SpannableStringBuilder spannableStringBuilder =
                new SpannableStringBuilder(str1 + str2);

        spannableStringBuilder.setSpan(new ForegroundColorSpan(
                        AppUtils.getColorValue(R.color.text_color_black)),
                0,
                str1.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableStringBuilder.setSpan(new ForegroundColorSpan(
                        AppUtils.getColorValue(R.color.color_accent)),
                str1.length(),
                str1.length() + str2.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        guideText.setText(spannableStringBuilder);
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {

    }

    @Override
    public void onClick(View v)
    {
        if (R.id.iv_video == v.getId())
        {
            String path;

            Intent intent = new Intent(Intent.ACTION_VIEW);

            String host = ApiUrls.getHostUrl(ApiUrls.HostType.HOST_TYPE_FILE_SERVER);

            // The URL is the file-server host, then the file path, "?" and a query from string
            // resources. It is handed to any app that can play mp4 video.
            path = ApiUrls.getFilePath + "?" + AppUtils.getStringById(R.string.ezlink_guide_video_link);

            Logger.logInfo("host + path = " + host + path);

            intent.setDataAndType(Uri.parse(host + path), "video/mp4");
            startActivity(intent);
        }
        else if (R.id.tv_next == v.getId())
        {
            // Moves on to searching for devices, passing the same statusInfo.
            showFragment(WifiConnectFragment.newInstance(statusInfo), true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // generateQrCode reads these fields, so they must be set here, before initViews builds the
        // view.
        ssid = stringFromArguments("extra_wifi_ssid");
        password = stringFromArguments("extra_wifi_pwd");
        deviceCount = intFromArguments("extra_device_count", 1);
    }

    private class QrCodeTask extends AsyncTask<String, Void, Bitmap>
    {
        @Override
        protected Bitmap doInBackground(String... params)
        {
            // Encodes the text as a 600 by 600 pixel bitmap off the main thread.
            return lib.barcode.qrcode.encode.QrCodeEncoder.encodeBitmap(
                    params[0],
                    600,
                    600,
                    null);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // A null or recycled bitmap leaves the image empty.
            if (null != bitmap && !bitmap.isRecycled())
            {
                qrImage.setImageBitmap(bitmap);
            }
        }
    }

    private void generateQrCode()
    {
        AsyncTask<String, Void, Bitmap> qrCodeTask = new QrCodeTask();

        if (AppUtils.getBooleanRes(R.bool.qr_code_contains_userid))
        {
            // Fields are separated by newlines. SSID Home, password pw123, user id 42 and 2
            // devices give four lines: Home, pw123, 42, 2.
            qrCodeTask.execute(ssid + '\n' + password + '\n' + LoginManager.getUserId() + '\n' + deviceCount);
        }
        else
        {
            qrCodeTask.execute(ssid + '\n' + password);
        }
    }
}
