/*
 * Walks the user through resetting a forgotten password on three ViewFlipper pages: choosing
 * mobile or email, entering that account and a six-digit code, then typing the new password twice.
 * onNextClick drives the forward path: validateInput checks the page shown, checkAuth trades the
 * account and code for a user id and token, and retrieve sends those with the new password before
 * finishing. Sending a code starts a 60-second countdown on a Timer thread that reports each
 * second to a main-thread Handler, which relabels and re-enables the send button. onBackPressed
 * steps back one page and leaves only from the first.
 */
package me.tenyears.futureline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alibaba.fastjson.TypeReference;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.ByteLengthFilter;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.beans.LoginAccount;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.views.GlassView;
import me.tenyears.futureline.views.SettingItemButton;
import me.tenyears.futureline.views.SettingItemLayout;

/**
 * 找回密码页面
 *
 */
public class RetrievePasswordActivity extends TenYearsActivity implements View.OnKeyListener {
	
	/**
	 * Opens this screen with a right-to-left slide; finish plays the mirrored left-right slide
	 * when it closes.
	 */
	public static void startActivity(Activity currentActivity) {
		Intent intent = new Intent(currentActivity, RetrievePasswordActivity.class);
		currentActivity.startActivity(intent);
		currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
	}

	/**
	 * Handler message codes: the first carries the remaining seconds in obj, the second restores
	 * the send button.
	 */
	private static final int MESSAGE_TYPE_TIME_CHANGED = 1;
	private static final int MESSAGE_TYPE_COUNTDOWN_FINISHED = 2;
	/**
	 * Time of the previous back press on page 0, used for the 1.5-second double-press window while
	 * a request is running.
	 */
	private long lastBackTime;
	private String authCode;
	private String password;
	private Button btnNext;
	private Button btnSendAuth;
	/**
	 * Token and userId come only from a successful checkAuth and are sent by retrieve, so page 2
	 * is reachable only after they are set.
	 */
	private String token;
	private String username;
	/**
	 * Set on page 0 from which button was clicked; it decides the input type, validation and hints
	 * on page 1.
	 */
	private boolean byMobile;
	private EditText txtAuth;
	private Button btnCountryCode;
	private View contentView;
	private GlassView glassView;
	private ViewFlipper viewFlipper;
	private EditText txtMobileOrEmail;
	private SettingItemLayout itemPassword;
	private InputMethodManager imManager;
	/**
	 * Written on the main thread and read by the countdown thread, hence volatile; true stops the
	 * loop within about a second.
	 */
	private volatile boolean countdownFinished;
	/**
	 * Each new countdown takes the next id, so an older loop that sees a different value stops and
	 * does not touch the button.
	 */
	private volatile int countdownId;
	private String resendFormat;
	private int userId;
	private SettingItemLayout itemPasswordConfirm;
	private SettingItemLayout.SettingItemGroup itemGroup;
	private Handler handler;
	private TextView secondPageTitle;
	
