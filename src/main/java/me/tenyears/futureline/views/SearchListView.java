/*
 * Shows search results of a single kind (users, dreams or feeds) in a swipe-to-refresh list, with
 * the kind fixed by init. The hosting SearchActivity pushes result pages in through fillData and
 * clear. It stores the keyword with setLastKeyword and asks needSearch whether a new query is due.
 * When the user pulls at the bottom, onLoadMore calls back into SearchActivity.search(true, true),
 * but only while hasMoreDatas is set. fillData and showEmptyInfo update that flag.
 */
package me.tenyears.futureline.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.RefreshableListView;
import me.tenyears.common.views.SwipeRefreshListView;
import me.tenyears.futureline.DreamHomeActivity;
import me.tenyears.futureline.PersonalActivity;
import me.tenyears.futureline.R;
import me.tenyears.futureline.SearchActivity;
import me.tenyears.futureline.adapters.FeedAdapter;
import me.tenyears.futureline.adapters.FriendsAdapter;
import me.tenyears.futureline.adapters.SimpleDreamAdapter;
import me.tenyears.futureline.beans.Dream;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.User;

public class SearchListView extends SwipeRefreshListView implements AdapterView.OnItemClickListener, SwipeRefreshListView.OnLoadMoreListener {
    private ListView listView;
    private TextView emptyView;
    private Activity activity;
    /**
     * True while another page may exist. It is cleared by an empty page or by the "found nothing"
     * message, and it gates onLoadMore.
     */
    private boolean hasMoreDatas;
    private BaseAdapter adapter;
    /**
     * The list the adapter was built on. Appending to it and then notifying the adapter is how new
     * results appear; init fixes its element type.
     */
    private List<?> dataList;
    private String lastKeyword;

    public SearchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an Activity. onLoadMore further casts it to SearchActivity.
        activity = (Activity) context;
        listView = getListView();
        // A transparent selector hides the default press highlight.
        listView.setSelector(new ColorDrawable(0));
    }

    /**
     * Must run once before fillData, clear or count, because those use dataList and adapter. With
     * a search type other than the three handled here, both stay null. Only user and dream rows
     * get an item-click listener.
     */
    @SuppressWarnings("unchecked")
    public void init(SearchActivity.SearchType searchType) {
        int headerSepHeightDp = 0;
        if (searchType == SearchActivity.SearchType.User) {
            dataList = new ArrayList<User>();
            adapter = new FriendsAdapter(activity, (List<User>) dataList);
            ((FriendsAdapter)adapter).setShowFirstTopSep(true);
            listView.setOnItemClickListener(this);
            listView.setDivider(null);
            listView.setDividerHeight(0);
            headerSepHeightDp = 10;
        } else if (searchType == SearchActivity.SearchType.Dream) {
            dataList = new ArrayList<Dream>();
            adapter = new SimpleDreamAdapter(activity, (List<Dream>) dataList);
            listView.setOnItemClickListener(this);
            listView.setDivider(new ColorDrawable(0));
            listView.setDividerHeight(CommonUtil.dp2pxInt(activity, 10));
        } else if (searchType == SearchActivity.SearchType.Feed) {
            dataList = new ArrayList<Feed>();
            adapter = new FeedAdapter(activity, (List<Feed>) dataList);
            listView.setDivider(new ColorDrawable(0));
            listView.setDividerHeight(CommonUtil.dp2pxInt(activity, 10));
        }

        // A header is always added, even at 0dp height for dreams and feeds, so onItemClick can
        // always subtract the header count. It is 10dp tall for users.
        View headerSep = new View(activity);
        headerSep.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtil.dp2pxInt(activity, headerSepHeightDp)));

        listView.addHeaderView(headerSep);
        listView.setAdapter(adapter);
        setOnLoadMoreListener(this);
    }

    /**
     * The empty view lives in the Activity's layout, not inside this list. It is looked up the
     * first time showEmptyInfo needs it.
     */
    private void createEmptyView() {
        emptyView = (TextView) activity.findViewById(R.id.emptyView);
        listView.setEmptyView(emptyView);
    }

    @Override
    protected RefreshableListView createListView() {
        Context context = getContext();
        final Drawable shadow = ResourceUtil.getDrawable(context, R.drawable.grey_shadow_sep);
        final int shadowHeight = CommonUtil.dp2pxInt(context, 3);
        // The 3dp grey shadow is drawn after super.draw, so it stays on top of the list's top edge
        // while the items scroll under it.
        return new RefreshableListView(context, this, false) {
            @Override
            public void draw(Canvas canvas) {
                super.draw(canvas);
                shadow.setBounds(0, 0, getWidth(), shadowHeight);
                shadow.draw(canvas);
            }
        };
    }

    /**
     * Appends the page and never replaces the list, so a new keyword needs clear() first. An empty
     * page always disables loading more, whatever hasMore says. A 20-item page with hasMore true
     * enables the bottom refresh. An empty page shows the no-more toast only when search is true.
     */
    public void fillData(List<?> searchedList, boolean search, boolean hasMore) {
        if (searchedList.isEmpty()) {
            if (search) {
                ToastUtil.showNoMoreDatasInfo(activity);
            }
            hasMoreDatas = false;
        } else {
            hasMoreDatas = hasMore;
        }
        // The running refresh is ended before the bottom refresh is switched on or off.
        onRefreshComplete();
        setBottomRefreshEnabled(hasMoreDatas);
        dataList.addAll((List) searchedList);
        adapter.notifyDataSetChanged();
    }

    public void clear() {
        dataList.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * The text only becomes visible while the list has no rows, since the ListView shows its empty
     * view only then. "Found nothing" also stops further load-more requests.
     */
    public void showEmptyInfo(int resId) {
        if (emptyView == null) {
            createEmptyView();
        }
        emptyView.setText(resId);
        if (resId == R.string.found_nothing) {
            hasMoreDatas = false;
        }
    }

    public boolean needSearch(String searchKey) {
        // lastKeyword starts null, so the first non-null key always returns true; searchKey itself
        // must be non-null.
        return !searchKey.equals(lastKeyword);
    }

    public int count() {
        return dataList.size();
    }

    public String getLastKeyword() {
        return lastKeyword;
    }

    public void setLastKeyword(String lastKeyword) {
        this.lastKeyword = lastKeyword;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions count the header. With one header, tapping the first result gives 1 - 1 = 0,
        // while tapping the header gives -1 and is ignored.
        position -= listView.getHeaderViewsCount();
        if (position >= 0) {
            Object obj = dataList.get(position);
            if (obj instanceof Dream) {
                DreamHomeActivity.startActivity(activity, (Dream) obj, true);
            } else if (obj instanceof User) {
                PersonalActivity.startActivity(activity, ((User) obj).getId());
            }
        }
    }

    /**
     * Without more data, this shows the toast and ends the pull-up spinner in a posted Runnable,
     * which runs after this callback returns.
     */
    @Override
    public void onLoadMore() {
        if (hasMoreDatas) {
            ((SearchActivity) activity).search(true, true);
        } else {
            ToastUtil.showNoMoreDatasInfo(activity);
            post(new Runnable() {
                @Override
                public void run() {
                    onRefreshComplete();
                }
            });
        }
    }
}
