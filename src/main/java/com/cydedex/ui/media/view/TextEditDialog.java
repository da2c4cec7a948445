/*
 * Runs a full-height bottom-sheet dialog where the user types a caption, styles it with a font and
 * a color, and turns it into a PNG. Typed text is mirrored into a TextView inside the DragView
 * preview. Clicks in the font and color grids record selectedFontIndex, selectedColorIndex and
 * selectedColor, and restyle that same preview. On done, the trimmed text is drawn again with the
 * preview's text size, the chosen typeface and selectedColor, and written to the cache directory.
 * The file path goes to the TextEditListener with the center of the first MoveLayout. onCreateView
 * must run before any click or tab change, since it wires every view those handlers read.
 */
package com.cydedex.ui.media.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.SeekBarView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class TextEditDialog extends BottomSheetDialogFragment implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private EditText      textInput;
    private ImageView     closeButton;
    private ImageView     doneButton;
    private RadioGroup    titleGroup;
    private LinearLayout  editPanel;
    private LinearLayout  fontPanel;
    private LinearLayout  colorPanel;
    private LinearLayout  strokePanel;
    private GridView      colorGrid;
    private GridView      strokeGrid;
    private GridView      fontGrid;
    private BottomSheetBehavior behavior;
    private DragView dragView;
    private MoveScaleRotateView moveScaleLayout;
    private SeekBarView colorSeekBar;
    private SeekBarView strokeSeekBar;
    private TextEditListener listener;
    private InputMethodManager inputMethodManager;

    /**
     * Palette shared by both color grids. Its length sets the swatch count, and positions 0 to 8
     * line up with the swatch drawables in setSwatchBackground.
     */
    private int[] colors = { -95691, -3281, -16732131, -16663309,
            -10202971, -64652, -39567, -14342875, -6579301};
    /**
     * -1 means no swatch has been picked yet, and the color seek bar ignores moves until one is.
     */
    private int selectedColorIndex = -1;
    /**
     * Color used for the rendered bitmap; it keeps its initial -1 until a swatch click or the seek
     * bar sets it.
     */
    private int selectedColor      = -1;
    /**
     * -1 means no font has been picked. createTypeface(-1) returns null, so the bitmap paint then
     * keeps its default typeface.
     */
    private int selectedFontIndex = -1;
    /**
     * Labels for the font grid; position i is shown in the typeface that applyFont and
     * createTypeface load for i.
     */
    private String[] fontNames    = new String[] {"original","BlackoakSth", "ComicSansMS", "FjallaOne", "BrushScriptStd", "Didot"};
    /**
     * Static, so it is shared by every instance and is set by newInstance rather than through
     * fragment arguments.
     */
    private static String initialText;
    // typeface for the given font index, null if the index is unknown
    private Typeface createTypeface(int fontPosition) {
        // Each call loads the font from assets anew. The asset paths must match those in
        // FontAdapter.applyFont, so that the saved bitmap uses the same font the preview showed.
        switch (fontPosition) {
            case 0:
                return Typeface.DEFAULT;
            case 1:
                return Typeface.createFromAsset(getContext().getAssets(),
                        "fonts/BlackoakStd.otf");
            case 2:
                return Typeface.createFromAsset(getContext().getAssets(),
                        "fonts/ComicSansMS.ttf");
            case 3:
                return Typeface.createFromAsset(getContext().getAssets(),
                        "fonts/Futura.ttc");
            case 4:
                return Typeface.createFromAsset(getContext().getAssets(),
                        "fonts/BrushScriptStd.otf");
            case 5:
                return Typeface.createFromAsset(getContext().getAssets(),
                        "fonts/Didot.ttc");
        }

        return null;
    }

    public static TextEditDialog newInstance(String text) {
        TextEditDialog frag = new TextEditDialog();
        initialText = text;
        return frag;
    }

    /**
     * Keeps the preview in step with the input: every edit copies the trimmed text into the
     * DragView's TextView, so leading and trailing spaces never show there.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = textInput.getText().toString().trim();
            TextView view = dragView.getmTextView();
            if (view != null) {
                view.setText(text);
            }
        }
    };

    /**
     * Builds a name from the local time to the second, followed by the current epoch milliseconds,
     * so two saves within one second still get different names.
     */
    private String generateFileName() {
        Calendar c = new GregorianCalendar();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

        String date = df.format(c.getTime());
        String fileName = date + System.currentTimeMillis();
        return fileName;
    }

    // writes the bitmap as PNG to the given path
    private void saveBitmap(Bitmap bitmap, String fileName) {
        // Failures are only printed and the partial file is removed, so the caller finds no file.
        FileOutputStream fileOutputStream = null;
        try {
            File file = new File(fileName);
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            new File(fileName).delete();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // get text as bitmap
    private Bitmap getTextAsBitmap(String text, float textSize, int textColor, Typeface fontType) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        Resources r = AppUtils.getResources();
        float scale = r.getDisplayMetrics().scaledDensity;
        // The rendered size is one and a half times the preview's pixel size, so a 40 px preview
        // is drawn at 60 px.
        textSize = textSize * 1.5f;
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(fontType);

        // The layout width is the measured width of the whole string, so single-line text fits on
        // one line; 1.3 widens the line spacing and no extra spacing is added.
        StaticLayout mTextLayout = new StaticLayout(text, textPaint, (int) textPaint.measureText(text), Layout.Alignment.ALIGN_NORMAL, 1.3f, 0.0f, true);

        // padding around the text on each side
        int delta = 10;
        // The bitmap is the layout plus delta on every side, so a 200 by 60 layout gives a 220 by
        // 80 bitmap.
        Bitmap bp = Bitmap.createBitmap(mTextLayout.getWidth()+2*delta,  mTextLayout.getHeight()+2*delta, Bitmap.Config.ARGB_8888);
        Logger.logInfoWithTag("VideoEditActivity", "bp:w=" + bp.getWidth() + "  h=" + bp.getHeight());
        Canvas canvas = new Canvas(bp);
        // Shifts drawing by delta so the text sits inside the padding instead of at the top-left
        // corner.
        canvas.translate(delta, delta);
        // Clears every pixel to transparent so that only the glyphs carry color in the PNG.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        mTextLayout.draw(canvas);
        Logger.logInfoWithTag("textAsBitmap",String.format("1:%d %d",mTextLayout.getWidth(),mTextLayout.getHeight()));

        return bp;
    }

    @Override
    public void dismiss() {
        Logger.logInfoWithCaller();

        // Hides the keyboard while textInput is still attached, so its window token is valid.
        // inputMethodManager is null only if onCreateView has not run.
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
        }
        super.dismiss();
    }

    public void setListener(TextEditListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkId) {
        // Shows exactly one of the four panels for the checked tab. The edit tab toggles the
        // keyboard rather than forcing it open, and the other tabs hide it. An unknown id changes
        // nothing.
        switch (checkId) {
            case R.id.rb_edit :
                Logger.logInfo("--rb_edit--");
                editPanel.setVisibility(View.VISIBLE);
                fontPanel.setVisibility(View.GONE);
                colorPanel.setVisibility(View.GONE);
                strokePanel.setVisibility(View.GONE);
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case R.id.rb_font :
                editPanel.setVisibility(View.GONE);
                fontPanel.setVisibility(View.VISIBLE);
                colorPanel.setVisibility(View.GONE);
                strokePanel.setVisibility(View.GONE);
                inputMethodManager.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
                break;
            case R.id.rb_color :
                editPanel.setVisibility(View.GONE);
                fontPanel.setVisibility(View.GONE);
                colorPanel.setVisibility(View.VISIBLE);
                strokePanel.setVisibility(View.GONE);
                inputMethodManager.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
                break;
            case R.id.rb_stroke :
                editPanel.setVisibility(View.GONE);
                fontPanel.setVisibility(View.GONE);
                colorPanel.setVisibility(View.GONE);
                strokePanel.setVisibility(View.VISIBLE);
                inputMethodManager.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_close) {
            dismiss();
        } else if (id == R.id.iv_done) {
            // Empty or all-space text does nothing and leaves the dialog open.
            String text = textInput.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                return ;
            }

            // The size is taken from the preview TextView in pixels, so the bitmap text scales
            // with the preview.
            float textSize = dragView.getmTextView().getTextSize();
            Typeface typeface = createTypeface(selectedFontIndex);
            Bitmap textBitmap = getTextAsBitmap(text, textSize, selectedColor, typeface);
            // The PNG goes to the app cache directory under the time-based name.
            String fileName = getContext().getCacheDir() + File.separator + generateFileName()+".png";
            Logger.logInfo("--getCacheDir:"+getContext().getCacheDir());
            saveBitmap(textBitmap, fileName);

            int centerX = 0;
            int centerY = 0;

            List<MoveLayout> layoutList = dragView.getmMoveLayoutList();
            // Only the first MoveLayout in the DragView is used to place the result.
            MoveLayout moveLayout = (MoveLayout)layoutList.get(0);

            if(moveLayout!=null)
            {
                // Center in the DragView's coordinates: left 100 with width 300 gives centerX 250.
                // Both values stay 0 if the entry is null.
                centerX = moveLayout.getLeft() + moveLayout.getWidth()/2;
                centerY = moveLayout.getTop() + moveLayout.getHeight()/2;
            }
            Logger.logInfoWithTag("VideoEditActivity","textsize:"+textSize+"  color:0x"+Integer.toHexString(selectedColor)+" w:"+centerX+" h:"+centerY);

            // The file exists only when saveBitmap succeeded, so the listener is told only about a
            // written PNG; the dialog closes either way.
            if (listener != null && (!TextUtils.isEmpty(fileName)) && new File(fileName).exists()) {
                listener.onTextReady(fileName,  centerX, centerY);
            }
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme takes effect because setStyle is called here in onCreate, before the dialog is
        // created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
        setCancelable(false);//keep dialog from being dismissed on outside touch events
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_text, container,
                false);
        textInput = (EditText) view.findViewById(R.id.etText);
        textInput.addTextChangedListener(textWatcher);
        textInput.setFocusable(true);
        textInput.setFocusableInTouchMode(true);
        textInput.requestFocus();
        // Resizes the window when the keyboard opens, so the sheet is pushed up rather than
        // covered.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        closeButton = (ImageView) view.findViewById(R.id.iv_close);
        doneButton = (ImageView) view.findViewById(R.id.iv_done);
        editPanel = (LinearLayout) view.findViewById(R.id.ll_edit);
        fontPanel = (LinearLayout) view.findViewById(R.id.ll_font);
        colorPanel = (LinearLayout) view.findViewById(R.id.ll_color);
        strokePanel = (LinearLayout) view.findViewById(R.id.ll_stroker);

        colorGrid = (GridView) view.findViewById(R.id.gv_color);
        // Both grids use this adapter class. A pick in either one writes the same
        // selectedColorIndex and selectedColor and recolors the preview text.
        colorGrid.setAdapter(new ColorAdapter(getContext(),0));

        strokeGrid = (GridView) view.findViewById(R.id.gv_stroker);
        strokeGrid.setAdapter(new ColorAdapter(getContext(),1));

        fontGrid = (GridView) view.findViewById(R.id.gv_font);
        fontGrid.setAdapter(new FontAdapter(getContext()));

        dragView = (DragView) view.findViewById(R.id.dragview);
        //add TextView by default

        int width  = DisplayUtils.getScreenWidth(getContext());
        int height = DisplayUtils.dpToPx(getContext(),260);
        // Places the 300 by 250 px preview box around half the screen width and half of 260 dp. On
        // a 1080 px screen, where dpToPx(260) returns 780, that gives left 390, top 265, right 690
        // and bottom 515. The box starts with two spaces as its text.
        dragView.addTextView(R.layout.my_self_view,width/2 - 150, height/2 - 125, width/2 + 150, height/2 + 125  , false, false, "  ");

        moveScaleLayout = (MoveScaleRotateView) view.findViewById(R.id.tmsrl);

        colorSeekBar = (SeekBarView) view.findViewById(R.id.sb_color);
        strokeSeekBar = (SeekBarView) view.findViewById(R.id.sb_stroker);

        // 255 is the largest value one alpha byte can hold, matching the shift in the color
        // listener below.
        colorSeekBar.setMaxValue(255);
        strokeSeekBar.setMaxValue(200);

        colorSeekBar.setOnValueChangedListener(new SeekBarView.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                if (selectedColorIndex != -1) {
                    // Puts the slider value in the top byte and keeps the low 24 bits of the
                    // picked palette entry. Value 128 with low bits 0x00FF00 gives 0x8000FF00.
                    int color = (value << 24) | (colors[selectedColorIndex] & 0xffffff);
                    Logger.logInfoWithTag("", "sb_color value:" + value + "  color:"+Integer.toHexString(color));
                    dragView.getmTextView().setTextColor(color);
                    selectedColor = color;
                }
            }
        });
        strokeSeekBar.setOnValueChangedListener(new SeekBarView.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                Logger.logInfoWithTag("", "sb_stroke value:" + value );
            }
        });

        // Fetched before the tab group is checked below, because check fires onCheckedChanged,
        // which uses it.
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);


        titleGroup = (RadioGroup) view.findViewById(R.id.rg_title);
        titleGroup.setOnCheckedChangeListener(this);
        // Starts on the edit tab, which shows the edit panel through onCheckedChanged.
        titleGroup.check(R.id.rb_edit);

        closeButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
            // Makes the sheet container fill the screen height.
            bottomSheet.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        final View contentView = getView();
        // Deferred until after layout, so the content has a measured height and its parent already
        // holds CoordinatorLayout parameters.
        contentView.post(new Runnable() {
           @Override
           public void run() {
               View view = (View) contentView.getParent();
               CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
               CoordinatorLayout.Behavior behavior = params.getBehavior();
               TextEditDialog.this.behavior = (BottomSheetBehavior) behavior;
               // The peek height equals the full content height, so the collapsed sheet already
               // shows all of the content.
               TextEditDialog.this.behavior.setPeekHeight(contentView.getMeasuredHeight());
               // Makes the sheet container transparent so that only the inflated layout paints.
               view.setBackgroundColor(Color.TRANSPARENT);
           }
        });
    }

    /**
     * Binds one swatch per palette entry. A click stores the swatch's position and full color,
     * repaints the grid so only that swatch is selected, and recolors the preview text.
     */
    private class ColorAdapter extends BaseAdapter {
        private Context context;
        private int mode = 0;

        public ColorAdapter(Context context,int mode) {
            this.context = context;
            this.mode    = mode;
        }

        class ColorViewHolder {
            ImageView swatch;
        }

        /**
         * Positions 0 to 8 each get their own selector drawable; any other position keeps the
         * view's current background.
         */
        private void setSwatchBackground(ImageView swatch, int index) {
            switch (index) {
                case 0:
                    swatch.setBackgroundResource(R.drawable.selector_item_selected_color);
                    break;
                case 1:
                    swatch.setBackgroundResource(R.drawable.selector_item_selected_color_1);
                    break;
                case 2:
                    swatch.setBackgroundResource(R.drawable.selector_item_selected_color_2);
                    break;
                case 3:
                    swatch.setBackgroundResource(R.drawable.selector_item_selected_color_3);
                    break;
                case 4:
                    swatch.setBackgroundResource(R.drawable.selector_item_selected_color_4);
                    break;
                case 5:
                    swatch.setBackgroundResource(R.drawable.selector_item_selected_color_5);
                    break;
                case 6:
                    swatch.setBackgroundResource(R.drawable.selector_item_selected_color_6);
                    break;
                case 7:
                    swatch.setBackgroundResource(R.drawable.selector_item_selected_color_7);
                    break;
                case 8:
                    swatch.setBackgroundResource(R.drawable.selector_item_selected_color_8);
                    break;
            }
        }

        @Override
        public int getCount() {
            return colors.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled through the holder kept in the view's tag, so findViewById runs
            // only for newly inflated rows.
            ColorViewHolder holder;
            View view;
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_edit_color, parent, false);
                holder = new ColorViewHolder();
                holder.swatch = (ImageView) view.findViewById(R.id.iv_item_stickers);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ColorViewHolder) view.getTag();
            }

            setSwatchBackground(holder.swatch, position);
            // A new listener is set on every bind because a recycled view may now stand for a
            // different position.
            holder.swatch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    selectedColorIndex = position;
                    notifyDataSetChanged();
                    TextView view2 = dragView.getmTextView();
                    if (view2 != null) {
                        // The full palette entry replaces any alpha set earlier with the seek bar.
                        view2.setTextColor(colors[position]);
                    }
                    selectedColor = colors[position];
                }
            });

            // The selected state drives the selector drawable, which marks the picked swatch.
            if (selectedColorIndex == position) {
                holder.swatch.setSelected(true);
            } else {
                holder.swatch.setSelected(false);
            }
            return view;
        }
    }

    public interface TextEditListener {
        void onTextReady(String fileName,int cx,int cy);
    }

    /**
     * Shows each font name in its own typeface. A click records selectedFontIndex, which
     * createTypeface reads when the bitmap is made, and applies the font to the preview.
     */
    private class FontAdapter extends BaseAdapter {
        private Context c;

        class FontViewHolder {
            TextView label;
        }

        public FontAdapter(Context c) {
            this.c = c;
        }

        /**
         * Loads the asset typeface again on every call; positions outside 0 to 5 leave the view's
         * typeface unchanged.
         */
        private void applyFont(TextView view, int position) {
            switch (position) {
                case 0:
                    view.setTypeface(Typeface.DEFAULT);
                    break;
                case 1:
                    view.setTypeface(Typeface.createFromAsset(c.getAssets(),
                            "fonts/BlackoakStd.otf"));
                    break;
                case 2:
                    view.setTypeface(Typeface.createFromAsset(c.getAssets(),
                            "fonts/ComicSansMS.ttf"));
                    break;
                case 3:
                    view.setTypeface(Typeface.createFromAsset(c.getAssets(),
                            "fonts/Futura.ttc"));
                    break;
                case 4:
                    view.setTypeface(Typeface.createFromAsset(c.getAssets(),
                            "fonts/BrushScriptStd.otf"));
                    break;
                case 5:
                    view.setTypeface(Typeface.createFromAsset(c.getAssets(),
                            "fonts/Didot.ttc"));
                    break;
            }
        }

        @Override
        public int getCount() {
            return fontNames.length;
        }

        @Override
        public Object getItem(int position) {
            return fontNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            FontViewHolder holder;
            View view;
            if (convertView == null) {
                view = LayoutInflater.from(c).inflate(R.layout.item_edit_font, parent, false);
                holder = new FontViewHolder();
                holder.label = (TextView) view.findViewById(R.id.tv_item_font);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (FontViewHolder) view.getTag();
            }

            holder.label.setText(fontNames[position]);
            applyFont(holder.label, position);
            holder.label.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    selectedFontIndex = position;
                    // Repaints the grid so that only the chosen label is in the selected state.
                    notifyDataSetChanged();
                    TextView view2 = dragView.getmTextView();
                    if (view2 != null) {
                        applyFont(view2, position);
                    }
                }
            });
            if (selectedFontIndex == position) {
                holder.label.setSelected(true);
            } else {
                holder.label.setSelected(false);
            }
            return view;
        }
    }
}