	/**
	 * Binds the views, caps both password fields at 16 characters to match validateInput's upper
	 * bound, and makes Enter on the code field and on the confirm field act as submit. The Handler
	 * is created here, so it runs on the main thread and can touch views for the timer thread.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtil.hideStatusBarIfSupported(this);
		setContentView(R.layout.activity_retrieve_password);
		imManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		resendFormat = ResourceUtil.getString(this, R.string.resend_after_second);
		btnNext = (Button) findViewById(R.id.btnNext);
		btnCountryCode = (Button) findViewById(R.id.btnCountryCode);
		btnSendAuth = (Button) findViewById(R.id.btnSendAuth);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		secondPageTitle = (TextView) findViewById(R.id.secondPageTitle);
		txtMobileOrEmail = (EditText) findViewById(R.id.txtMobileOrEmail);
		txtAuth = (EditText) findViewById(R.id.txtAuth);
		itemPassword = (SettingItemLayout) findViewById(R.id.itemPassword);
		itemPasswordConfirm = (SettingItemLayout) findViewById(R.id.itemPasswordConfirm);
		glassView = (GlassView) findViewById(R.id.glassView);
		((SettingItemButton)findViewById(R.id.btnByMobile)).setPosition(TenYearsConst.SettingItemPosition.First);
		((SettingItemButton)findViewById(R.id.btnByEmail)).setPosition(TenYearsConst.SettingItemPosition.Last);
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.title)).setText(R.string.retrieve_password);
		itemPassword.setPosition(TenYearsConst.SettingItemPosition.First);
		itemPasswordConfirm.setPosition(TenYearsConst.SettingItemPosition.Last);
		int passwordInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		int maxPasswordLength = 16;
		itemPassword.init(R.string.new_password, R.string.input_new_password, passwordInputType, maxPasswordLength);
		itemPasswordConfirm.init(R.string.password_confirm, R.string.input_new_password_again, passwordInputType, maxPasswordLength);
		itemPasswordConfirm.getEditor().setOnKeyListener(this);
		txtAuth.setOnKeyListener(this);
		itemGroup = new SettingItemLayout.SettingItemGroup();
		itemGroup.addItem(itemPassword);
		itemGroup.addItem(itemPasswordConfirm);
		CommonUtil.resetTopViewHeight(this, findViewById(R.id.titleBar));
		contentView = CommonUtil.getContentView(this);
		// Touching the content hides the keyboard; returning false lets the touch reach the views
		// underneath.
		contentView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				hideOrShowSoftInput(null);
				return false;
			}
		});
		
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				if (msg.what == MESSAGE_TYPE_TIME_CHANGED) {
					// msg.obj is the remaining second count, for example 42, substituted into the
					// resend_after_second pattern.
					btnSendAuth.setText(MessageFormat.format(resendFormat, msg.obj));
				} else if (msg.what == MESSAGE_TYPE_COUNTDOWN_FINISHED) {
					countdownFinished = true;
					btnSendAuth.setText(R.string.get_auth_code);
					btnSendAuth.setEnabled(true);
				}
			};
		};
	}
	
	@Override
	public void onBackPressed() {
		hideOrShowSoftInput(null);
		int currentIndex = viewFlipper.getDisplayedChild();
		if (currentIndex == 0) {
			long currentTime = System.currentTimeMillis();
			// When nothing is running, back leaves at once. While the glass view is busy, the
			// first press only shows a toast, and a second press within 1500 ms leaves;
			// lastBackTime is updated on every press.
			if (glassView.isBusying() && currentTime - lastBackTime > 1500) {
				ToastUtil.showBottomToast(this, R.string.touch_again_to_exit);
			} else {
				super.onBackPressed();
			}
			lastBackTime = currentTime;
		} else {
			// Leaving page 1 for page 0 hides the next button, which page 0 does not use; leaving
			// page 2 turns "finish" back into "next".
			if (currentIndex == 1) {
				btnNext.setVisibility(View.GONE);
			} else {
				btnNext.setText(R.string.next);
			}
			viewFlipper.setInAnimation(this, R.anim.in_leftright);
			viewFlipper.setOutAnimation(this, R.anim.out_leftright);
			viewFlipper.showPrevious();
		}
	}
	
	@Override
	public void finish() {
		// Ends any running countdown loop so the timer thread stops posting to a closing screen.
		countdownFinished = true;
		super.finish();
		overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
	}
	
	/**
	 * Returns the validation result, not the request result: true means the reset request was
	 * sent.
	 */
	private boolean retrieve() {
		boolean validatePass = validateInput(false);
		if (validatePass) {
			hideOrShowSoftInput(null);
			glassView.start(ResourceUtil.getString(this, R.string.submiting));
			ActionProperty actionProperty = new ActionProperty(this, R.xml.action_reset_password);
			// The arguments are filled in the order the reset_password action expects; userId goes
			// as text, and the third slot is left null.
			actionProperty.fillArgumentValues(token, String.valueOf(userId), null, password);
			@SuppressWarnings({ "unchecked", "rawtypes" })
			ApiAction<Object> action = new ApiAction(this, actionProperty, new ApiAction.OnSuccessListener<Object>() {
				@Override
				public void onSuccess(ApiAction<Object> action, ApiResponse<Object> response) {
					ToastUtil.showSuccessToast(RetrievePasswordActivity.this, R.string.reset_password_success);
					RetrievePasswordActivity.this.finish();
				}
			}, new ApiAction.OnFailListener<Object>() {
				// Stopping the glass view on failure or an empty reply lets the user edit and
				// retry; on success the screen finishes instead.
				@Override
				public void onFail(ApiAction<Object> action) {
					glassView.stop();
				}
				@Override
				public void onEmpty(ApiAction<Object> action) {
					glassView.stop();
				}
			});
			action.execute(new TypeReference<ApiResponse<Object>>(){});
		}
		return validatePass;
	}

