/*
 * Builds a horizontal settings row: a label TextView followed by either a view the caller supplies
 * or an EditText built here. The constructor only creates the label, so one of the two init
 * overloads must run next. setText, getText and clearInput all need the EditText overload. The
 * nested SettingItemGroup lines up several rows by setting each label to the widest label's width,
 * so the inputs start at the same x.
 */
package me.tenyears.futureline.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.tenyears.common.utils.ByteLengthFilter;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.TenYearsUtil;

public class SettingItemLayout extends LinearLayout {
    private int borderColor;
    private Paint paint;
    /**
     * Read from styleable index 0 with a default of true; when attrs is null it keeps the field
     * default, false.
     */
    private boolean paintBorder;
    private TenYearsConst.SettingItemPosition position;
    private TextView labelView;
    private EditText editor;
    private int labelPadding;
    private int lineWidth;

    @SuppressLint("RtlHardcoded")
    public SettingItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.SettingItemLayout);
            try {
                paintBorder = ta.getBoolean(0, true);
            } catch (Throwable t) {
                // keep the default when the attribute can't be read
            } finally {
                ta.recycle();
            }
        }

        borderColor = ResourceUtil.getColor(context, R.color.main_grey_border);
        position = TenYearsConst.SettingItemPosition.Default;
        labelPadding = (int) TenYearsUtil.dp2px(context, 15);
        // The border stroke width in pixels, truncated to an int.
        lineWidth = (int) TenYearsUtil.dp2px(context, 0.5f);

        paint = new Paint();
        paint.setStrokeWidth(lineWidth);

        // The left padding equals labelPadding; the right is 8dp.
        setPadding(labelPadding, 0, (int) TenYearsUtil.dp2px(context, 8), 0);
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Setting a background also makes this ViewGroup run onDraw; without one, a ViewGroup
        // skips its own drawing and no borders would appear.
        setBackgroundResource(R.color.white);
        setOrientation(LinearLayout.HORIZONTAL);

        initChildren(context);
    }

    @SuppressLint("RtlHardcoded")
    private void initChildren(Context context) {
        labelView = new TextView(context);
        labelView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        labelView.setTextColor(ResourceUtil.getColor(context, R.color.black));
        labelView.setTextSize(15);
        labelView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        labelView.setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.transparent));
        addView(labelView);
    }

    /**
     * The custom view fills the rest of the row. Its padding becomes labelPadding on the left and
     * 0 on the other sides, replacing any padding it had.
     */
    public void init(int labelRes, View customView) {
        labelView.setText(labelRes);
        customView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        customView.setPadding(labelPadding, 0, 0, 0);
        addView(customView);
    }

    @SuppressLint("RtlHardcoded")
    public void init(int labelRes, int hintRes, int inputTypeRes, int maxByteLength) {
        Context context = getContext();

        editor = new EditText(context);
        editor.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        editor.setTextColor(ResourceUtil.getColor(context, R.color.black));
        editor.setTextSize(15);
        editor.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        editor.setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.transparent));
        editor.setHintTextColor(ResourceUtil.getColor(context, R.color.transparent_33));
        editor.setPadding(labelPadding, 0, 0, 0);

        labelView.setText(labelRes);
        addView(editor);

        if (hintRes > 0) {
            editor.setHint(hintRes);
        }

        if (inputTypeRes > 0) {
            editor.setInputType(inputTypeRes);
        }
        if (maxByteLength > 0) {
            editor.setFilters(new InputFilter[]{new ByteLengthFilter(getContext(), maxByteLength)});
        }
    }

    /**
     * Needs the EditText overload of init, because editor stays null after the custom-view
     * overload.
     */
    public void clearInput() {
        editor.setText(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paintBorder) {
            int width = getWidth();
            int height = getHeight();
            // Uses the same placement rules as the other setting rows, drawn with the 0.5dp stroke
            // set in the constructor.
            if (position == TenYearsConst.SettingItemPosition.Single || position == TenYearsConst.SettingItemPosition.First) {
                paint.setColor(borderColor);
                canvas.drawLine(0, 0, width, 0, paint);
            }
            boolean noOffset = position == TenYearsConst.SettingItemPosition.Single || position == TenYearsConst.SettingItemPosition.Last;
            int offset = noOffset ? 0 : (int) TenYearsUtil.dp2px(getContext(), 10);
            paint.setColor(borderColor);
            canvas.drawLine(offset, height - 1, width, height - 1, paint);
        }
    }

    /**
     * Called by SettingItemGroup to pin the label to a shared width; requestLayout makes the new
     * width take effect.
     */
    private void resetLabelWidth(int labelWidth) {
        labelView.getLayoutParams().width = labelWidth;
        requestLayout();
    }

    public TenYearsConst.SettingItemPosition getPosition() {
        return position;
    }

    public void setPosition(TenYearsConst.SettingItemPosition position) {
        this.position = position;
    }

    public void setText(String text) {
        editor.setText(text);
    }

    public Editable getText() {
        return editor.getText();
    }

    public TextView getLabelView() {
        return labelView;
    }

    public EditText getEditor() {
        return editor;
    }

    public boolean isPaintBorder() {
        return paintBorder;
    }

    public void setPaintBorder(boolean paintBorder) {
        this.paintBorder = paintBorder;
    }

    /**
     * Collects the rows that should share one label width. Starting with needLayout true makes the
     * first doLayout call run.
     */
    public static class SettingItemGroup {
        private boolean needLayout;
        private List<SettingItemLayout> items;

        public SettingItemGroup() {
            items = new ArrayList<SettingItemLayout>();
            needLayout = true;
        }

        public void addItem(SettingItemLayout item) {
            items.add(item);
        }

        public void removeItem(SettingItemLayout item) {
            items.remove(item);
        }

        public void clear() {
            items.clear();
        }

        /**
         * Runs once unless forced. It reads each label's current width, so it should run after the
         * rows have been laid out; before that the widths read 0 and the flag is still cleared.
         * With labels 80px and 120px wide, both become 120px. An empty group changes nothing.
         */
        public void doLayout(boolean force) {
            if (!needLayout && !force) {
                return;
            }
            int maxLabelWidth = 0;
            for (SettingItemLayout layout : items) {
                maxLabelWidth = Math.max(maxLabelWidth, layout.getLabelView().getWidth());
            }
            for (SettingItemLayout layout : items) {
                layout.resetLabelWidth(maxLabelWidth);
            }
            needLayout = false;
        }

        public boolean needLayout() {
            return needLayout;
        }
    }
}
