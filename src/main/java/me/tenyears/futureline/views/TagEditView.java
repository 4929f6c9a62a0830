/*
 * A row of EditText tag slots taken from the layout's own children. Each slot carries its state,
 * Editing, Finished or Selected, in its view tag. The constructor posts init so the children exist
 * before they are counted and wired, and fillValues, addTag and getTags depend on init having run.
 * Enter on a non-empty slot finishes it and opens the next hidden slot. Backspace at the start of
 * a slot, or a tap on a finished tag, selects that tag, and the same action on a selected tag
 * removes it. Removal runs resetAll, which packs the remaining texts toward the front, and getTags
 * joins the visible texts with spaces.
 */
package me.tenyears.futureline.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import me.tenyears.common.utils.ByteLengthFilter;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.CompatibilityUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.futureline.R;
import me.tenyears.futureline.utils.TenYearsUtil;

public class TagEditView extends LinearLayout implements View.OnKeyListener, View.OnTouchListener {

    private Context context;
    private InputMethodManager imManager;
    private EditText selectedTag;

    protected EditText[] textViews;
    protected Drawable removeMark;
    protected int tagCount;

    public TagEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The context is cast to Activity, so this view must be created with an Activity context
        // or construction throws ClassCastException.
        imManager = (InputMethodManager) ((Activity) context).getSystemService(Context.INPUT_METHOD_SERVICE);
        // Deferring init to the message queue lets the inflated child slots be added before
        // getChildCount is read.
        post(new Runnable() {
            @Override
            public void run() {
                init();
            }
        });
    }

    private void init() {
        // The number of slots is fixed at this point; children added later are not tracked.
        tagCount = getChildCount();
        textViews = new EditText[tagCount];
        removeMark = ResourceUtil.getDrawable(context, R.drawable.icon_close_white);
        int d = (int) TenYearsUtil.dp2px(context, 9);
        int dr = (int) TenYearsUtil.dp2px(context, 3);
        int yPad = (int) TenYearsUtil.dp2px(context, 0.5f);
        removeMark.setBounds(0, yPad, d, d + yPad);
        // Every slot shares this single filter array.
        InputFilter[] filters = new InputFilter[]{new ByteLengthFilter(getContext(), 10)};
        for (int i = 0; i < tagCount; i++) {
            textViews[i] = (EditText) getChildAt(i);
            textViews[i].setCompoundDrawablePadding(dr);
            textViews[i].setFilters(filters);
            textViews[i].setOnKeyListener(this);
            textViews[i].setOnTouchListener(this);
            // All slots begin as Editing; whether a slot is visible comes from the layout.
            textViews[i].setTag(TextStatus.Editing);
        }
    }

    /**
     * Values beyond the slot count are dropped. For example, five values with three slots fill and
     * finish slots 0 to 2. Null or empty input changes nothing, and slots past values.length keep
     * their current state.
     */
    public void fillValues(String[] values) {
        if (values == null || values.length <= 0) {
            return;
        }
        int len = Math.min(tagCount, values.length);
        for (int i = 0; i < len; i++) {
            textViews[i].setText(values[i]);
            textViews[i].setVisibility(VISIBLE);
            setTextStatus(textViews[i], TextStatus.Finished);
        }
    }

    /**
     * Packs visible texts into the leading slots and keeps the editing slot editing. For example,
     * with A visible, B gone and C visible and Editing, infos becomes [A, C, null] and selected
     * becomes 1. Slot 0 then shows A as Finished, slot 1 shows C as Editing with its old
     * selection, and slot 2 is hidden. If no slot was Editing, every trailing empty slot is shown
     * as Editing instead.
     */
    private void resetAll() {
        CharSequence[] infos = new CharSequence[tagCount];
        int selStart = 0;
        int selEnd = 0;
        int index = 0;
        int selected = -1;
        for (int i = 0; i < tagCount; i++) {
            if (textViews[i].getVisibility() == VISIBLE) {
                // Comparing with == works because enum constants are singletons.
                if (textViews[i].getTag() == TextStatus.Editing) {
                    selected = index;
                    selStart = textViews[i].getSelectionStart();
                    selEnd = textViews[i].getSelectionEnd();
                }
                infos[index] = textViews[i].getText();
                // A visible slot is stored as at least "", so only slots past the last visible one
                // stay null and count as free.
                infos[index] = infos[index] == null ? "" : infos[index];
                index++;
            }
        }
        for (int i = 0; i < tagCount; i++) {
            // A null entry clears the text of a trailing free slot.
            textViews[i].setText(infos[i]);
            if (infos[i] == null) {
                if (selected < 0) {
                    textViews[i].setVisibility(VISIBLE);
                    setTextStatus(textViews[i], TextStatus.Editing);
                    textViews[i].requestFocus();
                    textViews[i].setImeOptions(EditorInfo.IME_ACTION_NONE);

                } else {
                    textViews[i].setVisibility(GONE);
                }
            } else {
                textViews[i].setVisibility(VISIBLE);
                if (i == selected) {
                    setTextStatus(textViews[i], TextStatus.Editing);
                    textViews[i].requestFocus();
                    textViews[i].setSelection(selStart, selEnd);
                    textViews[i].setImeOptions(EditorInfo.IME_ACTION_NONE);
                } else {
                    setTextStatus(textViews[i], TextStatus.Finished);
                }
            }
        }
    }

    /**
     * The slot is hidden first so that resetAll skips its text when it closes the gap.
     */
    private void removeTag(EditText et) {
        et.setVisibility(GONE);
        resetAll();
    }

    /**
     * Opens the first hidden slot as Editing, and with force also raises the soft keyboard. When
     * every slot is already visible, no slot opens and the keyboard is hidden.
     */
    public void addTag(boolean force) {

        boolean success = false;
        for (int i = 0; i < tagCount; i++) {
            if (textViews[i].getVisibility() == VISIBLE) {
                continue;
            } else {
                success = true;
                setTextStatus(textViews[i], TextStatus.Editing);
                textViews[i].setVisibility(VISIBLE);
                textViews[i].requestFocus();
                textViews[i].setImeOptions(EditorInfo.IME_ACTION_NONE);

                if (force) {
                    imManager.showSoftInput(textViews[i], InputMethodManager.SHOW_FORCED);
                }
                break;
            }
        }
        if (!success) {
            imManager.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        EditText textTag = (EditText) view;
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // Enter on an empty slot is ignored, so it never opens a new slot.
            if (i == KeyEvent.KEYCODE_ENTER && textTag.getText().length() > 0) {
                setTextStatus(textTag, TextStatus.Finished);
                addTag(false);
            } else if (i == KeyEvent.KEYCODE_DEL && (textTag.getSelectionStart() + textTag.getSelectionEnd() == 0)) {
                // index stays 0 when the view is not found, and that case does nothing.
                int index = 0;
                for (int j = 0; j < tagCount; j++) {
                    if (textViews[j] == textTag) {
                        index = j;
                        break;
                    }
                }
                if (index > 0) {
                    // The first backspace selects the previous finished tag and the second removes
                    // it. If the previous slot is still Editing, nothing happens.
                    selectOrRemove(textViews[index - 1]);
                }
                // Returning false lets the EditText process the key as well.
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        EditText textTag = (EditText) view;
        boolean editing = textTag.getTag() == TextStatus.Editing;

        // A tap on a non-editing tag selects or removes it. A tap on an editing slot returns any
        // selected tag to Finished.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (!editing) {
                selectOrRemove(textTag);
            } else {
                if (selectedTag != null) {
                    setTextStatus(selectedTag, TextStatus.Finished);
                    selectedTag = null;
                }
            }
        }
        // Touches on Finished or Selected tags are consumed so they do not take focus or show a
        // cursor, while editing slots handle touches normally.
        return !editing;
    }

    /**
     * Finished moves to Selected, and any previously selected tag goes back to Finished, so only
     * one tag is selected at a time. Selected leads to removal. Editing is left unchanged.
     */
    private void selectOrRemove(EditText textTag) {
        Object tag = textTag.getTag();
        if (tag == TextStatus.Finished) {
            if (selectedTag != null) {
                setTextStatus(selectedTag, TextStatus.Finished);
            }
            setTextStatus(textTag, TextStatus.Selected);
            selectedTag = textTag;
        } else if (tag == TextStatus.Selected) {
            removeTag(textTag);
            selectedTag = null;
        }
    }

    /**
     * The view tag written here is the state that onTouch, selectOrRemove and resetAll read. Only
     * the Selected state shows the close mark on the right.
     */
    protected void setTextStatus(EditText textTag, TextStatus status) {
        textTag.setTag(status);
        if (status == TextStatus.Editing) {
            CompatibilityUtil.setViewBackgroundDrawable(textTag, ResourceUtil.getDrawable(getContext(), R.drawable.tag_input_bg));
            textTag.setTextColor(ResourceUtil.getColor(getContext(), R.color.main_blue));
            textTag.setCompoundDrawables(null, null, null, null);
            textTag.setCursorVisible(true);
        } else if (status == TextStatus.Finished) {
            CompatibilityUtil.setViewBackgroundDrawable(textTag, ResourceUtil.getDrawable(getContext(), R.drawable.tag_normal_bg));
            textTag.setTextColor(ResourceUtil.getColor(getContext(), R.color.main_blue));
            textTag.setCompoundDrawables(null, null, null, null);
            textTag.setCursorVisible(false);
        } else if (status == TextStatus.Selected) {
            CompatibilityUtil.setViewBackgroundDrawable(textTag, ResourceUtil.getDrawable(getContext(), R.drawable.tag_selected_bg));
            textTag.setTextColor(ResourceUtil.getColor(getContext(), R.color.white));
            textTag.setCompoundDrawables(null, null, removeMark, null);
            textTag.setCursorVisible(false);
        }
    }

    /**
     * Visible slots whose text is non-empty after trimming are joined with single spaces. For
     * example, "a", "" and "b" build " a b", which is returned as "a b". Returns null when nothing
     * is collected.
     */
    public String getTags() {
        StringBuilder sb = new StringBuilder();
        for (EditText et : textViews) {
            if (et.getVisibility() == VISIBLE) {
                String text = CommonUtil.trimBoth(et.getText().toString());
                if (!text.isEmpty()) {
                    sb.append(' ').append(text);
                }
            }
        }
        return sb.length() == 0 ? null : sb.toString().trim();
    }

    public enum TextStatus {Editing, Finished, Selected}
}
