/*
 * Shows a device's live video full-screen and lets the user view and edit its motion-detection
 * zone, drawn over the video either as a rectangle (cropView) or as an eight-point polygon
 * (cropViewEx). The load path runs as a chain. onStart posts message 1, which starts the stream.
 * Player status 16 posts message 2, which asks the engine for the stored zone. Engine reply 28
 * posts message 3 with the JSON. handleData then fills the matching overlay and posts 5 or 6 to
 * show it. Saving goes through onClick, one of the two submit methods, and engine reply 27. Every
 * visibility change is funnelled through the handler's numbered messages.
 */
package com.cydedex.ui.devset.zonedetection;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.session.ImageCache;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.cropper.CropImageView;
import com.cydedex.support.widget.cropper.CropImageViewEx;
import com.cydedex.support.widget.cropper.CropTouchStatus;
import com.cydedex.support.widget.cropper.Node;
import com.cydedex.support.widget.playview.YuvImgView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.playback.PlaybackFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  * @Description : 侦测区域
 */
public class ZoneDetectionFragment extends PlaybackFragment implements View.OnClickListener
{

    /**
     * Rectangle editor; shown by message 5 when the stored zone is not a polygon.
     */
    private CropImageView   cropView;
    private CropImageViewEx cropViewEx;
    private YuvImgView      playImage;
    private ImageButton     backButton;
    private TextView        cancelText;
    private TextView        saveText;
    private ProgressBar     loadingBar;
    private DeviceItem      deviceItem;
    /**
     * Records which overlay is active, and so which submit method Save calls; messages 5 and 6 set
     * it.
     */
    private boolean         isCrop     = true;
    /**
     * Loading dialog created by either submit method; it is dismissed by engine reply 27, by a
     * submit failure branch or by onDestroy.
     */
    private Dialog          dialog;
    /**
     * onClick sets this to true on every Save, and message 7 leaves the screen only while it is
     * true.
     */
    private boolean         isSave     = true;

    /**
     * Created in initData and released and nulled in onDestroy; all zone reads and writes go
     * through it.
     */
    private DeviceAccSetEngine accSetEngine;