	/**
	 * Checks only the page shown; on page 0 nothing is checked and it returns true. With
	 * usernameOnly, as used by the send-code button, the code length is skipped.
	 */
	private boolean validateInput(boolean usernameOnly) {
		String errorInfo = null;
		EditText focusNeededInput = null;
		int currentIndex = viewFlipper.getDisplayedChild();
		// Page 1 also stores username and authCode, which sendAuth and checkAuth read afterwards,
		// so those calls must follow a passing check.
		if (currentIndex == 1) {
			username = txtMobileOrEmail.getText().toString();
			authCode = txtAuth.getText().toString();
			if (byMobile && !CommonUtil.validateMobileNum(username)) {
				focusNeededInput = txtMobileOrEmail;
				errorInfo = ResourceUtil.getString(this, R.string.mobile_num_incorrect);
			} else if (!byMobile && !CommonUtil.validateEmail(username)) {
				focusNeededInput = txtMobileOrEmail;
				errorInfo = ResourceUtil.getString(this, R.string.email_incorrect);
			} else if (!usernameOnly && authCode.length() != 6) {
				errorInfo = ResourceUtil.getString(this, R.string.auth_code_incorrect);
				focusNeededInput = txtAuth;
			}
		} else if (currentIndex == 2) {
			password = itemPassword.getText().toString();
			String confirmPassword = itemPasswordConfirm.getText().toString();
			int passwordLength = password.length();
			int confirmPasswordLength = confirmPassword.length();
			int minPasswordLength = 6;
			int maxPasswordLength = 16;
			boolean lengthIncorrect = false;
			// Both lengths must lie in 6 to 16, the password checked first. For example, "abc12"
			// has length 5, so focus goes to the first editor and the message is formatted with 6
			// and 16.
			if (passwordLength < minPasswordLength || passwordLength > maxPasswordLength) {
				focusNeededInput = itemPassword.getEditor();
				lengthIncorrect = true;
			} else if (confirmPasswordLength < minPasswordLength || confirmPasswordLength > maxPasswordLength) {
				focusNeededInput = itemPasswordConfirm.getEditor();
				lengthIncorrect = true;
			} else if (!password.equals(confirmPassword)) {
				errorInfo = ResourceUtil.getString(this, R.string.password_inconsistencies);
			}
			if (lengthIncorrect) {
				String format = ResourceUtil.getString(this, R.string.password_length_incorrect);
				errorInfo = MessageFormat.format(format, minPasswordLength, maxPasswordLength);
			}
		}
		// Only errors tied to one field move focus there and force the keyboard open.
		if (errorInfo != null) {
			ToastUtil.showWarningToast(this, errorInfo);
			if (focusNeededInput != null) {
				focusNeededInput.requestFocus();
				hideOrShowSoftInput(focusNeededInput);
			}
		}
		return errorInfo == null;
	}
	
