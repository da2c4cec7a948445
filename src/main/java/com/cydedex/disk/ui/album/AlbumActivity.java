/*
 * Shows the album files of one folder in a three-column grid with full-width date headers, and
 * uploads the ones the user selects. The folder id comes from the launching intent, AlbumScanner
 * loads the list and the adapter displays it. On upload, each selected path is recorded as an
 * AlbumTask in the shared BackupDatabase and handed to the task UploadTaskFactory returns for the
 * folder. That task's callbacks advance the progress text, drop files from the grid and finally
 * reset the selection. canUpload blocks a second upload until that final callback arrives.
 */
package com.cydedex.disk.ui.album;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.support.util.Logger;
import com.cydedex.netdisk.callback.TransferDetailCallback;
import com.cydedex.netdisk.db.AlbumTask;
import com.cydedex.netdisk.db.BackupDatabase;
import com.cydedex.netdisk.model.TransferState;
import com.cydedex.upload.AlbumScanner;
import com.cydedex.upload.UploadTaskFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private FileListAdapter adapter;

    /**
     * Static, so every instance of the activity shares one database built from the application
     * context.
     */
    private static BackupDatabase uploader = new BackupDatabase(CydedexApp.getAppContext());
    private TextView progressText;

    private String folderId;
    /**
     * Cleared when an upload starts and set again only in onCancelled for this folder; while it is
     * false, uploadAlbum returns at once.
     */
    private boolean canUpload=true;

    /**
     * The adapter is updated from a posted Runnable on the UI thread rather than on whatever
     * thread the scanner calls back on.
     */
    private void onFilesLoaded(ArrayList<FileItem> files){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setFiles(files);
            }
        });
    }

    /**
     * 1-based position shown in the progress text; reset to 1 when an upload completes.
     */
    private int uploadedCount = 1;

    private void onUploadSuccess(){
        uploadedCount = 1;
        progressText.setText("Upload success");
        adapter.clearSelection();
    }

    /**
     * Shows the current position, then advances it, capped at selectedCount. With 3 selected,
     * successive calls show 1/3, 2/3, 3/3 and then keep showing 3/3; the first of these calls
     * comes from uploadAlbum itself.
     */
    private void updateProgress(int selectedCount){
        progressText.setText(uploadedCount +"/"+selectedCount+" uploading");
        if(uploadedCount<selectedCount){
            uploadedCount++;
        }
    }

    private void setFiles(ArrayList<FileItem> files){
        adapter.setItems(files);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_netdisk_file_select);
        progressText = findViewById(R.id.tv_progress);
        folderId = getIntent().getStringExtra("folder_id");
        recyclerView = findViewById(R.id.recyclerView);
        adapter = new FileListAdapter(this);
        GridLayoutManager layoutManager=new GridLayoutManager(this, 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers (view type 0) take all 3 spans; file cells take one.
                return adapter.getItemViewType(position) == 0 ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerDecoration(this, adapter));
        recyclerView.setAdapter(adapter);

        AlbumScanner.getInstance().loadAlbum(folderId, uploader, list -> onFilesLoaded(list));
        findViewById(R.id.btn_upload).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        uploadAlbum();
    }

    public void showProgress(int selectedCount){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProgress(selectedCount);
            }
        });
    }

    public void notifyUploadComplete(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onUploadSuccess();
            }
        });
    }

    public void uploadAlbum() {
        if(!canUpload){
            Log.e("aaa","还有未上传完的文件   uploadAlbum");
            return;
        }
        // The adapter's live selection list; finished files are not removed from it, so
        // getSelectedCount stays fixed for the whole upload.
        List<FileItem> selected = adapter.getSelectedItems();
        if (selected.isEmpty()) {
            Toast.makeText(CydedexApp.getAppContext(), "All File has uploaded", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both static TransferState flags are lowered before the new upload is started.
        TransferState.running = false;
        TransferState.enabled = false;
        canUpload=false;
        ArrayList<File> fileList = new ArrayList<>();

        ArrayList<AlbumTask> tasks = new ArrayList<>();
        for (FileItem file : selected) {
            // Entries without a path get no task or File, though they still count in
            // getSelectedCount.
            if (TextUtils.isEmpty(file.getPath())) {
                continue;
            }
            fileList.add(new File(file.getPath()));
            // Each file gets a database task row before the upload begins.
            AlbumTask task = new AlbumTask(folderId, file.getPath(), 0, 0,"");
            uploader.insertAlbumTask(task);
            tasks.add(task);
        }
        showProgress(adapter.getSelectedCount());

        UploadTaskFactory.getTask(folderId).startUpload(fileList, uploader, new TransferDetailCallback() {
            @Override
            public void onFileDone(File file, TransferState.TransferType transferType) {
                Logger.logInfoWithTag("aaa","上传失败==========  "+adapter.getSelectedCount()+"   "+ file.getName());
                showProgress(adapter.getSelectedCount());
            }

            @Override
            public void onFileError(String _folderId, File file, TransferState.TransferType transferType) {
                if(!folderId.contentEquals(_folderId)){
                    Log.e("aaa","上传成功==========  "+folderId+"   "+adapter.getSelectedCount()+"   "+ file.getName());
                    return;
                }
                showProgress(adapter.getSelectedCount());
                runOnUiThread(() -> removeUploadedFile(file));
            }

            @Override
            public void onCancelled(String _folderId, TransferState.TransferType transferType) {
                if(!folderId.contentEquals(_folderId)){
                    return;
                }
                notifyUploadComplete();
                canUpload=true;
                Log.e("aaa","全部上传==========  ");
            }

            @Override
            public void onFileProgress(File file, TransferState.TransferType type, int progress) {
            }
        });

    }

    private void removeUploadedFile(File f) {
        adapter.removeFile(f);
    }

}
