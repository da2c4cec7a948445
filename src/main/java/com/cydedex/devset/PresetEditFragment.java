/*
 * Edits one camera preset: in add mode it creates a preset from a typed name and a device picked
 * in a grid, and in edit mode it renames or rebinds an existing preset or deletes it. The preset
 * list arrives through ChartApi.loadPresetDevices and is drawn by showPresetList, while live
 * preview runs on the player built by createPlayer. Saving does not use that player: save builds a
 * second PresetPlayEngine, sends a JSON command on it, and shows a loading dialog. The engine's
 * events come back through onPresetResult, which frees that engine and dialog and closes the
 * screen on success. For edit mode, setPresets must be called before the views are bound, because
 * bindViews and the delete handler read preset.name.
 */
package com.cydedex.devset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.R;
import com.cydedex.api.ChartApi;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.Preset;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.media.PlayFragment;
import com.cydedex.support.utils.DialogUtils;
import com.cydedex.support.utils.DoneActionListener;
import com.cydedex.support.utils.MessageListener;
import com.cydedex.support.utils.NetworkUtils;
import com.cydedex.support.utils.ReasonParser;
import com.cydedex.support.utils.ToastUtils;
import com.cydedex.support.widget.YuvPlayView;

import java.util.List;

/**
 * 预置点编辑界面。
 */
@SuppressLint("ValidFragment")
public class PresetEditFragment extends PlayFragment implements View.OnClickListener
{

	protected GridView gridPresets;
	
    protected View emptyView;
	
	protected EditText nameEdit;
	
	protected View presetButton1, presetButton2;
	
	protected ProgressBar progressBar;
	
	protected View deleteButton;
	
    protected DeviceItem deviceItem;
    
    protected PresetDeviceAdapter presetAdapter;
    
    protected PresetPlayEngine playEngine = null;
    
    protected List<Preset> presetList;
    //正在编辑的预置点
    protected Preset preset;
    //是否添加预置点。否，则为编辑
    protected boolean isAdd;
    
    private Dialog dialog = null;
    
