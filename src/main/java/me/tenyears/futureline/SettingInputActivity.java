/*
 * Runs a generic one-field text input screen configured by an InputParams object and returns the
 * trimmed text to the caller. startActivity serialises the params into the intent and starts for
 * result with request code 10000. onCreate reads the params back, then initParams applies title,
 * button text, hint, byte limit, line mode and initial content. The OK button checks the
 * allowEmpty rule and calls finish(), which sets RESULT_OK with an "input" extra unless the cancel
 * flag was set by back navigation.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.Serializable;

import me.tenyears.common.utils.ActivityMap;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.EditTextHelper;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.EditWithLimitText;

public class SettingInputActivity extends Activity {
	
	/**
	 * Callers must handle request code 10000 in onActivityResult and read the "input" string
	 * extra.
	 */
	public static void startActivity(Activity currentActivity, InputParams inputParams) {
		Intent intent = new Intent(currentActivity, SettingInputActivity.class);
		intent.putExtra("input_params", inputParams);
		currentActivity.startActivityForResult(intent, 10000);
		currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
	}
	
	/**
	 * Serializable so the whole configuration travels as one intent extra; any field left unset
	 * keeps its Java default (0, null or false).
	 */
	public static class InputParams implements Serializable {
		private static final long serialVersionUID = -2108784998347744180L;

		private int titleId,
					okButtonTextId;
		private String hint,
					   content;
		private int maxInputBytes;
		private boolean allowEmpty,
						singleLine;
		public int getTitleId() {
			return titleId;
		}
		public void setTitleId(int titleId) {
			this.titleId = titleId;
		}
		public int getOkButtonTextId() {
			return okButtonTextId;
		}
		public void setOkButtonTextId(int okButtonTextId) {
			this.okButtonTextId = okButtonTextId;
		}
		public String getHint() {
			return hint;
		}
		public void setHint(String hint) {
			this.hint = hint;
		}
		/**
		 * Half the byte limit, e.g. 40 bytes gives 20; this treats each character as two bytes.
		 */
		public int getMaxInput() {
			return maxInputBytes / 2;
		}
		public int getMaxInputBytes() {
			return maxInputBytes;
		}
		public void setMaxInputBytes(int maxInputBytes) {
			this.maxInputBytes = maxInputBytes;
		}
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
		}
		public boolean isAllowEmpty() {
			return allowEmpty;
		}
		public void setAllowEmpty(boolean allowEmpty) {
			this.allowEmpty = allowEmpty;
		}
		public boolean isSingleLine() {
			return singleLine;
		}
		public void setSingleLine(boolean singleLine) {
			this.singleLine = singleLine;
		}
	}
	
	private TextView title,
					   txtHint;
	private EditWithLimitText txtInput;
	private Button btnOk;
	private InputParams inputParams;
	/**
	 * Set only by back navigation; finish() reads it to skip setting a result, so the caller then
	 * sees RESULT_CANCELED.
	 */
	private boolean cancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtil.hideStatusBarIfSupported(this);
		setContentView(R.layout.activity_setting_input);
		inputParams = (InputParams)getIntent().getSerializableExtra("input_params");
		
		title = (TextView) findViewById(R.id.title);
		btnOk = (Button) findViewById(R.id.btnNext);
		txtInput = (EditWithLimitText) findViewById(R.id.txtInput);
		txtHint = (TextView) findViewById(R.id.txtHint);
		
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		CommonUtil.resetTopViewHeight(this, findViewById(R.id.titleBar));
		
		btnOk.setVisibility(View.VISIBLE);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no params, or allowEmpty true, any text including blank is accepted.
				if(inputParams != null) {
					if(!inputParams.isAllowEmpty() && CommonUtil.isEmptyCharSequence(txtInput.getText())) {
						ToastUtil.showWarningToast(SettingInputActivity.this, R.string.empty_input_unallowed);
						return;
					}
				}
				finish();
			}
		});
		
		// Must run after the views are looked up above, since it writes into them.
		initParams();
		ActivityMap.getInstance().addActivity(getClass().getName(), this);
	}

	private void initParams() {
		if(inputParams != null) {
			// titleId and okButtonTextId must be real string resource ids, because they go
			// straight to setText(int).
			title.setText(inputParams.getTitleId());
			btnOk.setText(inputParams.getOkButtonTextId());
			txtHint.setText(inputParams.getHint());
			int maxInputBytes = inputParams.getMaxInputBytes();
			// A limit of 0 or less leaves input unrestricted.
			if(maxInputBytes > 0) {
				EditTextHelper.getInstance().limitInputLength(this, txtInput, null, maxInputBytes);
			}
			
			// Plain text class without the multi-line flag keeps input to one line.
			if(inputParams.isSingleLine()) {
				txtInput.setInputType(InputType.TYPE_CLASS_TEXT);
			}

			if(inputParams.getContent() != null) {
				txtInput.setText(inputParams.getContent());
                // Places the cursor after the prefilled text so typing appends to it.
                txtInput.setSelection(txtInput.getText().length());
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Flag must be set before super.onBackPressed(), which calls finish() and checks it.
		cancel = true;
		super.onBackPressed();
	}
	
	@Override
	public void finish() {
		// Any finish not caused by back navigation, including the OK button, returns the text with
		// surrounding whitespace trimmed.
		if(!cancel) {
			Intent data = new Intent();
			data.putExtra("input", CommonUtil.trimBoth(txtInput.getText().toString()));
			setResult(RESULT_OK, data);
		}
		super.finish();
		overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
		// Deregisters under the same class-name key used in onCreate.
		ActivityMap.getInstance().removeActivity(getClass().getName());
	}
	
	public void onBackClick(View view) {
		onBackPressed();
	}
}
