/*
 * Lets the user edit a light's colour as HSV and sends each committed change to
 * LightControlActivity as an "r,g,b" string. The colour starts from the device's JSON colour
 * template list. The colour picker sets hue, the loop view sets saturation as a percent, and the
 * brightness bar sets value. All three handlers write into the shared hsv array and rebuild
 * currentColor from it. Hue and brightness changes are sent at once, while saturation is only sent
 * when the loop view's touch ends and its popup is dismissed.
 */
package com.cydedex.ui.light;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.lightcolor.BrightnessBar;
import com.cydedex.support.widget.lightcolor.ColorPicker;
import com.cydedex.support.widget.lightcolor.LoopView;

import org.json.JSONException;
import org.json.JSONObject;

public class LightColorFragment extends BaseFragment2 implements ColorPicker.OnColorPickerChangedListener,
		LoopView.OnItemSelectedListener, BrightnessBar.OnBrightnessChangedListener, LoopView.motionAction_up_listener {

	private ColorPicker colorPicker;
	private LoopView loopView;
	private BrightnessBar brightnessBar;
	private TextView brightnessText;
	/**
	 * Hue in degrees, then saturation and value in 0..1; each handler changes one slot and
	 * rebuilds currentColor from all three.
	 */
	private float[] hsv = { 0f, 1f, 1f };
	private float brightness;
	/**
	 * Last colour built from hsv; the loop-view release path sends this value, so it carries the
	 * latest saturation.
	 */
	private int currentColor;
	private PopupWindow popupWindow;
	private View popupView;
	private TextView popupBrightnessText;
	private View rootView;

	/**
	 * Keeps value within [0.01, 1]; a black template gives value 0, which is shown as 0.01 and
	 * "1%".
	 */
	private float getClampedBrightness() {
		float b = hsv[2];
		if (b < 0.01f) {
			b = 0.01f;
		} else if (b > 1f) {
			b = 1f;
		}
		return b;
	}

	// Template keys are 1-based indexes mapping to "r,g,b" strings
	public static int[] parseColorTemplates(DeviceItem dev) {
		// Key "1" fills slot 0, key "2" slot 1, and so on, so keys must run from 1 without gaps. A
		// missing key makes getString throw JSONException, which is caught, and the slots filled
		// so far are returned. Entries with fewer than three parts leave their slot as it was. An
		// empty object returns null instead of the array.
		try {
			if (TextUtils.isEmpty(dev.color_template_list) == false) {
				JSONObject json = new JSONObject(dev.color_template_list);
				if (json.length() <= 0) {
					return null;
				}
				for (int i = 0; i < json.length(); i++) {
					String nrgb = json.getString(String.valueOf(i + 1));
					String[] strColor = nrgb.split(",");
					int[] colorRgb = new int[strColor.length];
					Logger.logInfo("mColor======nrgb=" + nrgb);
					for (int j = 0; j < strColor.length; j++) {
						colorRgb[j] = Integer.parseInt(strColor[j]);
					}
					if (colorRgb.length > 2) {
						int c = SystemUtils.rgbToColor(colorRgb);
						dev.color_templates[i] = c;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dev.color_templates;
	}

	public static int getTemplateColor(DeviceItem dev) {
		int color = 0;
		int[] rgbList = parseColorTemplates(dev);
		if (rgbList != null) {
			// color_id is 1-based, e.g. 3 reads rgbList[2]; zero or negative falls back to the
			// first template.
			if (dev.color_id >= 1) {
				color = rgbList[dev.color_id - 1];
			} else {
				color = rgbList[0];
			}
		}
		// Stays 0 when parsing returned null.
		return color;
	}

	public static String getTemplateColorString(DeviceItem dev) {
		// Joins the first three components with commas, giving the same string format the change
		// handlers send.
		int[] rgbList = SystemUtils.colorToRgb(getTemplateColor(dev));
		String color = rgbList[0] + "," + rgbList[1] + "," + rgbList[2];
		return color;
	}

	private void refreshColorViews() {
		LightControlActivity act = (LightControlActivity) getActivity();
		DeviceItem dev = act.getDevice();
		currentColor = getTemplateColor(dev);
		// colorToHSV overwrites all three hsv slots, so the template replaces hue, saturation and
		// value together.
		Color.colorToHSV(currentColor, hsv);
		Logger.logInfo("mColor new=" + currentColor);
		// The picker gets the hue only; the bar takes the picker's colour. Saturation becomes a
		// percent position, e.g. 0.5 gives 50.
		colorPicker.setColorAngle(hsv[0]);
		brightnessBar.setColor(colorPicker.getColor());
		float brightness = getClampedBrightness();
		brightnessBar.setBrightness(brightness);
		loopView.setPosition(Math.round(hsv[1] * 100));
		brightnessText.setText(getString(R.string.text_color_fragment_brightness,
				(int) (brightness * 100) + "%"));
	}

	private void bindListeners() {
		colorPicker.setOnColorPickerChangedListener(this);
		loopView.setListener(this);
		loopView.setMotionUp(this);
		brightnessBar.setOnBrightnessChangedListener(this);
	}

	private void initPageViews() {
		colorPicker = (ColorPicker) rootView.findViewById(R.id.picker);
		loopView = (LoopView) rootView.findViewById(R.id.loopview);
		brightnessText = (TextView) rootView.findViewById(R.id.tv_brightness);
		brightnessBar = (BrightnessBar) rootView.findViewById(R.id.bb_brightness);
		bindListeners();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.fragment_color, container, false);
		// Views must be found and listeners bound before the refresh, which reads those fields.
		initPageViews();
		refreshColorViews();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onColorPickerChanged(float hsv, boolean fromUser) {
		LightControlActivity act = (LightControlActivity) getActivity();
		act.getDevice();
		boolean isChanged = false;
		// The parameter shadows the field; a send happens only when the new hue differs from the
		// stored one, whatever fromUser is.
		if (this.hsv[0] != hsv)
			isChanged = true;
		this.hsv[0] = hsv;
		brightnessBar.setColor(colorPicker.getColor());
		currentColor = Color.HSVToColor(this.hsv);
		String color = SystemUtils.colorToRgb(currentColor)[0] + "," + SystemUtils.colorToRgb(currentColor)[1] + ","
				+ SystemUtils.colorToRgb(currentColor)[2];
		if (isChanged) {
			act.onColorChanged(color, 1, null, 1, -1, 2, null);
		}
	}

	@Override
	public void onItemSelected(int rate, boolean fromUser) {
		// A rate of zero or below is ignored, so this path never sets saturation to 0.
		if (rate <= 0) {
			return;
		}
		if (fromUser) {
			// The first user change creates the popup, and later ones reuse and reposition it.
			if (popupWindow == null) {
				createBrightnessPopup(loopView, rate);
			} else {
				showPopupWithBrightness(loopView, rate);
			}
		}
		// Only stored locally here; actionUpListener sends it when the popup is dismissed.
		hsv[1] = rate / 100f;
		currentColor = Color.HSVToColor(hsv);
	}

	@Override
	public void onBrightnessChanged(float progress, boolean fromUser) {
		brightness = progress;
		brightnessText.setText(String.format("%s%%",
				getString(R.string.text_color_fragment_brightness, "" + (int) (brightness * 100))));
		LightControlActivity act = (LightControlActivity) getActivity();
		// Stored without the clamp that refreshColorViews applies.
		hsv[2] = progress;
		currentColor = Color.HSVToColor(hsv);
		String color = SystemUtils.colorToRgb(currentColor)[0] + "," + SystemUtils.colorToRgb(currentColor)[1] + ","
				+ SystemUtils.colorToRgb(currentColor)[2];
		// Calls with fromUser false only update the label and local state.
		if (fromUser) {
			act.onColorChanged(color, 1, null, 1, -1, 2, new LightControlActivity.OnActionDoneListener() {

				@Override
				public void onActionDone() {
				}
			});
		}
	}

	private void showPopupWithBrightness(View view, int brightness) {
		int height = view.getHeight();
		int xPos = view.getWidth() / 4;
		// Shifts the popup up by the view's height plus its own, and in by a quarter of the view's
		// width.
		int yPos = height + popupWindow.getHeight();
		popupBrightnessText.setText(String.valueOf(brightness) + "%");
		popupWindow.showAsDropDown(view, xPos, -yPos);
	}

	private void createBrightnessPopup(View view, int brightness) {
		int height = view.getHeight();
		// Before layout the height is 0, so no popup is made and popupWindow stays null; the next
		// user change tries again.
		if (height == 0)
			return;
		// The inflated view is kept and reused by every new PopupWindow.
		if (popupView == null)
			popupView = LayoutInflater.from(getActivity()).inflate(R.layout.light_pop_window, null);

		popupBrightnessText = (TextView) popupView.findViewById(R.id.light_bright_num);
		int popupW = (int) getResources().getDimension(R.dimen.popup_w);
		int popupH = (int) getResources().getDimension(R.dimen.popup_h);
		popupWindow = new PopupWindow(popupView, popupW, popupH, true);
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupBrightnessText.setText(String.valueOf(brightness) + "%");
		int yPos = (int) (getResources().getDimension(R.dimen.popup_y));
		popupWindow.showAsDropDown(view, 0, -yPos);
	}

	@Override
	public void actionUpListener(boolean isUp) {
		// True builds a new popup showing the currently selected item.
		if (isUp) {
			createBrightnessPopup(loopView, loopView.getSelectedItem());
		} else {
			// Only a showing popup leads to a send: it is dismissed, nulled so the next change
			// recreates it, and currentColor is sent.
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
				popupWindow = null;
				LightControlActivity act = (LightControlActivity) getActivity();
				String color = SystemUtils.colorToRgb(currentColor)[0] + "," + SystemUtils.colorToRgb(currentColor)[1]
						+ "," + SystemUtils.colorToRgb(currentColor)[2];
				act.onColorChanged(color, 1, null, 1, -1, 2, null);
			}
		}
	}
}