	/**
	 * Rebuilds page 1 for the chosen channel: mobile gets a numeric field limited by an 11-length
	 * ByteLengthFilter and the country-code button, and email gets an email field limited to 50.
	 * Both inputs are cleared so a switch of channel leaves no stale text.
	 */
	private void resetSecondPage() {
		if (byMobile) {
			secondPageTitle.setText(R.string.input_mobile_num_to_receive_auth_code);
			btnCountryCode.setVisibility(View.VISIBLE);
			txtMobileOrEmail.setHint(R.string.input_registered_mobile_num);
			txtMobileOrEmail.setInputType(InputType.TYPE_CLASS_NUMBER);
			txtMobileOrEmail.setFilters(new InputFilter[]{new ByteLengthFilter(this, 11)});
		} else {
			secondPageTitle.setText(R.string.input_email_and_click_auth_button);
			btnCountryCode.setVisibility(View.GONE);
			txtMobileOrEmail.setHint(R.string.input_registered_email);
			txtMobileOrEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			txtMobileOrEmail.setFilters(new InputFilter[]{new ByteLengthFilter(this, 50)});
		}
		txtAuth.setText(null);
		txtMobileOrEmail.setText(null);
		txtMobileOrEmail.requestFocus();
	}
	
	/**
	 * A null view hides the keyboard for the whole window; any other view gets it forced open.
	 */
	private void hideOrShowSoftInput(View view) {
		if (view == null) {
			imManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
		} else {
			imManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		}
	}
	
	/**
	 * Sends the username and authCode stored by validateInput. A success stores the returned uid
	 * and token and moves to page 2.
	 */
	private void checkAuth() {
		glassView.start(ResourceUtil.getString(this, R.string.checking_auth_code));
		ActionProperty actionProperty = new ActionProperty(this, R.xml.action_check_verification);
		actionProperty.fillArgumentValues(username, authCode);
		@SuppressWarnings({ "unchecked", "rawtypes" })
		ApiAction<LoginAccount> action = new ApiAction(this, actionProperty, new ApiAction.OnSuccessListener<LoginAccount>() {
			@Override
			public void onSuccess(ApiAction<LoginAccount> action, ApiResponse<LoginAccount> response) {
				LoginAccount loginAccount = response.getData();
				userId = loginAccount.getUid();
				token = loginAccount.getToken();
				glassView.stop();
				toNext();
			}
		}, new ApiAction.OnFailListener<LoginAccount>() {
			@Override
			public void onFail(ApiAction<LoginAccount> action) {
				glassView.stop();
			}
			@Override
			public void onEmpty(ApiAction<LoginAccount> action) {
				glassView.stop();
			}
		});
		action.execute(new TypeReference<ApiResponse<LoginAccount>>(){});
	}
	
	/**
	 * Asks the server to send a code to the stored username. A failure or empty reply posts the
	 * finish message, which restores the button early and also ends the running countdown loop.
	 */
	private void sendAuth() {
		ActionProperty actionProperty = new ActionProperty(this, R.xml.action_send_code, "sendVerificationCode");
		actionProperty.fillArgumentValues(username, null, null);
		@SuppressWarnings({ "unchecked", "rawtypes" })
		ApiAction<Object> action = new ApiAction(this, actionProperty, new ApiAction.OnSuccessListener<Object>() {
			@Override
			public void onSuccess(ApiAction<Object> action, ApiResponse<Object> response) {
				ToastUtil.showSuccessToast(RetrievePasswordActivity.this, R.string.auth_code_has_been_sent);
			}
		}, new ApiAction.OnFailListener<Object>() {
			@Override
			public void onFail(ApiAction<Object> action) {
				sendMessage();
			}
			@Override
			public void onEmpty(ApiAction<Object> action) {
				sendMessage();
			}

			private void sendMessage() {
				Message message = new Message();
				message.what = MESSAGE_TYPE_COUNTDOWN_FINISHED;
				handler.sendMessage(message);
			}
		});
		action.execute(new TypeReference<ApiResponse<Object>>(){});
	}

