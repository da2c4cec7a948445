/*
 * Binds each FaceDevice to a row that shows whether face recognition can be switched on and how.
 * bindData picks one of three row states from the device's ipenable, if_cvr and status fields.
 * bindAction attaches the click listener to the subscribe button. Switch toggles go back to the
 * host through SwitchListener with the row's position.
 */
package com.cydedex.facedetect.dredge;

import android.content.Context;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.FaceSearchResponse.FaceSearchData.FaceDevice;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.recycle.BaseRecyclerView;
import com.cydedex.support.widget.recycle.RecyclerViewHolder;

import java.util.List;

public class UnregisteredDeviceAdapter extends BaseRecyclerView {

    private Context context;
    private View.OnClickListener clickListener;
    private SwitchListener switchListener;

    public UnregisteredDeviceAdapter(Context context, List mList, SwitchListener switchListener, int resId) {
        super(context, mList, resId);
        this.context = context;
        this.switchListener = switchListener;
    }

    @Override
    public void bindAction(RecyclerViewHolder holder, Object object, int position) {
        // Passes whatever clickListener holds at bind time, so setClickListener must run before
        // rows are bound, as the list activity does right after construction.
        holder.setOnClickListener(R.id.btn_subscribe, object, clickListener, position);
    }

    @Override
    public void bindData(RecyclerViewHolder holder, Object object, final int position) {
        FaceDevice device = (FaceDevice) object;
        // ipenable 0 shows only the icon and a cannot-enable message; the title and picture are
        // set only in the other branch.
        if (device.getIpenable() == 0) {
            holder.setVisible(R.id.sw, false);
            holder.setVisible(R.id.btn_subscribe, false);
            holder.setVisible(R.id.img1, true);
            holder.setText(R.id.tv_subscribed, context.getResources().getString(R.string.txt_face_recognition_cannot_enabl));
        } else {
            holder.setVisible(R.id.img1, false);
            // With if_cvr 1, types 1 and 2 pick their subscribed labels and any other type clears
            // the label; the switch shows the current faceswitch value.
            if (device.getIf_cvr() == 1) {
                if (device.getType() == 1) {
                    holder.setText(R.id.tv_subscribed, context.getResources().getString(R.string.txt_face_recognition_subscribed_type_7));
                } else if (device.getType() == 2) {
                    holder.setText(R.id.tv_subscribed, context.getResources().getString(R.string.txt_face_recognition_subscribed_type_30));
                } else {
                    holder.setText(R.id.tv_subscribed, "");
                }
                holder.setVisible(R.id.sw, true);
                LoadingSwitch s = (LoadingSwitch) holder.getView(R.id.sw);
                s.setSwitchState(device.getFaceswitch());
                // A new listener is set on each bind so the reported position matches the row now
                // shown, even in a recycled view.
                s.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
                    @Override
                    public void onCheckedChanged(View v, int check) {
                        switchListener.onSwitchChanged(position, check);
                    }
                });
                holder.setVisible(R.id.btn_subscribe, false);
            } else {
                int status = device.getStatus();
                // Unsubscribed devices with status 0, 2, 5 or 6 show the subscribe button; other
                // status values leave the switch, button and label untouched.
                if (status == 0 || status == 2 || status == 5 || status == 6) {
                    holder.setVisible(R.id.sw, false);
                    holder.setVisible(R.id.btn_subscribe, true);
                    holder.setText(R.id.tv_subscribed, context.getResources().getString(R.string.txt_face_recognition_no_subscribed));
                }
            }
            holder.setText(R.id.tv_title, device.getDevice_name());
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(device.getPic_url()), (SimpleDraweeView) holder.getView(R.id.img), 100, 100);
        }

    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public interface SwitchListener {
        void onSwitchChanged(int position, int check);
    }
}