    /**
     * Message codes 1 to 9 act as this screen's state machine, so callers post a number instead of
     * touching views directly.
     */
    private Handler handler = new Handler()
                            {
                                @Override
                                public void handleMessage(Message msg)
                                {
                                    super.handleMessage(msg);
                                    switch (msg.what)
                                    {
                                        // Restarts the stream and hides both overlays and the
                                        // Cancel/Save labels, leaving only the spinner and back
                                        // button until player status 16 arrives.
                                        case 1: //加载中
                                            updatePlayerMode();
                                            cropView.setVisibility(View.INVISIBLE);
                                            cropViewEx.setVisibility(View.INVISIBLE);
                                            loadingBar.setVisibility(View.VISIBLE);
                                            backButton.setVisibility(View.VISIBLE);
                                            cancelText.setVisibility(View.GONE);
                                            saveText.setVisibility(View.GONE);
                                            break;
                                        case 2: // 获取坐标
                                            // Requests the stored zone for channel 0; the answer
                                            // arrives through engineCallback with id 28.
                                            accSetEngine.getDetectionArea(0, deviceItem.physical_id);
                                            loadingBar.setVisibility(View.VISIBLE);
                                            backButton.setVisibility(View.VISIBLE);
                                            cancelText.setVisibility(View.GONE);
                                            saveText.setVisibility(View.GONE);
                                            break;
                                        case 3: // 根据获取的坐标绘制区域
                                            // The raw JSON string that engineCallback placed in
                                            // msg.obj.
                                            String content = (String) msg.obj;
                                            handleData(content);
                                            break;
                                        case 4: //加载失败
                                            // Failure state: no overlay and no spinner, only the
                                            // back button, so the user can leave.
                                            cropView.setVisibility(View.INVISIBLE);
                                            cropViewEx.setVisibility(View.INVISIBLE);
                                            loadingBar.setVisibility(View.GONE);
                                            backButton.setVisibility(View.VISIBLE);
                                            cancelText.setVisibility(View.GONE);
                                            saveText.setVisibility(View.GONE);
                                            break;
                                        case 5: // 加载完成 正方形
                                            // Rectangle is ready. Setting isCrop to true routes
                                            // Save to submitCropArea.
                                            cropView.setVisibility(View.VISIBLE);
                                            cropViewEx.setVisibility(View.GONE);
                                            isCrop = true;
                                            loadingBar.setVisibility(View.GONE);
                                            backButton.setVisibility(View.GONE);
                                            cancelText.setVisibility(View.VISIBLE);
                                            saveText.setVisibility(View.VISIBLE);
                                            break;
                                        case 6: // 加载完成 多边形
                                            // Polygon is ready. Setting isCrop to false routes
                                            // Save to submitPoints.
                                            cropView.setVisibility(View.GONE);
                                            cropViewEx.setVisibility(View.VISIBLE);
                                            isCrop = false;
                                            loadingBar.setVisibility(View.GONE);
                                            backButton.setVisibility(View.GONE);
                                            cancelText.setVisibility(View.VISIBLE);
                                            saveText.setVisibility(View.VISIBLE);
                                            break;
                                        case 7: //保存成功
                                            // Posted after a successful save; when isSave is false
                                            // it falls back to the failure layout of message 4.
                                            if (isSave)
                                            {
                                                goBack();
                                            }
                                            else
                                            {
                                                handler.sendEmptyMessage(4);
                                            }
                                            break;
                                        case 8: // 用户手指接触屏幕 触屏交互中
                                            // Hides Cancel/Save while a finger is on an overlay;
                                            // message 9 restores them.
                                            cancelText.setVisibility(View.GONE);
                                            saveText.setVisibility(View.GONE);
                                            break;

                                        case 9: // 用户手指离开屏幕 停止交互
                                            cancelText.setVisibility(View.VISIBLE);
                                            saveText.setVisibility(View.VISIBLE);
                                            break;
                                    }

                                }
                            };

    /**
     * Fired by the delayed timer set in onStatusChanged; it retries the live stream after a failed
     * status.
     */
    final CountdownTimer.TimerListener timerCallback = new CountdownTimer.TimerListener()
                                                     {
                                                         @Override
                                                         public void onTimer(int id)
                                                         {
                                                             updatePlayerMode();
                                                         }
                                                     };

    /**
     * Engine replies are turned into toasts and handler messages; no view is drawn here.
     */
    private DeviceAccSetEngine.AccSetListener engineCallback = new DeviceAccSetEngine.AccSetListener()
                                                             {

                                                                 @Override
                                                                 public void onResult6(int msgId, boolean result, String data)
                                                                 {
                                                                     switch (msgId)
                                                                     {
                                                                     case 27: // 设置区域
                                                                         // The dialog is dismissed before the result is
                                                                         // checked, so it closes on success and on failure.
                                                                         if (dialog != null) dialog.dismiss();
                                                                         if (result)
                                                                         {
                                                                             AppUtils.showShortToastRes(R.string.errcode_100100074);
                                                                             // Message 7 leaves the screen.
                                                                             handler.sendEmptyMessage(7);
                                                                         }
                                                                         else
                                                                             AppUtils.showShortToastRes(R.string.errcode_100100107);
                                                                         break;
                                                                     case 28: // 获取区域
                                                                         if (result)
                                                                         {
                                                                             Logger.logInfo("Step 3：绘制侦测区域");
                                                                             // The zone JSON travels to handleData as message 3.
                                                                             Message message = new Message();
                                                                             message.what = 3;
                                                                             message.obj = data;
                                                                             handler.sendMessage(message);
                                                                         }
                                                                         else
                                                                             AppUtils.showShortToastRes(R.string.errcode_100100107);
                                                                         break;
                                                                     }
                                                                 }

                                                             };