	/**
	 * Runs the 60-second loop on the timer's own thread and posts every update through the
	 * handler. It stops on countdownFinished, on a newer countdown id, or when the count reaches
	 * zero.
	 */
	private void startCountdown() {
		final Timer timer = new Timer();
		final int id = ++countdownId;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				int second = 60;
				while (!countdownFinished && id == countdownId && second > 0) {
					Message message = new Message();
					message.what = MESSAGE_TYPE_TIME_CHANGED;
					message.obj = second;
					handler.sendMessage(message);
					// A sleep that is interrupted or fails is ignored, so that tick is simply
					// shorter.
					try {
						Thread.sleep(1000);
					} catch (Throwable e) {
					}
					second--;
				}
				// Sent whether the loop ran out or was stopped early, unless a newer countdown has
				// taken over, so the button is always restored.
				Message message = new Message();
				message.what = MESSAGE_TYPE_COUNTDOWN_FINISHED;
				if (id == countdownId) handler.sendMessage(message);
				// The loop has ended, so cancelling frees the Timer's thread.
				timer.cancel();
			}
		}, 0);
	}
	
	/**
	 * Validates only the account, then disables the button until the countdown or a failed send
	 * restores it. The flag is cleared before the countdown starts so the new loop does not exit
	 * at once.
	 */
	public void onSendAuthClick(View view) {
		if (validateInput(true)) {
			countdownFinished = false;
			btnSendAuth.setEnabled(false);
			sendAuth();
			startCountdown();
		}
	}
	
	/**
	 * Advances one page: leaving page 0 shows the next button and resets page 1, and leaving page
	 * 1 relabels it "finish". If the password group needs layout, doLayout is posted to run after
	 * the switch; on page 2 nothing happens.
	 */
	private void toNext() {
		boolean switchToNext = false;
		int currentIndex = viewFlipper.getDisplayedChild();
		if (currentIndex == 0) {
			btnNext.setText(R.string.next);
			btnNext.setVisibility(View.VISIBLE);
			resetSecondPage();
			switchToNext = true;
		} else if (currentIndex == 1) {
			btnNext.setText(R.string.finish);
			switchToNext = true;
			if (itemGroup.needLayout()) {
				CommonUtil.postInHandler(new Runnable() {
					@Override
					public void run() {
						itemGroup.doLayout(false);
					}
				});
			}
		}
		if (switchToNext) {
			viewFlipper.setInAnimation(this, R.anim.in_rightleft);
			viewFlipper.setOutAnimation(this, R.anim.out_rightleft);
			viewFlipper.showNext();
		}
	}

	/**
	 * Shared by the channel buttons on page 0 and by btnNext. On page 0 the clicked view picks the
	 * channel and the old password inputs are cleared. On page 1 only btnNext validates and checks
	 * the code, and on page 2 it submits the reset.
	 */
	public void onNextClick(View view) {
		int currentIndex = viewFlipper.getDisplayedChild();
		if (currentIndex == 2) {
			retrieve();
		}
		if (currentIndex == 0) {
			byMobile = view.getId() == R.id.btnByMobile;
			itemPassword.clearInput();
			itemPasswordConfirm.clearInput();
			toNext();
		} else if (currentIndex == 1 && view == btnNext) {
			if (validateInput(false)) {
				checkAuth();
			}
		}
	}
	
	public void onBackClick(View view) {
		onBackPressed();
	}

	/**
	 * Reacts to Enter on key release only. On the code field it acts like the next button; on the
	 * confirm field it submits and consumes the event only when validation failed.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
			if (v == txtAuth) {
				consumed = true;
				onNextClick(btnNext);
			} else {
				consumed = !retrieve();
			}
		}
		return consumed;
	}

}
