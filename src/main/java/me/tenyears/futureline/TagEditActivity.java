/*
 * Edits a list of tags in a full-screen view and returns the result to the caller. The caller
 * passes the current tags under "input". Both the OK button and back end in finish, but only the
 * OK path sets a RESULT_OK intent with the edited tags under the same "input" key.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.futureline.views.TagEditView;

public class TagEditActivity extends TenYearsActivity {

    private Button btnOk;
    private TextView title;
    private TagEditView editView;

    /**
     * Set only by onBackPressed. It tells finish to leave the result unset, so the caller gets no
     * edited tags.
     */
    private boolean cancel;
    private InputMethodManager imManager;

    public static void startActivity(Activity currentActivity, String[] input) {
        Intent intent = new Intent(currentActivity, TagEditActivity.class);
        intent.putExtra("input", input);
        // The caller must match request code 10000 in onActivityResult to read the edited tags.
        currentActivity.startActivityForResult(intent, 10000);
        currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.hideStatusBarIfSupported(this);
        setContentView(R.layout.activity_tag_editor);

        imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        final String[] tags = getIntent().getStringArrayExtra("input");

        title = (TextView) findViewById(R.id.title);
        btnOk = (Button) findViewById(R.id.btnNext);
        editView = (TagEditView) findViewById(R.id.editView);

        ((View) findViewById(R.id.btnBack)).setVisibility(View.VISIBLE);

        View titleView = findViewById(R.id.titleBar);
        CommonUtil.resetTopViewHeight(this, titleView);

        btnOk.setVisibility(View.VISIBLE);
        title.setText(R.string.dream_tag_full);
        btnOk.setText(R.string.finish);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Posted so the tags are filled only after the edit view is attached and laid out, not
        // during onCreate.
        editView.post(new Runnable() {
            @Override
            public void run() {
                editView.fillValues(tags);
                editView.addTag(true);
            }
        });
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        cancel = true;
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // The keyboard is hidden while the view's window token is still valid, before the activity
        // finishes.
        imManager.hideSoftInputFromWindow(editView.getWindowToken(), 0);
        if (!cancel) {
            Intent intent = new Intent();
            intent.putExtra("input", editView.getTags());
            // setResult has to run before super.finish, or the caller would not receive the
            // result.
            setResult(Activity.RESULT_OK, intent);
        }
        super.finish();
        overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
    }
}
