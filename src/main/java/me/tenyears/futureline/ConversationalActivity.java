/*
 * Runs a scripted onboarding chat: each queued ChatParams question is animated into txtQuestion,
 * then either a text field or the age and gender wheels fade in, and ok() stores the answer before
 * moving on. Answers live in StringBuilder fields that later ChatParams entries also hold, so a
 * later question's text is formatted with whatever the user has typed so far. Questions with a
 * futureTime create a dream through the API, and the chat only advances in onSuccess; the first of
 * them, futureTime 10, also saves the profile. When the queue runs out or skip() is pressed,
 * previewFuture() swaps the chat for a summary of the profile and the dreams. resetInputY() moves
 * the buttons so they stay above the soft keyboard.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.ByteLengthFilter;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.RegexFilter;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.futureline.adapters.ConversationalPersonalAdapter;
import me.tenyears.futureline.adapters.PersonalAdapter;
import me.tenyears.futureline.animations.VerbatimAnimation;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.RootObject;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.utils.TenYearsUtil;
import me.tenyears.futureline.views.GlassView;

/**
 * Acts as the EditText key listener, so Enter submits, and as the success and fail listener for
 * the dream-creation requests sent by createDream().
 */
public class ConversationalActivity extends TenYearsActivity
        implements View.OnKeyListener,
                   ApiAction.OnSuccessListener<RootObject>,
                   ApiAction.OnFailListener<RootObject> {

    /**
     * Step duration handed to every VerbatimAnimation that displays a question.
     */
    private static final int STEP_MILLIS = 80;

    private TextView txtQuestion;
    private EditText txtInput;
    private Button btnSkip;
    private Button btnOk;
    private ViewGroup wheelParent;
    private ViewGroup chatView;
    private ViewGroup futureView;
    private TextView txtMyName;
    private TextView txtAboutMe;
    private ListView dreamListView;
    private WheelView wheelAge;
    private WheelView wheelGender;
    /**
     * The question on screen, taken from the head of chatList; ok() and onSuccess replace it.
     */
    private ChatParams chatParams;
    private RegexFilter regexFilter;
    private InputMethodManager imManager;
    private Animation fadeIn;
    private List<ChatParams> chatList;
    /**
     * Answers are kept in mutable builders instead of Strings because ChatParams entries keep
     * these same references, and getQuestion() formats them at display time.
     */
    private StringBuilder nickname;
    /**
     * One-based, taken from the gender wheel index plus one.
     */
    private int gender;
    private StringBuilder genderStr;
    private StringBuilder address;
    /**
     * One-based, taken from the age wheel index plus one, so the default index 19 gives age 20.
     */
    private int age;
    private StringBuilder ageStr;
    private StringBuilder currentDesc;
    private StringBuilder futureDesc;
    private StringBuilder target8;
    private StringBuilder target6;
    private StringBuilder target4;
    private StringBuilder target2;
    /**
     * Holds the full visible bottom edge on the first layout, and is replaced by the keyboard
     * height once a smaller bottom edge is seen.
     */
    private int softInputHeight;
    private boolean softInputHeightInited;
    private GlassView glassView;
    /**
     * Newest dream first; createDream() inserts at index 0 before the request and the failure
     * callbacks remove that entry again.
     */
    private List<Dream> dreamList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversational);
        CommonUtil.setStatusBarColorIfSupported(this, ResourceUtil.getColor(this, R.color.black));

        String username = getIntent().getStringExtra("username");

        imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        txtQuestion = (TextView) findViewById(R.id.txtQuestion);
        txtInput = (EditText) findViewById(R.id.txtInput);
        btnSkip = (Button) findViewById(R.id.btnSkip);
        btnOk = (Button) findViewById(R.id.btnOk);
        wheelParent = (ViewGroup) findViewById(R.id.wheelParent);
        chatView = (ViewGroup) findViewById(R.id.chatView);
        futureView = (ViewGroup) findViewById(R.id.futureView);
        wheelAge = (WheelView) findViewById(R.id.wheelAge);
        wheelGender = (WheelView) findViewById(R.id.wheelGender);
        dreamListView = (ListView) findViewById(R.id.dreamListView);
        txtMyName = (TextView) findViewById(R.id.txtMyName);
        txtAboutMe = (TextView) findViewById(R.id.txtAboutMe);
        glassView = (GlassView) findViewById(R.id.glassView);
        fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        // Accepted characters are the CJK ideograph range and regex word characters; it is applied
        // to the text field together with a byte-length limit.
        regexFilter = new RegexFilter("[\u4e00-\u9fa5]|\\w");

        nickname = new StringBuilder();
        address = new StringBuilder();
        ageStr = new StringBuilder();
        genderStr = new StringBuilder();
        currentDesc = new StringBuilder();
        futureDesc = new StringBuilder();
        target8 = new StringBuilder();
        target6 = new StringBuilder();
        target4 = new StringBuilder();
        target2 = new StringBuilder();
        dreamList = new ArrayList<Dream>();

        String[] genders = ResourceUtil.getString(this, R.string.gender_list).split(",");

        wheelAge.setViewAdapter(new ChooserArrayAdapter(wheelAge, TenYearsUtil.createAges(99)));
        wheelGender.setViewAdapter(new ChooserArrayAdapter(wheelGender, genders));
        wheelAge.setCurrentItem(19);
        resetWheelViewDrawable(wheelAge);
        resetWheelViewDrawable(wheelGender);
        txtInput.setOnKeyListener(this);
        // Seeds the stored offset with 0 so resetInputY() can always read an Integer from this
        // tag, even before any offset was applied.
        btnOk.setTag(R.id.offset_y, 0);
        // A username passed in the Intent pre-fills the first answer, and resetByChatParams() then
        // shows it in the text field.
        nickname.append(username != null ? username : "");
        initQuestions();
        // The first question has to be taken off the queue before resetByChatParams(), which reads
        // chatParams.
        chatParams = chatList.remove(0);
        resetByChatParams();
        // Layout changes include the window resizing when the soft keyboard opens or closes, and
        // that is what drives the button offset.
        chatView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                resetInputY();
            }
        });
        // Tapping the chat area closes the keyboard; returning false lets the touch carry on to
        // the views.
        chatView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                hideOrShowSoftInput(null);
                return false;
            }
        });
    }

    /**
     * The order of adds is the order of questions. Each trailing builder fills {0}, {1}, … in its
     * question. The gender/age entry has no collector and no hint, which sends it to the wheel
     * branch. Only the last four have futureTime and can be skipped, with a larger byte limit.
     */
    private void initQuestions() {
        chatList = new ArrayList<ChatParams>();
        String question = ResourceUtil.getString(this, R.string.welcome_and_who_are_you);
        String hint = ResourceUtil.getString(this, R.string.input_your_nickname);

        chatList.add(new ChatParams(nickname, question, hint, 16, false, 0));

        question = ResourceUtil.getString(this, R.string.where_are_you);
        hint = ResourceUtil.getString(this, R.string.input_your_address);
        chatList.add(new ChatParams(address, question, hint, 20, false, 0, nickname));

        question = ResourceUtil.getString(this, R.string.girl_or_boy);
        chatList.add(new ChatParams(null, question, null, 0, false, 0, address, nickname));

        question = ResourceUtil.getString(this, R.string.tell_me_what_are_you_current);
        hint = ResourceUtil.getString(this, R.string.what_are_you_current);
        chatList.add(new ChatParams(currentDesc, question, hint, 20, false, 0, nickname, ageStr, genderStr));

        question = ResourceUtil.getString(this, R.string.tell_me_what_are_you_ten_years_later);
        hint = ResourceUtil.getString(this, R.string.what_are_you_ten_years_later);
        chatList.add(new ChatParams(futureDesc, question, hint, 20, false, 10, nickname, currentDesc));

        question = ResourceUtil.getString(this, R.string.tell_me_what_are_you_eight_years_later);
        hint = ResourceUtil.getString(this, R.string.what_are_you_eight_years_later);
        chatList.add(new ChatParams(target8, question, hint, 24, true, 8, nickname, futureDesc));

        question = ResourceUtil.getString(this, R.string.tell_me_what_are_you_six_years_later);
        hint = ResourceUtil.getString(this, R.string.what_are_you_six_years_later);
        chatList.add(new ChatParams(target6, question, hint, 24, true, 6, nickname, target8));

        question = ResourceUtil.getString(this, R.string.tell_me_what_are_you_four_years_later);
        hint = ResourceUtil.getString(this, R.string.what_are_you_four_years_later);
        chatList.add(new ChatParams(target4, question, hint, 24, true, 4, nickname, target6));

        question = ResourceUtil.getString(this, R.string.tell_me_what_are_you_two_years_later);
        hint = ResourceUtil.getString(this, R.string.what_are_you_two_years_later);
        chatList.add(new ChatParams(target2, question, hint, 24, true, 2, nickname, target4));
    }

    /**
     * Gives the wheel a transparent centre overlay and an empty GradientDrawable for both edge
     * shadows.
     */
    private void resetWheelViewDrawable(WheelView wheelView) {
        Drawable centerDrawable = new ColorDrawable(ResourceUtil.getColor(this, R.color.transparent));
        GradientDrawable gradientDrawable = new GradientDrawable();

        wheelView.initResources(centerDrawable, gradientDrawable, gradientDrawable);
    }

    /**
     * Hides the inputs and disables OK until the question animation ends, so a press cannot commit
     * an answer for a question that is still appearing.
     */
    private void resetByChatParams() {
        hideOrShowSoftInput(null);
        wheelParent.setVisibility(View.GONE);
        btnSkip.setVisibility(View.INVISIBLE);
        txtInput.setVisibility(View.INVISIBLE);
        txtInput.setText(null);
        btnOk.setEnabled(false);

        VerbatimAnimation animation = new VerbatimAnimation(txtQuestion, chatParams.getQuestion(), STEP_MILLIS);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A non-null hint means a typed answer; otherwise the question text is compared
                // with the gender question to decide whether to show the wheels.
                if (chatParams.hint != null) {
                    if (chatParams.allowSkip) {
                        btnSkip.setVisibility(View.VISIBLE);
                        btnSkip.startAnimation(fadeIn);
                    }

                    // Shows any answer already in the collector, such as the nickname from the
                    // Intent, with the cursor placed at its end.
                    if (chatParams.valueCollector.length() > 0) {
                        txtInput.setText(chatParams.valueCollector);
                        txtInput.setSelection(txtInput.getText().length());
                    }

                    txtInput.setVisibility(View.VISIBLE);
                    txtInput.setHint(chatParams.hint);
                    txtInput.startAnimation(fadeIn);
                    // Filters are rebuilt for every question because maxBytes differs: 16 for the
                    // nickname, 20 for the address and descriptions, 24 for the yearly goals.
                    txtInput.setFilters(new InputFilter[]{
                            regexFilter,
                            new ByteLengthFilter(ConversationalActivity.this, chatParams.maxBytes)
                    });
                } else if (chatParams.question.equals(ResourceUtil.getString(ConversationalActivity.this, R.string.girl_or_boy))) {
                    wheelParent.setVisibility(View.VISIBLE);
                    wheelParent.startAnimation(fadeIn);
                }
                // OK is enabled in every branch, including a question that shows neither the field
                // nor the wheels.
                btnOk.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        txtQuestion.post(new Runnable() {
            @Override
            public void run() {
                txtQuestion.startAnimation(animation);
            }
        });
    }

    /**
     * Sends the collected profile with no listeners, so its result never affects the chat flow;
     * the argument order follows the action XML resource.
     */
    private void saveUserInfo() {
        ActionProperty actionProperty = new ActionProperty(this, R.xml.action_user_settings);

        actionProperty.fillArgumentValues(
                RuntimeInfo.getToken(this),
                nickname.toString(),
                null,
                String.valueOf(gender),
                String.valueOf(age),
                address.toString(),
                currentDesc.toString(),
                futureDesc.toString(),
                null
        );

        ApiAction<Object> action = new ApiAction<Object>(this, actionProperty, null, null);

        action.execute(new TypeReference<ApiResponse<Object>>() {});
    }

    /**
     * Adds the dream locally before the request so previewFuture() can list it; onFail and onEmpty
     * take it back out of index 0.
     */
    private void createDream(int futureTime) {
        // Only the ten-year question has futureTime 10; by then the nickname, address, age, gender
        // and current description have all been answered.
        if (futureTime == 10) {
            saveUserInfo();
        }
        glassView.start(ResourceUtil.getString(this, R.string.creating_dream));

        // This is the same text ok() has just written into the current collector.
        String dreamName = txtInput.getText().toString();
        Calendar dreamDeadline = Calendar.getInstance();

        // The deadline is now plus futureTime years, stored in seconds: with futureTime 8, the
        // current epoch milliseconds plus eight calendar years, divided by 1000.
        dreamDeadline.add(Calendar.YEAR, futureTime);

        Dream dream = new Dream();

        dream.setTitle(dreamName);
        dream.setStatus(2);
        dream.setDeadline(dreamDeadline.getTimeInMillis() / 1000);
        dreamList.add(0, dream);

        ActionProperty actionProperty = new ActionProperty(this, R.xml.action_dream_add);

        actionProperty.fillArgumentValues(
                RuntimeInfo.getToken(this),
                dreamName,
                " ",
                "",
                String.valueOf(futureTime),
                "0",
                null,
                "0"
        );

        ApiAction<RootObject> action = new ApiAction<RootObject>(this, actionProperty, this, this);

        action.execute(new TypeReference<ApiResponse<RootObject>>() {});
    }

    /**
     * A null view hides the keyboard from chatView's window; a non-null view requests it for that
     * view.
     */
    private void hideOrShowSoftInput(View view) {
        if (view == null) {
            imManager.hideSoftInputFromWindow(chatView.getWindowToken(), 0);
        } else {
            imManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Learns the keyboard height at runtime: the first call records the unobstructed bottom edge,
     * and the first later call with a smaller bottom stores the difference and marks it learned.
     * Until then the buttons are not moved.
     */
    private void resetInputY() {
        Rect rect = new Rect();

        chatView.getWindowVisibleDisplayFrame(rect);

        if (softInputHeight == 0) {
            softInputHeight = rect.bottom;
        } else if (!softInputHeightInited) {
            if (softInputHeight > rect.bottom) {
                softInputHeight = softInputHeight - rect.bottom;
                softInputHeightInited = true;
            }
        }

        if (softInputHeightInited) {
            // Compares the visible bottom with OK's bottom shifted by rect.top. For example, a
            // bottom of 1200, a button bottom of 1300 and a top of 60 give −160, so both buttons
            // move up by 160.
            int offset = rect.bottom - (btnOk.getBottom() + rect.top);

            // Clamped so the buttons are only ever moved upward, never below their laid-out
            // position.
            offset = Math.min(0, offset);

            // When moving up, the animation starts 160 below and slides into place; when the
            // offset is 0 (keyboard closed), it starts from the previous stored offset, for
            // example −160, and slides down.
            float fromYDelta = offset == 0 ? (int) btnOk.getTag(R.id.offset_y) : -offset;
            TranslateAnimation animation = new TranslateAnimation(0, 0, fromYDelta, 0);

            animation.setDuration(200L);
            btnOk.setTag(R.id.offset_y, offset);
            btnOk.offsetTopAndBottom(offset);
            btnSkip.offsetTopAndBottom(offset);
            btnOk.startAnimation(animation);

            if (btnSkip.getVisibility() == View.VISIBLE) {
                btnSkip.startAnimation(animation);
            }
        }
    }

    /**
     * Back sends the app to the home screen instead of leaving the onboarding screen.
     */
    @Override
    public void onBackPressed() {
        CommonUtil.toDesktop(this);
    }

    /**
     * One chat step: where the answer goes, the prompt and hint, the byte limit, whether skipping
     * is allowed, the dream horizon in years (0 means no dream), and the builders that fill the
     * prompt.
     */
    private class ChatParams {
        private StringBuilder valueCollector;
        private String question;
        private String hint;
        private int maxBytes;
        private boolean allowSkip;
        private int futureTime;
        private StringBuilder[] args;

        private ChatParams(StringBuilder valueCollector, String question, String hint, int maxBytes, boolean allowSkip, int futureTime, StringBuilder... args) {
            this.valueCollector = valueCollector;
            this.question = question;
            this.hint = hint;
            this.maxBytes = maxBytes;
            this.allowSkip = allowSkip;
            this.futureTime = futureTime;
            this.args = args;
        }

        /**
         * Builders are formatted through toString(), so a nickname of "Li" in args[0] replaces
         * {0}. As MessageFormat requires, single quotes in the resource strings act as quoting
         * characters.
         */
        public String getQuestion() {
            String result = question;

            if (args != null && args.length > 0) {
                result = MessageFormat.format(question, (Object[]) args);
            }

            return result;
        }
    }

    /**
     * Wheel adapter that styles its rows and colours them by distance from the current item of the
     * wheel it was built for.
     */
    private class ChooserArrayAdapter extends ArrayWheelAdapter<String> {
        private WheelView wheelView;
        private Activity activity = ConversationalActivity.this;

        public ChooserArrayAdapter(WheelView wheelView, String[] items) {
            super(ConversationalActivity.this, items);
            this.wheelView = wheelView;
        }

        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);
            view.setTextSize(20);
            view.setTypeface(null, Typeface.NORMAL);
            // Row height is 32 dp, converted to pixels for this activity's display.
            view.setHeight((int) TenYearsUtil.dp2px(activity, 32));
            view.setGravity(Gravity.CENTER);
            view.setBackgroundColor(ResourceUtil.getColor(ConversationalActivity.this, R.color.transparent));
        }

        /**
         * The selected row is white, direct neighbours use alpha 0x99 grey, and every other row
         * uses the fainter alpha 0x33 grey.
         */
        @Override
        public void configureTextView(int index, TextView view) {
            super.configureTextView(index, view);

            int currentItem = wheelView.getCurrentItem();

            if (index == currentItem) {
                view.setTextColor(ResourceUtil.getColor(ConversationalActivity.this, R.color.white));
            } else if (index == currentItem - 1 || index == currentItem + 1) {
                view.setTextColor(0x99999999);
            } else {
                view.setTextColor(0x33999999);
            }
        }
    }

    /**
     * Only the key-up of Enter submits, so a single press calls ok() once; returning false leaves
     * the key for the EditText to handle as well.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            ok(null);
        }

        return false;
    }

    /**
     * Only dream-creation requests reach here. After the two-year goal the queue is empty, so the
     * preview opens.
     */
    @Override
    public void onSuccess(ApiAction<RootObject> action, ApiResponse<RootObject> response) {
        glassView.stop();

        if (!chatList.isEmpty()) {
            chatParams = chatList.remove(0);
            resetByChatParams();
        } else {
            previewFuture();
        }
    }

    /**
     * The question stays on screen and OK stays enabled, so the same answer can be sent again; the
     * optimistic dream entry is discarded.
     */
    @Override
    public void onFail(ApiAction<RootObject> action) {
        glassView.stop();
        dreamList.remove(0);
    }

    /**
     * An empty response is handled the same way as a failure.
     */
    @Override
    public void onEmpty(ApiAction<RootObject> action) {
        glassView.stop();
        dreamList.remove(0);
    }

    /**
     * Shows the dreams collected so far without item actions. The about-me format receives age,
     * gender, address and current description as {0} to {3}.
     */
    private void previewFuture() {
        PersonalAdapter adapter = new ConversationalPersonalAdapter(this, dreamList);

        adapter.setHasAction(false);
        adapter.setDrawLineInItem(true);
        dreamListView.setAdapter(adapter);

        String meFormat = ResourceUtil.getString(this, R.string.about_me_format);

        txtMyName.setText(nickname);
        txtAboutMe.setText(MessageFormat.format(meFormat, ageStr, genderStr, address, currentDesc));
        chatView.setVisibility(View.INVISIBLE);
        futureView.setVisibility(View.VISIBLE);
        chatView.startAnimation(AnimationUtils.loadAnimation(ConversationalActivity.this, R.anim.fade_out));
        futureView.startAnimation(AnimationUtils.loadAnimation(ConversationalActivity.this, R.anim.fade_in));
    }

    /**
     * Finishing here keeps back navigation from returning to the onboarding chat.
     */
    public void toFuture(View view) {
        Intent intent = new Intent(this, MainActivity.class);

        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
    }

    /**
     * Refuses an empty text answer, but a wheel answer is always accepted. Questions without a
     * dream advance at once; dream questions wait for onSuccess.
     */
    public void ok(View view) {
        boolean wheelViewVisible = wheelParent.getVisibility() == View.VISIBLE;
        String input = txtInput.getText().toString();

        if (!wheelViewVisible && input.length() == 0) {
            ToastUtil.showWarningToast(this, R.string.answer_the_question_first);
        } else {
            if (wheelViewVisible) {
                // Indexes are zero-based: wheel positions 19 and 0 store age 20 and gender 1, and
                // genderStr gets the label shown in the wheel.
                age = wheelAge.getCurrentItem() + 1;
                gender = wheelGender.getCurrentItem() + 1;
                ageStr.append(age);
                genderStr.append(((ChooserArrayAdapter) wheelGender.getViewAdapter()).getItemText(wheelGender.getCurrentItem()));
            } else {
                // Replaces rather than appends, so editing a pre-filled nickname does not
                // duplicate it.
                chatParams.valueCollector.setLength(0);
                chatParams.valueCollector.append(input);
            }

            if (chatParams.futureTime > 0) {
                createDream(chatParams.futureTime);
            } else {
                // The queue cannot be empty here, because the last remaining entries all have
                // futureTime above zero and advance through onSuccess.
                chatParams = chatList.remove(0);
                resetByChatParams();
            }
        }
    }

    /**
     * Leaves any unanswered questions unsent and previews only the dreams already created.
     */
    public void skip(View view) {
        previewFuture();
    }
}