    /**
     * The item is stored under "device_item", the same key onCreate reads it back from.
     */
    public static ZoneDetectionFragment newInstance(DeviceItem item)
    {
        ZoneDetectionFragment fragment = new ZoneDetectionFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     *  解析节点
     */
    private Node parseNode(JSONObject jsonObject) throws Exception
    {
        // Coordinates are read as strings and parsed as floats, and each must lie within 0 to 1.
        // For example, x "0.25" with y "1.2" throws, which aborts all of handlePolygon.
        float x = Float.parseFloat(jsonObject.getString("x"));
        float y = Float.parseFloat(jsonObject.getString("y"));
        if (isNormalized(x) && isNormalized(y)) return new Node(x, y);
        throw new Exception("数据异常");
    }

    /**
     * 解析区域
     */
    private void handleDetectionArea(JSONObject jsonObject)
    {
        // Reads a rectangle given as fractions of the picture. A value out of range skips
        // setDetectionAera but still posts 5; for example, width 0 fails isPositiveNormalized, so
        // the view keeps its own rectangle. A missing key or a non-numeric value is only printed,
        // and the spinner stays up.
        try
        {
            float posX = Float.parseFloat(jsonObject.getString("x"));
            float posY = Float.parseFloat(jsonObject.getString("y"));
            float width = Float.parseFloat(jsonObject.getString("width"));
            float height = Float.parseFloat(jsonObject.getString("height"));
            // A negative x is clamped to 0 before the range check.
            if (posX < 0)
            {
                posX = 0;
            }
            if (posX < 0)
            {
                handler.sendEmptyMessage(4);
            }
            else
            {
                if (isNormalized(posX) && isNormalized(posY) && isPositiveNormalized(width) && isPositiveNormalized(height))
                {
                    cropView.setDetectionAera(posX, posY, width, height);
                }
                handler.sendEmptyMessage(5);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * 处理多边形
     */
    private void handlePolygon(JSONObject jsonObject)
    {
        try
        {
            // Exactly eight keys, point0 to point7, are read. A missing key or an out-of-range
            // coordinate throws into the catch, so nothing is shown and the loading state remains.
            List<Node> nodes = new ArrayList<>(8);
            for (int i = 0; i < 8; i++)
            {
                JSONObject childObject = jsonObject.getJSONObject("point" + i);
                Node node = parseNode(childObject);
                nodes.add(node);
            }
            if (nodes.get(0).x < 0)
            {
                handler.sendEmptyMessage(4);
            }
            else
            {
                // Nodes go to the polygon view first; message 6 then makes it visible.
                cropViewEx.updateDatas(nodes);
                handler.sendEmptyMessage(6);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 处理接受到的数据
     */
    private void handleData(String content)
    {
        // data_type 1 selects the polygon parser. An absent key or any other value falls through
        // to the rectangle parser, and malformed JSON is only printed.
        Logger.logInfo("content = " + content);
        JSONObject jsonObject;
        try
        {
            jsonObject = new JSONObject(content);
            if (jsonObject.has("data_type") && jsonObject.getInt("data_type") == 1)
            {
                handlePolygon(jsonObject);//处理多边形
            }
            else
            {
                handleDetectionArea(jsonObject);//处理选区
            }
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 提交选择的区域
     */
    private void submitCropArea()
    {
        dialog = DialogHelper.createDefaultLoadingDialog(getContext());
        // getCroppedImageScale gives x, y, width and height in picture pixels, and getPicSize
        // gives the picture width and height; dividing turns them into fractions. Example: rect
        // {160, 90, 320, 180} on a 640x360 picture sends 0.25, 0.25, 0.5, 0.5.
        float[] rect = cropView.getCroppedImageScale();
        if (rect != null)
        {
            Logger.logInfo("sacel x = " + rect[0] + ", y = " + rect[1] + ", w = " + rect[2] + ", h = " + rect[3]);
            int[] sizes = cropView.getPicSize();
            float posX = rect[0] / sizes[0];
            float posY = rect[1] / sizes[1];
            float width = rect[2] / sizes[0];
            float height = rect[3] / sizes[1];
            Logger.logInfo("x = " + posX + ", y = " + posY + ", width = " + width + ", height = " + height);
            // Sent for channel 0; the result arrives as engine reply 27.
            accSetEngine.setDetectionArea(posX, posY, width, height, 0, "");
        }
        else
        {
            // With no rectangle available, the dialog is closed here because no engine reply will
            // come.
            if (dialog != null)
            {
                dialog.dismiss();
                dialog = null;
            }
            AppUtils.showShortToastRes(R.string.operate_failed);
        }
    }

    /**
     * 提交选择的多边形
     */
    private void submitPoints()
    {
        // Builds the same shape handlePolygon reads, data_type 1 plus point0 to pointN, each
        // holding x and y. A stored polygon therefore loads back only if the view returned eight
        // nodes.
        dialog = DialogHelper.createDefaultLoadingDialog(getContext());
        List<Node> list = cropViewEx.getNodes();
        if (list != null)
        {
            JSONObject dataObject = new JSONObject();
            try
            {
                dataObject.put("data_type", 1);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            for (int i = 0; i < list.size(); i++)
            {
                Node node = list.get(i);
                JSONObject jsonObject = new JSONObject();
                try
                {
                    // x and y are written as JSON numbers; parseNode reads them back with
                    // getString, which accepts numbers as well.
                    jsonObject.put("x", node.x);
                    jsonObject.put("y", node.y);
                    dataObject.put("point" + i, jsonObject);
                }
                catch (JSONException e)
                {
                    // A failed put is only printed, and that point is left out of the payload.
                    e.printStackTrace();
                }
            }
            // The raw JSON is sent as is; the result comes back through engine reply 27.
            accSetEngine.setDetectionAreaRaw(dataObject.toString());
        }
        else
        {
            // With no node list, the dialog is closed here because nothing was sent.
            if (dialog != null)
            {
                dialog.dismiss();
                dialog = null;
            }
            AppUtils.showShortToastRes(R.string.operate_failed);
        }
    }

    /**
     * Extend flag 24 selects stream argument 2 and otherwise 1. initData uses the same flag to
     * choose how the engine callback is attached.
     */
    private void updatePlayerMode()
    {
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null)
        {
            if (deviceItem.isExtendValid(24, false))
            {
                player.startLiveStream(2);
            }
            else
            {
                player.startLiveStream(1);
            }

        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        // Rotation stays locked, so the overlay's pixel coordinates keep matching the video frame.
        setAutoRotate(false);
        return inflater.inflate(R.layout.fragment_zong_detection_live, null);
    }

    public void initPlayerView()
    {

    }

    @Override
    protected YuvPlayView createRenderView(View view)
    {
        // Also captures the still-image view that covers the stream until it plays.
        YuvPlayView playView = (YuvPlayView) view.findViewById(R.id.yuv_player_view);
        playImage = (YuvImgView) view.findViewById(R.id.yuv_play_image);
        return playView;
    }

    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState)
    {
        // Uses channel 0, the same channel the zone requests use; it relies on onCreate having
        // already set deviceItem.
        return new DevicePlayer(deviceItem, 0);
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        // Shows a cached frame while the stream loads; status 16 hides it.
        ImageCache.showImage(playImage, deviceItem, 0);
        accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
        // With extend flag 24 the callback is registered through createChannelOperation with
        // argument 1; otherwise it is set directly.
        if (deviceItem.isExtendValid(24, false))
            accSetEngine.createChannelOperation(engineCallback, 1);
        else
            accSetEngine.setCallback(engineCallback);

    }

    @Override
    protected void initViews()
    {
        backButton = (ImageButton) findView(R.id.button_back);
        cancelText = (TextView) findView(R.id.tv_cancel);
        saveText = (TextView) findView(R.id.tv_save);
        loadingBar = (ProgressBar) findView(R.id.player_loading);
        cropView = (CropImageView) findView(R.id.crop_image_view);
        cropViewEx = (CropImageViewEx) findView(R.id.crop_image_view_ex);
        // Both overlays run full-screen and share touchListener, so label hiding works the same
        // for either shape.
        cropView.setFullScreen(true);
        cropViewEx.setFullScreen(true);
        cropView.setTouchStatus(touchListener);
        cropViewEx.setTouchStatus(touchListener);
        backButton.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        saveText.setOnClickListener(this);
    }

    /**
     * On lift, any pending restore is cancelled before a new one is scheduled 2000 ms later.
     * Repeated taps therefore keep the labels hidden until 2 s after the last lift.
     */
    private CropTouchStatus touchListener = new CropTouchStatus()
                                          {

                                              @Override
                                              public void onTouchDown()
                                              {
                                                  handler.sendEmptyMessage(8);
                                              }

                                              @Override
                                              public void onTouchUp()
                                              {
                                                  handler.removeMessages(9);
                                                  handler.sendEmptyMessageDelayed(9, 2000);
                                              }
                                          };

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // Back and Cancel both leave without sending anything, discarding any edits.
        if (id == R.id.button_back || id == R.id.tv_cancel)
        {
            goBack();
        }
        else if (id == R.id.tv_save)
        {
            isSave = true;
            if (isCrop)
                submitCropArea();
            else
                submitPoints();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Every other method dereferences deviceItem, so it must be set here before views and the
        // player are built.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The engine is released and the dialog dismissed so neither outlives the fragment.
        if (accSetEngine != null)
        {
            accSetEngine.release();
            accSetEngine = null;
        }
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
            dialog = null;
        }
        if (handler != null)
        {
            // Pending messages are dropped, so no queued step such as the delayed 9 runs against
            // destroyed views.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

    }

    @Override
    public boolean handleBack()
    {
        // Returning true consumes the back press after the fragment's own goBack runs.
        goBack();
        return true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Logger.logInfo("Step 1：加载视频");
        // Each start posts message 1, so returning to the screen restarts the whole load sequence.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onStop()
    {
        // Stopping the player and the retry timer here keeps updatePlayerMode from restarting the
        // stream while the screen is hidden.
        if (null != getPlayer())
        {
            getPlayer().stop();
        }
        releaseTimer();
        super.onStop();
    }

    @Override
    public void onStatusChanged(int status, boolean isOK, String desc)
    {
        // Status updates that arrive after the fragment is no longer active are ignored.
        if (!isActive()) return;
        switch (status)
        {
        // A failed status 1 keeps the spinner up and retries the stream after 800 ms through
        // timerCallback.
        case 1:
            if (!isOK)
            {
                loadingBar.setVisibility(View.VISIBLE);
                addDelayedTimerCallback(timerCallback, 800L);
            }
            break;

        case 16:
            // Status 16 success is the point at which the video shows: the still image and spinner
            // are hidden, and the zone request begins.
            if (isOK)
            {
                playImage.setVisibility(View.GONE);
                loadingBar.setVisibility(View.INVISIBLE);
                Logger.logInfo("Step 2: 获取点的坐标信息");
                handler.sendEmptyMessage(2);
            }
            else
            {
                loadingBar.setVisibility(View.VISIBLE);
                addDelayedTimerCallback(timerCallback, 800L);
            }
            break;
        }
    }

    /**
     * Inclusive range 0 to 1, used for positions; for example, both 0 and 1 pass.
     */
    private boolean isNormalized(float n)
    {
        return n >= 0 && n <= 1;
    }

    /**
     * Excludes 0, so a zero width or height is rejected while 1 is still allowed.
     */
    private boolean isPositiveNormalized(float n)
    {
        return n > 0 && n <= 1;
    }
}
