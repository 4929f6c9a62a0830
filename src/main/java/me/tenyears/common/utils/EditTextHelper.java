package me.tenyears.common.utils;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.TextView;

import me.tenyears.common.views.EditWithLimitText;

public class EditTextHelper {

    private static EditTextHelper editTextHelper;

    /**
     * Lazily created singleton. The method is synchronized so that concurrent first calls share
     * one instance. The class itself holds no state.
     */
    public static synchronized EditTextHelper getInstance(){
        if (editTextHelper ==null){
            editTextHelper = new EditTextHelper();
        }
        return editTextHelper;
    }

    /**
     * 输入框输入内容长度限制(EditWithLimitText)
     * @param context
     * @param editText
     * @param noticeText  提示文字
     * @param byteLength  最大字节数
     */
    public void limitInputLength(Context context, EditWithLimitText editText, String noticeText, int byteLength){
        // setFilters replaces every filter already on the view, including a length filter from
        // maxLength.
        editText.setFilters(new InputFilter[]{new ByteLengthFilter(context, byteLength, editText, noticeText)});
    }

    /**
     * 输入框输入内容长度限制(通用的EditText)
     * @param context
     * @param editText
     * @param counterTextView 字数统计textview
     * @param noticeText  提示文字
     * @param byteLength  最大字节数
     */
    public void limitInputLength(Context context, EditText editText, TextView counterTextView, String noticeText, int byteLength){
        // Same as above: any existing filters are dropped and only the byte filter applies.
        editText.setFilters(new InputFilter[]{new ByteLengthFilter(context, byteLength, counterTextView, noticeText)});
    }

}
