/*
 * Activity skeleton for the SDK's screens. onCreate inflates a shared layout with a title bar,
 * binds the bar's views, styles them from WskCS.getUIConfig(), then asks the subclass for its
 * content and appends it under the bar in ll_root. createContentView runs only after the bar is
 * bound and styled, so a subclass may already use tvTitle, tvTitleRight or ivBack inside it.
 */
package com.torretro.core.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torretro.wskcss.R;
import com.torretro.wskcss.WskCS;
import com.torretro.wskcss.bean.WskCsUIConfig;

/**
 * A screen with the SDK's title bar above the view of createContentView, styled by
 * WskCS.getUIConfig().
 */
public abstract class SampleBaseActivity extends BaseActivity {
    protected View titleBar;
    protected ImageView ivBack;
    protected TextView tvTitle;
    protected TextView tvTitleRight;
    protected View titleLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wskcss_activity_sample_base);
        titleBar = findViewById(R.id.rl_title_bar);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitleRight = (TextView) findViewById(R.id.tv_title_right);
        titleLine = findViewById(R.id.v_title_line);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow acts like the system back key, so a subclass that overrides
                // onBackPressed also catches taps on the arrow.
                onBackPressed();
            }
        });
        // getTitle gives the activity label unless setTitle was called earlier.
        tvTitle.setText(getTitle());
        applyUiConfig();

        View content = createContentView();
        // A view inflated without a parent has no layout params: it takes the rest of the screen.
        if (content.getLayoutParams() == null) {
            // A zero height with weight 1 expects ll_root to be a vertical LinearLayout. The
            // content then fills whatever space the title bar leaves.
            content.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        ((ViewGroup) findViewById(R.id.ll_root)).addView(content);
    }

    private void applyUiConfig() {
        WskCsUIConfig uiConfig = WskCS.getUIConfig();
        titleBar.setBackgroundColor(uiConfig.getTitlebarBgColor());
        setStatusBgColor(uiConfig.getStatusbarColor());
        // A resource id of 0 keeps the back icon that the layout already gives.
        if (uiConfig.getBackIconDrweableId() != 0) ivBack.setImageResource(uiConfig.getBackIconDrweableId());
        tvTitle.setTextColor(uiConfig.getTitleColor());
        tvTitleRight.setTextColor(uiConfig.getTitleRightColor());
        titleLine.setVisibility(uiConfig.isShowTitleLine() ? View.VISIBLE : View.GONE);
    }

    public abstract View createContentView();
}
