/*
 * Runs the search screen: it shows hot tags from the server until a search starts, then searches
 * by keyword into one of three result lists (feeds, dreams, users), picked with a radio group.
 * search hides the keyboard, picks the list for the current searchType and decides whether a query
 * is needed. doSearch cancels any pending request and asks for a page of 30 rows, and its
 * callbacks either switch the whole screen state or fill that one list. Two shared flags steer
 * this: searchStarted stops a late hot-tag response from covering a search, and resultViewVisible
 * moves feedback from the whole screen to each list's own empty info.
 */
package me.tenyears.futureline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alibaba.fastjson.TypeReference;
import com.android.volley.toolbox.StringRequest;

import java.util.List;

import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.views.FlowLayout;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Tag;
import me.tenyears.futureline.beans.User;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.views.SearchListView;

public class SearchActivity extends TenYearsActivity implements RadioGroup.OnCheckedChangeListener, View.OnKeyListener,
        View.OnClickListener {
    /**
     * Opens the screen with the same short fade pair that finish uses, so entry and exit look
     * alike.
     */
    public static void startActivity(Activity currentActivity) {
        Intent intent = new Intent(currentActivity, SearchActivity.class);
        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.fade_in_short, R.anim.fade_out_short);
    }

    /**
     * Set on the first non-empty search and never cleared; the hot-tag callback checks it before
     * filling the tag area.
     */
    private boolean searchStarted;

    private InputMethodManager imManager;
    private EditText txtInput;
    private TextView txtStatus;
    private View txtHotTag;
    private FlowLayout hotTags;
    private View thumbView, contentParent;
    private SearchListView dreamView, feedView, userView;
    private ViewFlipper resultFlipper;
    private StringRequest searchRequest;
    private SearchType searchType;
    private TextView emptyView;
    private View typeButtonParent;
    /**
     * False until a search first returns rows. While false, outcomes change the whole screen
     * through switchView; once true, outcomes go to the active list's empty info. A found-nothing
     * outcome leaves it false, so the next search again uses the whole-screen states.
     */
    private boolean resultViewVisible;
    /**
     * Put on each inflated hot-tag view; onClick compares tags by reference, so only views
     * carrying this exact constant start a search.
     */
    private static final String HOT_TAG_MARK = "hot_tag_mark";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        CommonUtil.setStatusBarColorIfSupported(SearchActivity.this,
                ResourceUtil.getColor(SearchActivity.this, R.color.main_blue));

        imManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        txtInput = (EditText) findViewById(R.id.txtInput);
        hotTags = (FlowLayout) findViewById(R.id.hotTags);
        thumbView = findViewById(R.id.thumbView);
        feedView = (SearchListView) findViewById(R.id.feedView);
        dreamView = (SearchListView) findViewById(R.id.dreamView);
        userView = (SearchListView) findViewById(R.id.userView);
        typeButtonParent = findViewById(R.id.typeButtonParent);
        resultFlipper = (ViewFlipper) findViewById(R.id.resultFlipper);
        contentParent = findViewById(R.id.contentParent);
        txtHotTag = findViewById(R.id.txtHotTag);
        txtStatus = (TextView) findViewById(R.id.txtStatus);
        emptyView = (TextView) findViewById(R.id.emptyView);
        final View btnClear = findViewById(R.id.btnClear);
        RadioGroup typeRadioGroup = (RadioGroup) findViewById(R.id.typeRadioGroup);
        // The thumb is centered in the first third of the screen width; e.g. a 1080px screen gives
        // w = 360, and a 120px thumb gets leftMargin (360 - 120) / 2 = 120. onCheckedChanged then
        // shifts it by whole thirds.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
        int w = CommonUtil.getScreenWidth(this) / 3;
        lp.leftMargin = (w - lp.width) / 2;

        // Feed is the starting type, matching onCheckedChanged, where Feed shows flipper child 0.
        searchType = SearchType.Feed;
        feedView.init(SearchType.Feed);
        dreamView.init(SearchType.Dream);
        userView.init(SearchType.User);

        hotTags.setVerticalSpacing(CommonUtil.dp2pxInt(this, 15));
        hotTags.setOnClickListener(this);
        txtInput.setOnKeyListener(this);
        typeRadioGroup.setOnCheckedChangeListener(this);
        txtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while there is text; INVISIBLE rather than GONE
                // keeps its space in the layout.
                btnClear.setVisibility(txtInput.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
        // Hot tags are requested once; the answer may arrive after the user has already searched.
        loadHotTags();
    }

    /**
     * Only the views named in each branch are changed, and all others keep their last state; e.g.
     * Searching leaves contentParent as it was. Result is the only state that sets
     * resultViewVisible.
     */
    private void switchView(ViewType viewType) {
        if (viewType == ViewType.Hot_Tags) {
            contentParent.setVisibility(View.VISIBLE);
            txtHotTag.setVisibility(View.VISIBLE);
            hotTags.setVisibility(View.VISIBLE);
        } else if (viewType == ViewType.Searching) {
            txtHotTag.setVisibility(View.GONE);
            hotTags.setVisibility(View.GONE);
            txtStatus.setVisibility(View.VISIBLE);
            txtStatus.setText(R.string.searching);
        } else if (viewType == ViewType.Found_Nothing) {
            txtStatus.setVisibility(View.VISIBLE);
            txtStatus.setText(R.string.found_nothing);
            contentParent.setVisibility(View.VISIBLE);
            typeButtonParent.setVisibility(View.VISIBLE);
            resultFlipper.setVisibility(View.VISIBLE);
        } else if (viewType == ViewType.Result) {
            txtStatus.setVisibility(View.GONE);
            contentParent.setVisibility(View.VISIBLE);
            typeButtonParent.setVisibility(View.VISIBLE);
            resultFlipper.setVisibility(View.VISIBLE);
            resultViewVisible = true;
        }
    }

    public void search(final boolean force, final boolean searchMore) {
        // The keyboard is hidden even when the keyword turns out empty.
        imManager.hideSoftInputFromWindow(txtInput.getWindowToken(), 0);
        final String keyword = txtInput.getText().toString().trim();
        // An empty or whitespace-only keyword does nothing and does not mark the search as
        // started.
        if (keyword.isEmpty()) {
            return;
        }
        searchStarted = true;
        final SearchListView listView;
        switch (searchType) {
            case Dream:
                listView = dreamView;
                break;
            case Feed:
                listView = feedView;
                break;
            case User:
                listView = userView;
                break;
            default:
                listView = null;
        }
        if (listView == null) {
            return;
        }
        // Before any rows have been shown, every call queries under the whole-screen searching
        // state. Afterwards a query runs only for paging, when forced, or when the list reports
        // the keyword needs searching, so a tab switch with search(false, false) can reuse rows
        // already loaded.
        if (!resultViewVisible) {
            switchView(ViewType.Searching);
            doSearch(keyword, searchMore, listView);
        } else if (searchMore || force || listView.needSearch(keyword)) {
            // A fresh search empties the list and shows searching in its empty area, while paging
            // keeps the loaded rows.
            if (!searchMore) {
                listView.showEmptyInfo(R.string.searching);
                listView.clear();
            }
            doSearch(keyword, searchMore, listView);
        }
    }

    private void doSearch(final String keyword, final boolean searchMore, final SearchListView listView) {
        // Only one search request is kept at a time. The previous one is cancelled so its answer
        // cannot land in a list after the keyword or type has changed.
        if (searchRequest != null) {
            searchRequest.cancel();
        }
        if (!searchMore) {
            listView.onRefreshComplete();
        }
        // Paging continues from the rows already loaded; e.g. with 30 rows the next request sends
        // offset 30 and limit 30.
        int offset = searchMore ? listView.count() : 0;

        ActionProperty actionProperty = new ActionProperty(this, R.xml.action_search);
        // The type argument is the numeric code from intStrValue, not the enum's ordinal.
        actionProperty.fillArgumentValues(RuntimeInfo.getToken(this), keyword, searchType.intStrValue(),
                String.valueOf(offset), "30");
        ApiAction<List<?>> action = new ApiAction<List<?>>(this, actionProperty,
                new ApiAction.OnSuccessListener<List<?>>() {
                    @Override
                    public void onSuccess(ApiAction<List<?>> action, ApiResponse<List<?>> response) {
                        // The keyword this list was answered for is recorded on success and on
                        // failure alike.
                        listView.setLastKeyword(keyword);
                        // No rows: before the first results the whole screen shows found nothing,
                        // on a fresh search the list shows it, and when paging fillData still runs
                        // with the empty page. Bottom refresh is turned off in all three cases.
                        if (response.count() == 0) {
                            if (!resultViewVisible) {
                                switchView(ViewType.Found_Nothing);
                            } else if (!searchMore) {
                                listView.showEmptyInfo(R.string.found_nothing);
                            } else {
                                listView.fillData(response.getData(), searchMore, response.isHasMore());
                            }
                            listView.setBottomRefreshEnabled(false);
                        } else {
                            if (!resultViewVisible) {
                                switchView(ViewType.Result);
                                resultViewVisible = true;
                            }
                            listView.fillData(response.getData(), searchMore, response.isHasMore());
                        }
                    }
                }, new ApiAction.OnFailListener<List<?>>() {
            @Override
            public void onFail(ApiAction<List<?>> action) {
                listView.setLastKeyword(keyword);
                // Failures and empty responses take the same found-nothing path, and no error is
                // shown because setShowErrorInfo is false.
                if (!resultViewVisible) {
                    switchView(ViewType.Found_Nothing);
                } else {
                    listView.showEmptyInfo(R.string.found_nothing);
                }
            }

            @Override
            public void onEmpty(ApiAction<List<?>> action) {
                onFail(action);
            }
        });
        action.setShowErrorInfo(false);
        // The request is kept so the next doSearch can cancel it. The type reference follows
        // searchType, so the response is parsed into the matching bean list.
        searchRequest = action.execute(searchType.getResponseTypeReference());
    }

    private void loadHotTags() {
        ActionProperty actionProperty = new ActionProperty(this, R.xml.action_tag_hot);
        // Asks for the first 20 hot tags, starting at 0.
        actionProperty.fillArgumentValues("0", "20");
        ApiAction<List<Tag>> action = new ApiAction<List<Tag>>(this, actionProperty,
                new ApiAction.OnSuccessListener<List<Tag>>() {
                    @SuppressLint("InflateParams")
                    @Override
                    public void onSuccess(ApiAction<List<Tag>> action, ApiResponse<List<Tag>> response) {
                        // Skipped once a search has begun, so tags never replace the searching
                        // status or results.
                        if (!searchStarted) {
                            List<Tag> tags = response.getData();
                            LayoutInflater layoutInflater = getLayoutInflater();
                            for (Tag tag : tags) {
                                TextView txtTag = (TextView) layoutInflater.inflate(R.layout.search_tag, null);
                                txtTag.setText(tag.getTitle());
                                txtTag.setTag(HOT_TAG_MARK);
                                hotTags.addView(txtTag);
                                // Tag clicks go to onClick, which starts a search; the hotTags
                                // container also has this listener, but its tag is not the mark,
                                // so its clicks are ignored.
                                txtTag.setOnClickListener(SearchActivity.this);
                            }
                            switchView(ViewType.Hot_Tags);
                        }
                    }
                }, null);
        action.setShowErrorInfo(false);
        action.execute(new TypeReference<ApiResponse<List<Tag>>>() {
        });
    }

    public void onClearClick(View v) {
        // Clearing fires afterTextChanged, which hides the clear button.
        txtInput.setText(null);
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // The fade pair is set after super.finish so that it applies to this exit.
        overridePendingTransition(R.anim.fade_in_short, R.anim.fade_out_short);
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() == HOT_TAG_MARK) {
            // The cursor goes to the end, and the search is forced so that tapping the same tag
            // again still queries.
            txtInput.setText(((TextView) v).getText());
            txtInput.setSelection(txtInput.getText().length());
            search(true, false);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acting only on ACTION_UP gives one search per Enter press; returning false still lets
        // the EditText handle the key.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            search(true, false);
        }
        return false;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // w is one tab's width, and from is the thumb's offset before it moves.
        int w = group.getWidth() / 3;
        float from = thumbView.getTranslationX();
        if (checkedId == R.id.btnFeed) {
            resultFlipper.setInAnimation(this, R.anim.in_leftright);
            resultFlipper.setOutAnimation(this, R.anim.out_leftright);
            resultFlipper.setDisplayedChild(0);
            searchType = SearchType.Feed;
            // The shared empty view is shown only when the chosen tab's list has no rows.
            emptyView.setVisibility(feedView.count() > 0 ? View.GONE : View.VISIBLE);
            search(false, false);
            thumbView.setTranslationX(0);
        } else if (checkedId == R.id.btnDream) {
            // Dream is the middle tab: coming from User (offset 2w, above w) the pages slide left
            // to right, and coming from Feed they slide right to left. E.g. with w = 360, from =
            // 720 picks left to right.
            resultFlipper.setInAnimation(this, from > w ? R.anim.in_leftright : R.anim.in_rightleft);
            resultFlipper.setOutAnimation(this, from > w ? R.anim.out_leftright : R.anim.out_rightleft);
            resultFlipper.setDisplayedChild(1);
            searchType = SearchType.Dream;
            emptyView.setVisibility(dreamView.count() > 0 ? View.GONE : View.VISIBLE);
            search(false, false);
            thumbView.setTranslationX(w);
        } else if (checkedId == R.id.btnDreamer) {
            resultFlipper.setInAnimation(this, R.anim.in_rightleft);
            resultFlipper.setOutAnimation(this, R.anim.out_rightleft);
            resultFlipper.setDisplayedChild(2);
            searchType = SearchType.User;
            emptyView.setVisibility(userView.count() > 0 ? View.GONE : View.VISIBLE);
            search(false, false);
            thumbView.setTranslationX(w * 2);
        }
        // x is the old offset minus the new one, so the thumb starts drawn at its old spot and
        // slides to 0 over 300 ms; e.g. moving from 0 to 720 gives x = -720.
        int x = (int) (from - thumbView.getTranslationX());
        TranslateAnimation translateAnimation = new TranslateAnimation(x, 0, 0, 0);
        translateAnimation.setDuration(300);
        thumbView.startAnimation(translateAnimation);
    }

    public enum SearchType {
        Dream, Feed, User;
        /**
         * The server codes are Dream 0, User 1, Feed 2, which is not the declaration order.
         */
        public String intStrValue() {
            return String.valueOf(this == Dream ? 0 : this == User ? 1 : 2);
        }

        public TypeReference<?> getResponseTypeReference() {
            // Each type gets its own response type, so the parser builds User, Dream or Feed
            // beans.
            return this == User ? new TypeReference<ApiResponse<List<User>>>() {
            } : this == Dream ? new TypeReference<ApiResponse<List<Dream>>>() {
            } : this == Feed ? new TypeReference<ApiResponse<List<Feed>>>() {
            } : null;
        }
    }

    /**
     * The whole-screen states that switchView applies.
     */
    private enum ViewType {
        Hot_Tags, Searching, Found_Nothing, Result
    }
}
