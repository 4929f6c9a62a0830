/*
 * Shows the user agreement screen: it sets up the title bar and back button, then fills six text
 * sections from asset files.
 */
package me.tenyears.futureline;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import me.tenyears.common.utils.CommonUtil;
import me.tenyears.common.utils.IOUtil;

public class ProtocolActivity extends TenYearsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.hideStatusBarIfSupported(this);
        setContentView(R.layout.activity_protocol);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.user_protocol);
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        CommonUtil.resetTopViewHeight(this, findViewById(R.id.titleBar));

        // Hands the six section loads to CommonUtil.postInHandler rather than running them
        // directly in onCreate.
        CommonUtil.postInHandler(new Runnable() {
            @Override
            public void run() {
                loadContentFromFile((TextView) findViewById(R.id.txtPreface));
                loadContentFromFile((TextView) findViewById(R.id.txtPriciple));
                loadContentFromFile((TextView) findViewById(R.id.txtIntellectual));
                loadContentFromFile((TextView) findViewById(R.id.txtPrivacy));
                loadContentFromFile((TextView) findViewById(R.id.txtDisclaimer));
                loadContentFromFile((TextView) findViewById(R.id.txtProtocolModify));
            }
        });
    }

    private void loadContentFromFile(TextView textView) {
        // Each TextView's tag in the layout holds the asset path to read, so a section view
        // without a tag fails here on toString().
        String text = IOUtil.getAssetsContent(this, textView.getTag().toString());
        textView.setText(text);
    }

    /**
     * Handler for the back arrow made visible above; it takes the same path as the system back
     * key.
     */
    public void onBackClick(View view) {
        onBackPressed();
    }
}
