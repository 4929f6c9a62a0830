/*
 * Lets the user publish a completion note for a plan, with optional photos, and then broadcasts
 * the updated plan. onCreate reads the plan, notification and status from the intent, writes the
 * status into the plan and fills the summary view. onNextClick checks the text, then either
 * publishes at once or uploads the chosen images first; the upload callback calls publish with
 * whatever URLs came back. publish sends the edit request, and its success callback updates the
 * shared plan and notification objects, broadcasts them, and opens the share-picture screen when
 * the status is 0.
 */
package me.tenyears.futureline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import me.tenyears.common.beans.AlbumItem;
import me.tenyears.common.request.ActionProperty;
import me.tenyears.common.request.ApiAction;
import me.tenyears.common.request.ApiResponse;
import me.tenyears.common.tasks.MultiImageUploadTask;
import me.tenyears.common.utils.CommonConst;
import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.ResourceUtil;
import me.tenyears.common.utils.ToastUtil;
import me.tenyears.common.views.NinePhotoCard;
import me.tenyears.common.views.RoundImageView;
import me.tenyears.futureline.beans.Feed;
import me.tenyears.futureline.beans.Notification;
import me.tenyears.futureline.beans.Plan;
import me.tenyears.futureline.consts.TenYearsConst;
import me.tenyears.futureline.utils.RuntimeInfo;
import me.tenyears.futureline.views.GlassView;
import me.tenyears.futureline.views.PlanSummaryView;

public class FinishPlanActivity extends TenYearsActivity {

    private InputMethodManager imManager;

    private PlanSummaryView planView;

    private TextView txtContent;

    private NinePhotoCard photoCard;

    private GlassView glassView;

    private int status;

    private Plan plan;

    private Notification notification;

    /**
     * Puts the plan, notification and status into the intent extras that onCreate reads back, then
     * slides the new screen in from the right.
     */
    public static void startActivity(Activity currentActivity, Plan plan, Notification notification, int status) {
        Intent intent = new Intent(currentActivity, FinishPlanActivity.class);
        intent.putExtra("plan", plan);
        intent.putExtra("status", status);
        intent.putExtra("notification", notification);

        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_plan);

        CommonUtil.setStatusBarColorIfSupported(this, ResourceUtil.getColor(this, R.color.main_blue));

        imManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        View backButton = findViewById(R.id.btnBack);
        backButton.setVisibility(View.VISIBLE);

        TextView txtTitle = (TextView) findViewById(R.id.title);
        txtTitle.setText(R.string.edit_plan);

        Button btnOk = (Button) findViewById(R.id.btnNext);
        btnOk.setText(R.string.publish);
        btnOk.setVisibility(View.VISIBLE);
        planView = (PlanSummaryView) findViewById(R.id.planView);

        txtContent = (TextView) findViewById(R.id.txtContent);
        photoCard = (NinePhotoCard) findViewById(R.id.photoCard);
        glassView = (GlassView) findViewById(R.id.glassView);

        Intent intent = getIntent();
        this.plan = (Plan) intent.getSerializableExtra("plan");
        this.notification = (Notification) intent.getSerializableExtra("notification");
        // A missing status extra falls back to 2; the value is written into the plan before the
        // summary view draws it, and publish sends it again later.
        status = intent.getIntExtra("status", 2);
        plan.setStatus(status);
        planView.fillValues(plan, RuntimeInfo.getCurrentUser(this), true);

        // The factory makes each photo cell a square-cornered, center-cropped RoundImageView with
        // a touch highlight.
        photoCard.setFactory(new NinePhotoCard.AbstractPhotoCardFactory() {
            @Override
            public ImageView createPhotoView(Context context) {
                RoundImageView photoView = new RoundImageView(context);
                photoView.setRoundCorners(false, false, false, false);
                photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                photoView.setTouchedColor(ResourceUtil.getColor(context, R.color.touched_overlay));

                return photoView;
            }
        });