    /**
     * Stores the device and the add/edit flag as arguments under "device_item" and "isAdd", which
     * onCreate reads back, so both values survive the fragment being recreated.
     */
    public static PresetEditFragment newInstance(DeviceItem item, boolean isAdd) {
    	PresetEditFragment f = new PresetEditFragment();
    	
        Bundle args = new Bundle();
        args.putSerializable("device_item", item);
        args.putBoolean("isAdd", isAdd);
        f.setArguments(args);
    	
        return f;
    }
    
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup parent)
	{
		setShowControls(false);
		return inflater.inflate(R.layout.fragment_preset_edit, null);
	}

	@Override
	protected YuvPlayView findPlayView(View contentView) {
		return (YuvPlayView)contentView.findViewById(R.id.video_view);
	}

	/**
	 * Re-checks whether saving is allowed after every edit of the name, using the grid's current
	 * selection.
	 */
	final TextWatcher nameWatcher = new TextWatcher() {

		@Override
		public void onTextChanged (CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged (CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged (Editable s) {
			
			updateSaveState(presetAdapter.getSelected());
		}};
		
	/**
	 * Acts only in add mode, where saving needs a non-blank trimmed name and a selected device;
	 * for example, "  " with a selection stays disabled. In edit mode the save state is left as it
	 * is.
	 */
	protected void updateSaveState (PresetDevice p)
	{
		if (isAdd)
		{
			boolean bEnable = !TextUtils.isEmpty(nameEdit.getText().toString().trim()) && p != null;
			setSaveEnabled(bEnable);
		}
	}
	
	/**
	 * A non-empty list fills the adapter and sizes the grid to fit all its rows; a null or empty
	 * list hides the grid and shows the empty view.
	 */
	protected void showPresetList (List<PresetDevice> list)
	{
		if (!NetworkUtils.isEmpty(list))
		{
			presetAdapter.setList(list);
			presetAdapter.notifyDataSetChanged();
            
			emptyView.setVisibility(View.GONE);
			gridPresets.setVisibility(View.VISIBLE);
			//设置Grid布局的高度
			ViewGroup.LayoutParams layout = gridPresets.getLayoutParams();
			layout.height = calcGridHeight(list.size(), gridPresets.getNumColumns());
			gridPresets.setLayoutParams(layout);
		}
		else
		{
			gridPresets.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Starts with the empty view showing and a loading dialog up; the listener gets both this
	 * fragment and the dialog so it can handle them when the request finishes.
	 */
	@Override
	protected void loadPresets(Bundle savedInstanceState) {

		gridPresets.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        
        final Dialog dialog = DialogUtils.showLoading (hostActivity);
        ChartApi.loadPresetDevices(deviceItem, new PresetListListener(this, dialog));
	}

	/**
	 * Hides the progress bar; posted 800 ms after a failed mode 1 result so the spinner is briefly
	 * visible.
	 */
	final MessageListener hideProgressTask = new MessageListener () {
		
		@Override
		public boolean handleMessage () {
			
			progressBar.setVisibility(View.INVISIBLE);
			return false;
		}};
		
	/**
	 * Results that arrive after the view is gone are dropped, because the view fields may no
	 * longer be usable. Mode 1 re-enables the preset buttons when result is true; when false they
	 * stay disabled and the progress bar shows for 800 ms. Modes 43 and 44 come from
	 * PresetPlayEngine for add and modify.
	 */
	@Override
	public void onPresetResult (int mode, boolean result, String reason)
	{
		if (isViewActive() == false) {
			return;
		}
		
		switch (mode)
		{
		case 1:
			presetButton1.setEnabled(result);
			presetButton2.setEnabled(result);
			progressBar.setVisibility(result?View.INVISIBLE:View.VISIBLE);
			if (result)
			{
				progressBar.setVisibility(View.INVISIBLE);
			}
			else
			{
				progressBar.setVisibility(View.VISIBLE);
				postDelayed(hideProgressTask, 800L);
			}
			break;
			
		case 43:
		case 44:
			// The command engine and its loading dialog are released for both success and failure,
			// so a failed save leaves nothing open.
			releasePlayer();
			
			if (result)
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
			else
			{
				ToastUtils.show(hostActivity, R.string.network_error);
			}
			break;
			
		default:
			break;
		}
	}

	/**
	 * The delete path reads preset.name, so it depends on setPresets having supplied a preset in
	 * edit mode.
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId())
		{
		case R.id.btn_delete:		//删除预置点
			Dialog dialog = DialogUtils.showLoading (hostActivity);
			ChartApi.deletePreset(deviceItem, preset.name, new PresetDeleteListener(this, dialog));
			break;
		}
	}

	
	/**
	 * Maps the four preset button ids to 1 through 4 and any other id to 0; bindViews wires only
	 * the first two buttons.
	 */
	static int buttonIdToIndex(int id)
	{
		switch (id)
		{
		case R.id.preset_button1:
			return 1;
		case R.id.preset_button2:
			return 2;
		case R.id.preset_button3:
			return 3;
		case R.id.preset_button4:
			return 4;
		default:
			return 0;
		}
	}
	
	/**
	 * The preset buttons share one touch listener and report clicks to this fragment; the adapter
	 * starts with no list until loadPresets fills it.
	 */
	@Override
	protected void bindViews(View v, Bundle savedInstanceState)
	{
		nameEdit = (EditText)v.findViewById(R.id.et_name);
		gridPresets = (GridView)v.findViewById(R.id.grid_presets);
        emptyView = v.findViewById(R.id.empty_view);
		deleteButton = v.findViewById(R.id.btn_delete);
		
		View presetBar = v.findViewById(R.id.preset_bar);
		progressBar = (ProgressBar)presetBar.findViewById(R.id.progress);
		presetButton1 = presetBar.findViewById(R.id.preset_button1);
		presetButton2 = presetBar.findViewById(R.id.preset_button2);

		//预置点按钮点击和触摸事件监听
		presetButton1.setOnClickListener(this);
		presetButton2.setOnClickListener(this);
        View.OnTouchListener presetButtonTouchListener = new PresetTouchListener (this);
		presetButton1.setOnTouchListener(presetButtonTouchListener);
		presetButton2.setOnTouchListener(presetButtonTouchListener);
		
		//预置点列表设置适配器
        presetAdapter = new PresetDeviceAdapter (this, hostActivity, null);
        gridPresets.setAdapter(presetAdapter);
        
        hostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //“完成”快捷键处理方式
        nameEdit.setOnEditorActionListener(new DoneActionListener());
        nameEdit.addTextChangedListener(nameWatcher);
        // Add mode starts with save disabled until updateSaveState sees a name and a selection,
        // and it hides delete; edit mode fills in the current name and offers delete.
        if (isAdd)
        {
        	setSaveEnabled(false);
        	deleteButton.setVisibility(View.GONE);
        }
        else
        {
        	nameEdit.setText(preset.name);
        	deleteButton.setOnClickListener(this);
        	deleteButton.setVisibility(View.VISIBLE);
        }
	}

    /**
     * Frees the engine built for an add or modify command and dismisses its loading dialog if it
     * is still showing; the preview player returned by createPlayer is a different object and is
     * not touched.
     */
    protected void releasePlayer() {
    	if (playEngine != null)
		{
			playEngine.release();
			playEngine = null;
		}
    	
        if ((dialog != null) && dialog.isShowing ())
        {
        	dialog.dismiss ();
        	dialog = null;
        }
    }
    
    //转义名称中的反斜杠和双引号
    private static String escapeJson(String value)
    {
    	// Backslashes are doubled before quotes are escaped, so the backslash added before a quote
    	// is not doubled again; for example a"b becomes a\"b and a\b becomes a\\b. A null value
    	// stays null.
    	return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    /**
     * Replaces any earlier command engine, then sends the add command; the loading dialog appears
     * only when the command was actually sent, and the result returns later as mode 43 in
     * onPresetResult.
     */
    private boolean addPreset(String name, PresetDevice p)
    {
		boolean result = false;
		
		releasePlayer();
		
		playEngine = new PresetPlayEngine(deviceItem);
		if (playEngine != null)
		{
			playEngine.setListener(this);
			// For name Gate and deviceId 7 this sends {"name":"Gate", "bindDevice":"7"}; deviceId
			// is inserted without escaping.
			String s = String.format("{\"name\":\"%s\", \"bindDevice\":\"%s\"}", escapeJson(name), p.deviceId);
			if (playEngine.addPresetPoint(s))
			{
				result = true;
				dialog = DialogUtils.showLoading (hostActivity);
			}
		}
		
		return result;
    }
	
	/**
	 * Works like addPreset, but the result comes back as mode 44 and the old name identifies the
	 * preset to change.
	 */
	private boolean modifyPreset(String name, PresetDevice p)
	{
		boolean result = false;

		releasePlayer();
		
		playEngine = new PresetPlayEngine(deviceItem);
		if (playEngine != null)
		{
			playEngine.setListener(this);
			// "name" carries the preset's current name and "new_name" carries the edited text, so
			// a rename and a rebind can go out in one command.
			String s = String.format("{\"name\":\"%s\", \"new_name\":\"%s\", \"bindDevice\":\"%s\"}",
					escapeJson(preset.name), escapeJson(name), p.deviceId);
			if (playEngine.modifyPresetPoint(s))
			{
				result = true;
				dialog = DialogUtils.showLoading (hostActivity);
			}
		}
		
		return result;
	}
	
	/**
	 * Must be called before the view is created in edit mode, because bindViews puts p.name into
	 * the name field.
	 */
	public void setPresets (List<Preset> l, Preset p)
	{
		presetList = l;
		preset = p;
	}
	
	/**
	 * Returns true only when a command was handed to the engine; the server's answer arrives later
	 * through onPresetResult. Returns false when the name is blank, no device is selected, or edit
	 * mode has no preset.
	 */
	public boolean save()
	{
		boolean result = false;

		String name = nameEdit.getText().toString().trim();
		PresetDevice p = presetAdapter.getSelected();
		if (!TextUtils.isEmpty(name) && p != null)
		{
			if (isAdd)
			{
				result = addPreset(name, p);
			}
			else
			{
				if (preset != null) result = modifyPreset(name, p);
			}
		}
		
		return result;
	}
	
	/**
	 * The preview player uses type 0, while the save commands use the one-argument
	 * PresetPlayEngine constructor, which passes type 3.
	 */
	@Override
	protected VideoPlayer createPlayer(Bundle savedInstanceState)
	{
		return new PresetPlayEngine(deviceItem, 0);
	}

	/**
	 * The PresetIndexTask gets the caller's delay but is itself posted after a fixed 10 ms.
	 */
	protected void scheduleDelayed (int delayMillis) {
		
		postDelayed(new PresetIndexTask(this, delayMillis), 10L);
	}
	
    /**
     * The preset buttons stay disabled and the progress bar shows until a mode 1 result in
     * onPresetResult re-enables them. Nothing happens when getPlayer returns null.
     */
    final void startPreview() // 开始预览
    {
        DevicePlayer engine = (DevicePlayer)getPlayer();
        if (engine != null) {
        	presetButton1.setEnabled(false);
        	presetButton2.setEnabled(false);
        	progressBar.setVisibility(View.VISIBLE);
        	
            engine.startPlay(0);
        }
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		deviceItem = (DeviceItem)getSerializableArgument("device_item");
		isAdd = getBooleanArgument("isAdd", false);
	}
	
	/**
	 * Rows are the ceiling of count over columns; for example, 7 items in 3 columns gives (7 + 2)
	 * / 3 = 3 rows, so the height is 3 item heights plus 3 vertical spacings. A column count of
	 * zero or less falls back to 3.
	 */
	private int calcGridHeight(int count, int columnCnt)
	{
		if (columnCnt <= 0) columnCnt = 3;
		int row = (count + columnCnt - 1) / columnCnt;
		return (int)(row * getDimension(R.dimen.preset_item_height) + row * getDimension(R.dimen.grid_vertical_spacing));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		startPreview();
	}

	/**
	 * Playback stops and posted tasks such as hideProgressTask are cancelled before the base class
	 * stops, so none of them run on a stopped fragment.
	 */
	@Override
	public void onStop() {
	    if (getPlayer() != null) {
	        getPlayer().stopPlay();
	    }
	    
		cancelPendingTasks();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Frees an engine still waiting on the device, and its loading dialog.
		releasePlayer();
		super.onDestroyView();
	}
	
	/**
	 * Turns the four add and modify point events into onPresetResult calls with mode 43 for add or
	 * 44 for modify, passing the message's "reason" field along. Every other event goes to
	 * DevicePlayer.
	 */
	static class PresetPlayEngine extends DevicePlayer
	{
		public PresetPlayEngine(DeviceItem device) {
			this(device, 3);
		}

		public PresetPlayEngine(DeviceItem device, int type) {
			super(device, type, 0);
		}

		@Override
		protected void onEvent (ZEventCode event, String message)
		{
		    switch (event)
            {
            case Z_ADD_PRESET_POINT_OK:
                if (listener != null)
                {
                    String reason = ReasonParser.getString(message, "reason");
                    listener.onPresetResult(43, true, reason);
                }
                break;
                
            case Z_ADD_PRESET_POINT_FAILED:
                if (listener != null)
                {
                    String reason = ReasonParser.getString(message, "reason");
                    listener.onPresetResult(43, false, reason);
                }
                break;
                
            case Z_MODIFY_PRESET_POINT_OK:
                if (listener != null)
                {
                    String reason = ReasonParser.getString(message, "reason");
                    listener.onPresetResult(44, true, reason);
                }
                break;
                
            case Z_MODIFY_PRESET_POINT_FAILED:
                if (listener != null)
                {
                    String reason = ReasonParser.getString(message, "reason");
                    listener.onPresetResult(44, false, reason);
                }
                break;
                
            default:
                super.onEvent(event, message);
                break;
            }
		}
		
	    /**
	     * Sends the command only while the engine has a play handle other than -1 and a non-null
	     * session; otherwise it returns false and save reports failure.
	     */
	    public boolean addPresetPoint (String presetParam)
	    {
	        if ((playHandle != -1) && (session != null))
	        {
	            ClientCore.AddPresetPoint(playHandle, presetParam);
	            return true;
	        }
	        return false;
	    }

	    public boolean modifyPresetPoint (String presetParam)
	    {
	        if ((playHandle != -1) && (session != null))
	        {
                ClientCore.ModifyPresetPoint(playHandle, presetParam);
	            return true;
	        }
	        return false;
	    }
	}

}
