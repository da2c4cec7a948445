/*
 * Lists the still-unregistered face groups from the FaceSearchResponse in the "data" extra as a
 * three-column grid, each cell showing up to three of that group's images. Tapping a cell forwards
 * the same response and the cell's index to FaceSelectActivity, which leads on to
 * FaceDectectTagActivity. The clear action collects every face id from all unregistered groups and
 * sends them to FaceApi.deleteFace; on success it posts event 409 and closes. Because it binds to
 * the event bus, event 408, which FaceDectectTagActivity posts after a successful registration,
 * also closes this screen.
 */
package com.cydedex.facedetect.register;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.FaceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.FaceSearchResponse;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.UrlUtils;

import java.util.List;

import org.json.JSONArray;

public class FaceDectectAddActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private FaceAdapter adapter;
    private Dialog loadingDialog;
    /**
     * The whole search response from the launching intent: initView builds the grid from its
     * unregistered groups, the menu checks its recognition count, and it is passed on unchanged to
     * FaceSelectActivity.
     */
    private FaceSearchResponse faceData;

    /**
     * Callback from FaceAdapter with the adapter position of the tapped cell, which is also the
     * group's index in the unregistered list.
     */
    public interface OnFaceClickListener {
        void onItemClick(int index);
    }

    private void initView() {
        setContentView(R.layout.activity_facedetect_add);
        setTitle(R.string.txt_face_recognition_register);
        // The caller must supply the "data" extra, because without it faceData is null and the
        // getData call below throws.
        faceData = (FaceSearchResponse) getIntent().getSerializableExtra("data");
        recyclerView = (RecyclerView) findViewById(R.id.mRc_Face);
        // Three columns, matching the screen-width / 3 square size that onBindViewHolder gives
        // each cell.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Grid positions equal indexes into getNoregfacemember(), which lets the click handler
        // below pass the position straight on.
        adapter = new FaceAdapter(faceData.getData().getNoregfacemember());
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnFaceClickListener() {
            @Override
            public void onItemClick(int index) {
                // Only the index identifies the group, and FaceSelectActivity reads the same group
                // back out of the forwarded response with it.
                Intent intent = new Intent(FaceDectectAddActivity.this, FaceSelectActivity.class);
                intent.putExtra("data", faceData);
                intent.putExtra("position", index);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        initView();
    }

    @Override
    protected void onEventComming(EventMessage eventMsg) {
        super.onEventComming(eventMsg);
        // FaceDectectTagActivity posts 408 after a face is added, so one successful registration
        // also ends this screen.
        if (eventMsg.what == 408) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The clear action is handled only when the response reports a non-zero recognition count;
        // with a count of 0 the tap falls through to the base class. Id 3 must match the item
        // added in onPrepareOptionsMenu.
        if (faceData.getData().getRecognitionnum() != 0 && item.getItemId() == 3) {
            DialogHelper.createResourceDialogWithButtons(this, R.string.dlg_face_recognition_clear, R.string.cancel,
                    R.string.txt_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Any button other than the positive one leaves the faces untouched.
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        clearFaces();
                    }
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Adds the clear item with id 3, always shown in the action bar. Whether it is shown does
        // not depend on the recognition count; only its handling does.
        menu.add(0, 3, 0, getString(R.string.txt_face_recognition_clear)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Flattens the face ids of every unregistered group into one JSON array and deletes them all
     * in one request. For example, groups holding ids [a, b] and [c] send [a, b, c].
     */
    public void clearFaces() {
        loadingDialog = DialogHelper.createDefaultLoadingDialog(this);
        // Non-cancelable, so the back key cannot dismiss it while the delete is pending; the
        // callback dismisses it.
        loadingDialog.setCancelable(false);
        JSONArray jsonArray = new JSONArray();
        for (FaceSearchResponse.FaceSearchData.UnregisteredFace face : faceData.getData().getNoregfacemember()) {
            for (String id : face.getFace_id()) {
                jsonArray.put(id);
            }
        }
        FaceApi.deleteFace(jsonArray.toString(), new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int errCode) {
                loadingDialog.dismiss();
                // On success, event 409 is posted for other subscribers before this screen
                // finishes. On failure the screen stays open with the error message, so the clear
                // can be tried again.
                if (ResponseUtils.isSuccess(errCode)) {
                    showToast(getString(R.string.tip_operation_success));
                    PermissionResultPoster.postResult(new EventMessage(409));
                    finish();
                } else {
                    showToast(ResponseUtils.getErrorMessage(errCode));
                }
            }
        });

    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    /**
     * Grid adapter over the unregistered groups; each group's URL count picks one of three cell
     * layouts.
     */
    class FaceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<FaceSearchResponse.FaceSearchData.UnregisteredFace> faces;
        private OnFaceClickListener listener;

        public FaceAdapter(List<FaceSearchResponse.FaceSearchData.UnregisteredFace> faces) {
            this.faces = faces;
        }

        @Override
        public int getItemCount() {
            return faces.size();
        }

        // 判断当前item是哪种布局，这里用图片数量（最多3）作为viewtype
        @Override
        public int getItemViewType(int position) {
            // Counts above 3 clamp to 3, so 5 URLs give type 3 and only the first three are drawn.
            // An empty URL list gives type 0, which the create and bind methods treat as a
            // three-image cell with nothing loaded.
            return faces.get(position).getFace_url().size() < 3 ? faces.get(position).getFace_url().size() : 3;
        }

        public void setOnItemClickListener(OnFaceClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // The listener is replaced on every bind so a recycled view reports the position it
            // now shows. listener must be set before any tap, as initView does right after
            // creating the adapter.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position);
                }
            });

            int viewType = getItemViewType(position);
            // One third of the screen width in pixels (for example, 360 on a 1080-pixel-wide
            // screen), making each cell a square that fills one grid column.
            int imageSize = DisplayUtils.getScreenWidth(FaceDectectAddActivity.this) / 3;
            if (viewType == 1) {
                // The cast holds because onCreateViewHolder chose the holder class from this same
                // view type.
                OneImageHolder faceHolder = (OneImageHolder) holder;
                ViewGroup.LayoutParams params = faceHolder.rootLayout.getLayoutParams();
                params.width = imageSize;
                params.height = imageSize;
                faceHolder.rootLayout.setLayoutParams(params);
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(faces.get(position).getFace_url().get(0)), faceHolder.image0);
            } else if (viewType == 2) {
                TwoImageHolder faceHolder = (TwoImageHolder) holder;
                ViewGroup.LayoutParams params = faceHolder.rootLayout.getLayoutParams();
                params.width = imageSize;
                params.height = imageSize;
                faceHolder.rootLayout.setLayoutParams(params);
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(faces.get(position).getFace_url().get(0)), faceHolder.image0);
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(faces.get(position).getFace_url().get(1)), faceHolder.image1);
            } else {
                ThreeImageHolder faceHolder = (ThreeImageHolder) holder;
                ViewGroup.LayoutParams params = faceHolder.rootLayout.getLayoutParams();
                params.width = imageSize;
                params.height = imageSize;
                faceHolder.rootLayout.setLayoutParams(params);
                // Type 0 (a group with no URLs) also reaches this branch; it gets the sized cell,
                // but no image is requested because the list has no first entry.
                if (viewType == 3) {
                    ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(faces.get(position).getFace_url().get(0)), faceHolder.image0);
                    ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(faces.get(position).getFace_url().get(1)), faceHolder.image1);
                    ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(faces.get(position).getFace_url().get(2)), faceHolder.image2);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Types 1 and 2 get their own layouts; every other value, meaning 3 or the empty-list
            // 0, falls through to the three-image layout.
            if (viewType == 1) {
                return new OneImageHolder(View.inflate(FaceDectectAddActivity.this, R.layout.item_face_dectecd_type0, null));
            } else if (viewType == 2) {
                return new TwoImageHolder(View.inflate(FaceDectectAddActivity.this, R.layout.item_face_dectecd_type1, null));
            }
            return new ThreeImageHolder(View.inflate(FaceDectectAddActivity.this, R.layout.item_face_dectecd_type2, null));
        }
    }

    /**
     * Cell for a single image; onBindViewHolder resizes rootLayout and loads the first URL into
     * image0.
     */
    class OneImageHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView image0;
        private RelativeLayout rootLayout;

        public OneImageHolder(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.root);
            image0 = (SimpleDraweeView) itemView.findViewById(R.id.mIv0);
        }
    }

    /**
     * Cell for two images, filled from URLs 0 and 1.
     */
    class TwoImageHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView image0;
        private SimpleDraweeView image1;
        private RelativeLayout rootLayout;

        public TwoImageHolder(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.root);
            image0 = (SimpleDraweeView) itemView.findViewById(R.id.mIv0);
            image1 = (SimpleDraweeView) itemView.findViewById(R.id.mIv1);
        }
    }

    /**
     * Cell for three or more images (only the first three are shown) and also for the empty-group
     * case.
     */
    class ThreeImageHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView image0;
        private SimpleDraweeView image1;
        private SimpleDraweeView image2;
        private RelativeLayout rootLayout;

        public ThreeImageHolder(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.root);
            image0 = (SimpleDraweeView) itemView.findViewById(R.id.mIv0);
            image1 = (SimpleDraweeView) itemView.findViewById(R.id.mIv1);
            image2 = (SimpleDraweeView) itemView.findViewById(R.id.mIv2);
        }
    }
}