        photoCard.setOnPhotoClickListener(new NinePhotoCard.OnPhotoClickListener() {
            @Override
            public void onPhotoClick(ImageView photoView, String[] urls, int selectedIndex) {
                // Each URL is wrapped as an AlbumItem so the preview screen can open the full set
                // at the tapped index.
                ArrayList<AlbumItem> pictures = new ArrayList<AlbumItem>();
                for (String url: urls) {
                    pictures.add(new AlbumItem(url));
                }

                TenYearsPicturePreviewActivity.startActivity(FinishPlanActivity.this, pictures, selectedIndex, urls.length, -1,
                        5f);
            }
        });

    }


    @Override
    public void finish() {
        super.finish();
        // Plays the reverse slide of the one used in startActivity.
        overridePendingTransition(R.anim.in_leftright, R.anim.out_leftright);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled results are dropped, so the photos already on the card stay as they were.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case CommonConst.REQUEST_CODE_PICTURE_CHOSEN:
                // The chosen paths replace the card's contents: the count is set first, then the
                // photos are loaded from index 0.
                String[] paths = data.getStringArrayExtra("picture_path");
                if (paths != null) {
                    if (photoCard.getVisibility() != View.VISIBLE) {
                        photoCard.setVisibility(View.VISIBLE);
                    }

                    photoCard.setPhotoCount(paths.length);
                    photoCard.loadPhotos(true, 0, 0, paths);
                }

                break;
        }
    }

    public void showIME(View view) {
        txtContent.requestFocus();
        imManager.showSoftInput(txtContent, InputMethodManager.SHOW_FORCED);
    }

    public void onBackClick(View view) {
        // The keyboard is hidden before leaving so it does not stay over the previous screen.
        imManager.hideSoftInputFromWindow(txtContent.getWindowToken(), 0);
        onBackPressed();
    }

    public void showImageChooser(View view) {
        imManager.hideSoftInputFromWindow(txtContent.getWindowToken(), 0);
        // The keyboard is hidden first because the album screen takes over the window.
        TenYearsAlbumActivity.startActivity(this, 9, 0f);
    }

    public void onNextClick(View view) {
        imManager.hideSoftInputFromWindow(txtContent.getWindowToken(), 0);
        if (!validateInput()) {
            return;
        }

        // The overlay stays up until publish's callbacks, a failed upload or an execute exception
        // stop it.
        glassView.start(ResourceUtil.getString(this, R.string.submiting));

            String[] imagePaths = photoCard.getAllUrls();

            // A null array from the card means no photos were chosen, so upload is skipped and
            // publish gets null.
            if (imagePaths == null) {
                publish(null);
            } else {
                uploadImages(imagePaths);
            }
    }

    private boolean validateInput() {
        // A result of 0 means valid; any nonzero string id is shown as a warning and blocks
        // publishing. Blank text, for example, yields feed_must_has_desc.
        int warnresId = 0;
        if (CommonUtil.isEmptyCharSequence(txtContent.getText())) {
            warnresId = R.string.feed_must_has_desc;
        }

        if (warnresId > 0) {
            ToastUtil.showWarningToast(this, warnresId);
        }

        return warnresId == 0;
    }

    private void uploadImages(final String[] imagePaths) {
        MultiImageUploadTask imageUploadTask = new MultiImageUploadTask(
                new MultiImageUploadTask.MultiUploadListener() {
                    String progressFormat = ResourceUtil.getString(FinishPlanActivity.this, R.string.uploading_image_format);

                    @Override
                    public void onUploadFinished(String[] urls, boolean canceled, boolean allFinished) {
                        // Null entries are uploads that failed; the rest are prefixed with a fixed
                        // base address. If two of three uploads succeed, publish still runs with
                        // those two URLs.
                        List<String> urlList = new ArrayList<String>();
                        for (String image: urls) {
                            if (image != null) {
                                urlList.add("http://img-bucket.example" + image);
                            }
                        }

                        if (!urlList.isEmpty()) {
                            publish(urlList);
                        } else {
                            // When nothing uploaded, the warning appears only if the user did not
                            // cancel; the overlay is stopped in both cases.
                            if (!canceled) {
                                ToastUtil.showWarningToast(FinishPlanActivity.this, R.string.upload_image_failed);
                            }

                            glassView.stop();
                        }
                    }

                    @Override
                    public void onProgressUpdate(int finishedCount) {
                        // Fills the format with finished and total counts, for example 2 and 3 for
                        // the second of three images.
                        glassView.setInfo(MessageFormat.format(progressFormat, finishedCount, imagePaths.length), false);
                    }
                });

        try {
            imageUploadTask.execute(imagePaths);
        } catch (Throwable t) {
            glassView.stop();
        }

    }

    private void publish(List<String> urlList) {
        glassView.setInfo(ResourceUtil.getString(this, R.string.publishing));

        // The first URL becomes the cover image. toString gives "[a, b]", and the regex strips the
        // spaces and brackets to give "a,b".
        String image = urlList == null ? null : urlList.get(0);
        String images = urlList == null ? null : urlList.toString().replaceAll(" |\\[|\\]", "");

        ActionProperty property = new ActionProperty(this, R.xml.action_plan_edit);
        final String title = plan.getTitle();
        final String text = CommonUtil.trimBoth(txtContent.getText().toString());
        // The deadline is the current time in whole seconds; the share screen multiplies it by
        // 1000 to get back milliseconds.
        final long deadline = System.currentTimeMillis() / 1000;
        final String deadlineString = String.valueOf(deadline);
        // These final copies let the success callback capture the exact values that were sent.
        final String imageCopy = image;
        final String imagesCopy = images;
        // The arguments are passed positionally: token, id, title, text, image, images, deadline
        // and status.
        property.fillArgumentValues(RuntimeInfo.getToken(this),
                String.valueOf(plan.getId()),
                title,
                text,
                image,
                images,
                deadlineString,
                String.valueOf(status));

        ApiAction<Object> action = new ApiAction<Object>(this, property, new ApiAction.OnSuccessListener<Object>() {
            @Override
            public void onSuccess(ApiAction<Object> action, ApiResponse<Object> result) {
                glassView.stop();
                ToastUtil.showSuccessToast(FinishPlanActivity.this, R.string.publish_success);

                // The callback copies the sent values into the shared plan object so that the Feed
                // built from it matches the server.
                plan.setDeadline(deadline);
                plan.setStatus(status);
                plan.setTitle(title);
                plan.setText(text);
                plan.setImage(imageCopy);
                plan.setImages(imagesCopy);
                Feed feed = Feed.createFeed(plan);
                Intent intent = new Intent(TenYearsConst.BroadcastAction.FeedUpdated.name());
                intent.putExtra("feed", feed);
                // The source class name goes with the broadcast so that receivers can tell where
                // the update came from.
                intent.putExtra("broadcast_source", FinishPlanActivity.class.getName());
                FinishPlanActivity.this.sendBroadcast(intent);

                // The notification is updated and broadcast only when the screen was opened from
                // one.
                if (notification != null) {
                    Notification.Item item = notification.getItem();
                    item.setDeadline(deadline);
                    item.setStatus(status);
                    Intent broadcastIntent = new Intent(TenYearsConst.BroadcastAction.NotificationUpdated.name());
                    broadcastIntent.putExtra("notification", notification);
                    broadcastIntent.putExtra("broadcast_source", FinishPlanActivity.class.getName());
                    FinishPlanActivity.this.sendBroadcast(broadcastIntent);
                }

                if (FinishPlanActivity.this.plan.getStatus() == 0) {
                    FinishPlanSharePicActivity.startActivity(FinishPlanActivity.this, feed);
                    finish();
                    // Called after finish, so this fade replaces the slide-out set in finish().
                    FinishPlanActivity.this.overridePendingTransition(R.anim.fade_in_short, R.anim.no_translate);
                } else {
                    finish();
                }

            }
        }, new ApiAction.OnFailListener<Object>() {
            @Override
            public void onFail(ApiAction<Object> action) {
                glassView.stop();
            }

            @Override
            public void onEmpty(ApiAction<Object> action) {
                // An empty response is handled the same way as a failure, which only stops the
                // overlay.
                onFail(action);
            }
        });

        action.execute(new TypeReference<ApiResponse<Object>>() {
        });
    }

}
