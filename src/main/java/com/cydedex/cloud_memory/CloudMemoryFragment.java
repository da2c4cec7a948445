/*
 * Hosts a web page that drives cloud-disk uploads and downloads through a JavaScript object named
 * MVAPI. The page calls selectFile to open a file picker or the album. onActivityResult turns the
 * chosen paths into CloudFile items and returns them as JSON to the page's named callback;
 * checkAndUpload then matches them by hash against CacheManager, syncing new ones as a batch
 * before uploading each. Transfer controls send an id to CloudMemoryDownloader when it knows the
 * id and otherwise to CacheManager, answering with status strings. selectFile writes callUpload,
 * folderId and callbackName, and they are read when the picker returns, so only one selection is
 * tracked at a time.
 */
package com.cydedex.cloud_memory;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.gson.Gson;

import com.leon.lfilepickerlibrary.LFilePicker;
import com.cydedex.R;
import com.cydedex.cloud_memory.transfer.CloudMemoryDownloader;
import com.cydedex.cloud_memory.transfer.TransferSnapshot;
import com.cydedex.cloud_memory.upload.CacheManager;
import com.cydedex.cloud_memory.upload.FileUploader;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.RequestManager;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.permission.PermissionCallback;
import com.cydedex.library.permission.PermissionRequest;
import com.cydedex.session.BaseDaoManager;
import com.cydedex.support.util.CryptoUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.photo.PhotoActivity;
import com.cydedex.ui.fragment.BrowserFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CloudMemoryFragment extends BrowserFragment
{

	/**
	 * Request codes that onActivityResult uses to tell file-picker results from album results.
	 */
	private final int REQUEST_CODE_EXPLORER = 0x99;
	private final int REQUEST_CODE_ALBUM = 0x98;

	/**
	 * When false, a successful pick produces neither a callback nor an upload.
	 */
	private boolean callUpload = true;

	/**
	 * Name of the page function from selectFile, possibly dotted like a.b; buildJsCall resolves it
	 * starting from window.
	 */
	private String callbackName;

	private String folderId;

	/**
	 * Shared downloader assigned in inflateLayout; every bridge call that touches it depends on
	 * that having run first.
	 */
	private CloudMemoryDownloader transferManager;

	public class JsBridge
	{
		public JsBridge()
		{

		}

		/**
		 * check answers only from this list, so remove and share, though exposed to the page,
		 * report false.
		 */
		private String methodNames[] = new String[] { "check", "setConfig", "getConfig", "selectFile", "getList",
				"pushList", "keepon", "cancel", "stop", "download" };

		/**
		 * Returns the text "true" or "false"; for example, check("getList") gives "true".
		 */
		@JavascriptInterface
		public String check(String methodName)
		{
			boolean canUse = false;

			for (String str : methodNames)
			{
				if (str.equals(methodName))
				{
					canUse = true;
					break;
				}
			}

			return canUse + "";
		}

		/**
		 * Ignores its argument and always reports success; getConfig below likewise always returns
		 * an empty string.
		 */
		@JavascriptInterface
		public boolean setConfig(String config)
		{
			Logger.logInfo("111111111111111111111111?setConfig>");
			return true;
		}

		@JavascriptInterface
		public String getConfig()
		{
			Logger.logInfo("111111111111111111111111?getConfig>");
			return "";
		}

		@JavascriptInterface
		public void selectFile(final String mode, final int fileNum, final String fileType, final int maxFileSize,
				final boolean callUpload, final String folderId, final String callName)
		{
			Logger.logInfo("111111111111111111111111?selectFile>" + "  mode=" + mode + "   fileNum=" + fileNum
					+ "   fileType=" + fileType + "   maxFileSize=" + maxFileSize + "    callUpload=" + callUpload
					+ "    folderId=" + folderId + "    callback=" + callName);

			// Stored before the picker opens because the result arrives later in onActivityResult,
			// which reads these fields.
			CloudMemoryFragment.this.callUpload = callUpload;
			CloudMemoryFragment.this.folderId = folderId;
			CloudMemoryFragment.this.callbackName = callName;

			if ("explorer".equals(mode))
			{
				// Turns a filter such as "*.jpg,*.png" into [".jpg", ".png"] by dropping asterisks
				// and splitting on commas.
				String[] fileTypes = fileType.replace("*", "").split(",");
				new LFilePicker().withSupportFragment(CloudMemoryFragment.this).withRequestCode(REQUEST_CODE_EXPLORER).withIsGreater(false).withMutilyMode(true).withFileFilter(fileTypes)
						.withMaxNum(fileNum).withFileSize(maxFileSize).start();
			}
			else if ("album".equals(mode))
			{
				// The album path ignores fileNum, fileType and maxFileSize; any mode other than
				// explorer or album opens nothing and never calls back.
				Intent intent = new Intent(getActivity(), PhotoActivity.class);
				startActivityForResult(intent, REQUEST_CODE_ALBUM);
			}
		}

		@JavascriptInterface
		public String getList()
		{
			// Downloads come from CloudMemoryDownloader and uploads from CacheManager's item map;
			// Gson serializes both into one JSON string.
			TransferSnapshot transferSnapshot = new TransferSnapshot();
			transferSnapshot.setDownload(transferManager.getAllItems());

			List<CloudFile> uploadFiles = getUploadList();

			transferSnapshot.setUpload(uploadFiles);
			String transferSnapshotJson = new Gson().toJson(transferSnapshot);
			Logger.logInfo("111111111111111111111111?getList>" + transferSnapshotJson);
			return transferSnapshotJson;
		}

		/**
		 * Returns "200" or "404". For a downloader id, it returns 404 when no task exists for the
		 * id's URL. For other ids, it returns 200 when CacheManager reports the item as
		 * downloading, in which case the item is aborted, or as completed, and 404 otherwise.
		 */
		@JavascriptInterface
		public String cancel(String id)
		{
			Logger.logInfo("111111111111111111111111?cancel>");

			if (transferManager.containsItem(id))
			{
				String url = transferManager.getDownloadUrl(id);
				if (transferManager.hasTask(url))
				{
					transferManager.pause(url);
					return "200";
				}
				else
				{
					return "404";
				}
			}
			else
			{
				if (CacheManager.getInstance().isDownloading(id))
				{
					CacheManager.getInstance().abortItem(id);
					return "200";
				}
				else
				if (CacheManager.getInstance().isCompleted(id))
				{
					return "200";
				}
				else
				{
					return "404";
				}
			}
		}

		/**
		 * Uses the same routing as cancel, but adds "202" when the downloader has a task for the
		 * id's URL that is not running; CacheManager items reported as downloading are paused.
		 */
		@JavascriptInterface
		public String stop(String id)
		{
			Logger.logInfo("111111111111111111111111?stop>");

			if (transferManager.containsItem(id))
			{
				String url = transferManager.getDownloadUrl(id);
				if (transferManager.hasTask(url))
				{
					if (transferManager.isTaskRunning(url))
					{
						transferManager.resume(url);
						return "200";
					}
					else
					{
						return "202";
					}
				}
				else
				{
					return "404";
				}
			}
			else
			{
				if (CacheManager.getInstance().isDownloading(id))
				{
					CacheManager.getInstance().pauseItem(id);
					return "200";
				}
				else
				if (CacheManager.getInstance().isCompleted(id))
				{
					return "200";
				}
				else
				{
					return "404";
				}
			}
		}

		/**
		 * For a downloader task, a running task gets state 1 and "202"; otherwise it gets state 0,
		 * startNext is called and "200" is returned. For CacheManager ids, it returns "202" while
		 * downloading, "200" when completed and "404" otherwise, without starting anything.
		 */
		@JavascriptInterface
		public String keepon(String id)
		{
			Logger.logInfo("111111111111111111111111?keepon>");

			if (transferManager.containsItem(id))
			{
				String url = transferManager.getDownloadUrl(id);
				if (transferManager.hasTask(url))
				{
					if (transferManager.isTaskRunning(url))
					{
						transferManager.getItem(id).setState(1);
						return "202";
					}
					else
					{
						Logger.logInfo("2222222222223333");

						transferManager.getItem(id).setState(0);
						transferManager.startNext();
						return "200";
					}
				}
				else
				{
					return "404";
				}
			}
			else
			{
				if (CacheManager.getInstance().isDownloading(id))
				{
					return "202";
				}
				else
				if (CacheManager.getInstance().isCompleted(id))
				{
					return "200";
				}
				else
				{
					return "404";
				}
			}
		}

		/**
		 * Removes the id from both managers without checking which one owns it, and always reports
		 * true.
		 */
		@JavascriptInterface
		public boolean remove(String id)
		{
			CacheManager.getInstance().removeItem(id);
			transferManager.cancel(id);
			return true;
		}

		/**
		 * Returns true at once; the download is restored later, only if the storage permissions
		 * are granted, and a denial shows a toast instead.
		 */
		@JavascriptInterface
		public boolean download(final String id, final String url)
		{
			Logger.logInfo("111111111111111111111111?download>" + id + "     " + url);

			PermissionRequest.from(CloudMemoryFragment.this).setRequestCode(100)
					.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					.setCallback(new PermissionCallback()
			{
				@Override
				public void onPermissionGranted(int requestCode)
				{
					transferManager.restoreDownload(id, url);
				}

				@Override
				public void onPermissionDenied(int requestCode)
				{
					showToast("need read and write permissions, please open them");
				}
			}).execute();

			return true;
		}

		/**
		 * Only description is sent or copied; title and url are just logged, and an unrecognized
		 * connect value does nothing but still returns true.
		 */
		@JavascriptInterface
		public boolean share(String connect, String title, String url, String description)
		{
			Logger.logInfo("111111111111111111111111?share>" + connect + "  name>" + title + "   url>" + url + "   content>"
					+ description);

			// connect = 'message','email', 'copy’

			if ("message".equals(connect))
			{
				SystemUtils.sendSms(getActivity(), "", description);
			}
			else
			{
				if ("email".equals(connect))
				{
					SystemUtils.sendEmail(getActivity(), "", "", description);
				}
				else
				{
					if ("copy".equals(connect))
					{
						android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) getActivity()
								.getSystemService(Context.CLIPBOARD_SERVICE);
						clipboardManager.setText(description);
						showToast(getResources().getString(R.string.txt_copy_shear_plate));
					}

				}
			}

			return true;
		}

	}

	/**
	 * The downloader is a shared singleton that outlives this view; resumeAll is called on it each
	 * time the view is destroyed.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		transferManager.resumeAll();
	}

	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
	}

	@Override
	protected void initViews()
	{
		super.initViews();
		// Loads all cached items with no listener, then exposes JsBridge to the page as
		// window.MVAPI.
		CacheManager.getInstance().queryAll(null);

		getWebView().addJavascriptInterface(new JsBridge(), "MVAPI");
	}

	@SuppressLint("NewApi")
	private void evaluateJs(WebView wv, String jsFunc, String arg1)
	{
		// evaluateJavascript exists only from KitKat onward; the value it returns is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			wv.evaluateJavascript(buildJsCall(jsFunc, arg1), new ValueCallback<String>()
			{
				@Override
				public void onReceiveValue(String s)
				{
				}
			});
		}
	}

	// the function name and the argument are passed as escaped string literals;
	// the function is looked up by its (possibly dotted) name starting at window
	private String buildJsCall(String jsFunc, String arg1)
	{
		// Example: jsFunc "app.onFiles" with arg "[]" walks window.app, then app.onFiles, and
		// calls it with this set to window.app and the string "[]". JSONObject.quote escapes both
		// values, so quotes inside the JSON cannot break the script, and the page receives a
		// string rather than parsed objects.
		return "(function(n,a){var o=window,f=window,p=n.split('.');"
				+ "for(var i=0;i<p.length;i++){o=f;f=f[p[i]];}f.call(o,a);})("
				+ JSONObject.quote(jsFunc) + "," + JSONObject.quote(arg1) + ")";
	}

	private void callJs(String jsFunc, String arg1)
	{
		// Before KitKat the same call runs by loading a javascript: URL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			evaluateJs(getWebView(), jsFunc, arg1);
		}
		else
		{
			String js = "javascript:" + buildJsCall(jsFunc, arg1);
			getWebView().loadUrl(js);
		}
	}

	private void callPushList(String listJson)
	{
		callJs("pushList", listJson);
	}

	private void callJsCallback(String listJson)
	{
		// Uses the callback name from the latest selectFile, so picks are reported to whichever
		// page function asked last.
		callJs(callbackName, listJson);
	}

	@Override
	public boolean handleBack()
	{
		// Back always closes the whole page rather than navigating inside the WebView, and the
		// event is consumed.
		closePage();
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		getToolbar().setNavigationIcon(R.drawable.icon_close);
	}

	@Override
	protected View inflateLayout(LayoutInflater inflater, ViewGroup container)
	{
		// Acquired and initialized here, ahead of the parent inflating the page, so later bridge
		// calls find it set.
		transferManager = CloudMemoryDownloader.getInstance();
		transferManager.init();
		return super.inflateLayout(inflater, container);
	}

	private void checkAndUpload(final List<CloudFile> fileItems)
	{
		// Hashes are the match key; the query result arrives asynchronously in onResult.
		List<String> fileHash = new ArrayList<String>();

		for (CloudFile item : fileItems)
		{
			fileHash.add(item.getHash());
		}

		CacheManager.getInstance().queryByHashes(fileHash, new BaseDaoManager.OnListLoadListener<CloudFile>()
		{
			@Override
			public void onResult(List<CloudFile> list)
			{
				List<CloudFile> uploadFiles = null;

				// Nothing is cached, so every picked item counts as new.
				if (SystemUtils.isListEmpty(list))
				{
					for (CloudFile item : fileItems)
					{
						if (uploadFiles == null)
						{
							uploadFiles = new ArrayList<CloudFile>();
						}

						uploadFiles.add(item);
					}
				}
				else
				{
					// If two cached entries share a hash, the later one in the list wins.
					Map<String, CloudFile> map = new HashMap<String, CloudFile>();
					for (CloudFile item : list)
					{
						map.put(item.getHash(), item);
					}

					for (CloudFile item : fileItems)
					{
						// Example: picks A, B and C, with B cached at state 3 and C cached at
						// another state. A joins the batch, B has state 3 sent again, which pushes
						// its id to the page, and C restarts through uploadItem with its cached
						// trans value.
						CloudFile old = map.get(item.getHash());

						if (old == null)
						{
							if (uploadFiles == null)
							{
								uploadFiles = new ArrayList<CloudFile>();
							}

							uploadFiles.add(item);
						}
						else
						if (old.getState() == 3)
						{
							setItemState(old, 3);
						}
						else
						{
							uploadItem(old);
						}
					}
				}

				if (!SystemUtils.isListEmpty(uploadFiles))
				{
					// The first item's server is used for the whole batch; buildFileItems gives
					// every item the same cloud-disk host, so all items agree.
					String server = uploadFiles.get(0).getServer();
					uploadBatch(server, folderId, uploadFiles);
				}
			}
		});
	}

	private String toJson(List<CloudFile> data)
	{
		Gson serializer = new Gson();
		return serializer.toJson(data);
	}

	private List<CloudFile> buildFileItems(List<String> filePaths)
	{
		List<CloudFile> fileItems = new ArrayList<CloudFile>();
		for (String path : filePaths)
		{
			File file = new File(path);

			// id stays empty here; uploadBatch uploads the items handed back by syncItems rather
			// than these objects.
			CloudFile fileItem = new CloudFile();
			fileItem.setName(file.getName());
			fileItem.setPath(file.getAbsolutePath());
			fileItem.setSize(file.length());
			fileItem.setCreateTime(file.lastModified());
			// Uppercase MD5 of the content; checkAndUpload relies on this exact form to match
			// cached entries.
			fileItem.setHash(CryptoUtil.fileMd5(path).toUpperCase());
			fileItem.setServer(ApiUrls.getHostUrl(ApiUrls.HostType.HOST_TYPE_CLOUD_DISK));
			String extension = MimeTypeMap.getFileExtensionFromUrl(path);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String mimeType = mime.getMimeTypeFromExtension(extension);
			// A missing extension, or one MimeTypeMap doesn't know, falls back to
			// application/octet-stream.
			if (TextUtils.isEmpty(mimeType))
			{
				mimeType = "application/octet-stream";
			}
			fileItem.setMime(mimeType);
			fileItem.setState(0);
			fileItem.setIsUpload(true);

			fileItems.add(fileItem);
		}

		return fileItems;
	}

	private void uploadItem(final CloudFile file)
	{
		// Passes the item's trans and duration along with its server, id, mime and path. Progress
		// is ignored, and only the final result sets state 3 on success or 8 on failure.
		CacheManager.getInstance().startDownload(file.getServer(), file.getId(), file.getMime(), file.getPath(),
				file.getTrans(), file.getDuration(), new FileUploader.ProgressListener()
		{
			@Override
			public void onProgress(String url, long current, long total)
			{

			}

			@Override
			public void onResult(int result, String id, JSONObject extra)
			{
				if (ResponseUtils.isSuccess(result))
				{
					setItemState(file, 3);
				}
				else
				{
					setItemState(file, 8);
				}
			}
		});
	}

	private void uploadBatch(String server, String dirId, final List<CloudFile> items)
	{
		// After a successful sync, the first callback uploads each item it receives; the second
		// pushes an id to the page when an operation with operate equal to 3 succeeds.
		CacheManager.getInstance().syncItems(server, dirId, items, new CacheManager.QueryCallback()
		{

			@Override
			public void onResult(int result, List<CloudFile> items)
			{
				if (ResponseUtils.isSuccess(result))
				{
					if (!SystemUtils.isListEmpty(items))
					{
						for (CloudFile item : items)
						{
							uploadItem(item);
						}
					}
				}
			}

		}, new CacheManager.OperationCallback()
		{

			@Override
			public void onOperationResult(int result, String id, int operate)
			{
				if (ResponseUtils.isSuccess(result))
				{
					if (operate == 3)
					{
						callPushList(id);

					}

				}
			}

		});
	}

	private void setItemState(final CloudFile file, final int state)
	{
		// The page is notified only when state 3 is stored successfully; other states and failures
		// stay silent.
		CacheManager.getInstance().setItemStatus(file.getServer(), file.getId(), state, new RequestManager.HttpResultListener()
		{
			@Override
			public void onHttpResult(int result, JSONObject extra)
			{
				if (ResponseUtils.isSuccess(result))
				{
					if (state == 3)
					{
						callPushList(file.getId());
					}
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_EXPLORER)
		{
			// Explorer results need RESULT_OK; any other code tells the page "false".
			if (resultCode == Activity.RESULT_OK)
			{
				if (callUpload)
				{
					ArrayList<String> fileList = data.getStringArrayListExtra("paths");

					List<CloudFile> fileItems = buildFileItems(fileList);
					// The page gets the item JSON, still without ids, before the hash check and
					// upload begin.
					callJsCallback(toJson(fileItems));
					checkAndUpload(fileItems);
				}
			}
			else
			{
				callJsCallback("false");
			}
		}
		else
		if (requestCode == REQUEST_CODE_ALBUM)
		{
			// Album results are judged by whether the result extra is present, not by resultCode.
			if (data == null || !data.hasExtra("result"))
			{
				callJsCallback("false");
			}
			else
			{
				if (callUpload)
				{
					List<String> files = (List<String>) data.getSerializableExtra("result");

					List<CloudFile> fileItems = buildFileItems(files);
					callJsCallback(toJson(fileItems));
					checkAndUpload(fileItems);
				}
			}
		}
	}

	public List<CloudFile> getUploadList()
	{
		// Copies CacheManager's current items into a new list, in map iteration order.
		List<CloudFile> uploadItems = new ArrayList<CloudFile>();

		Map<String, CloudFile> items = CacheManager.getInstance().getItemMap();
		for (Map.Entry<String, CloudFile> e : items.entrySet())
		{
			uploadItems.add(e.getValue());
		}

		return uploadItems;
	}

}
