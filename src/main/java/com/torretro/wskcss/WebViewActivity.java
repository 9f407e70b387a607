/*
 * Hosts a web page in a WebViewFragment under a title bar, with the URL and title taken from the
 * intent that start builds. The back key goes to the fragment first, which may step back in its
 * own history. The activity closes only when the fragment reports that it could not go back.
 */
package com.torretro.wskcss;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.torretro.core.activity.SampleBaseActivity;

public class WebViewActivity extends SampleBaseActivity {


    private String url;
    private String title;
    private WebViewFragment webFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("EXTRA_URL");
        title = getIntent().getStringExtra("EXTRA_TITLE");
        // A new fragment is made on every creation and replaces whatever is in fl_content, so a
        // recreated activity does not stack two pages.
        webFragment = new WebViewFragment(url);
        getFragmentManager().beginTransaction().replace(R.id.fl_content, webFragment).commit();
        tvTitle.setText(title);
    }

    /**
     * Activity启动方法
     */
    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("EXTRA_URL", url);
        intent.putExtra("EXTRA_TITLE", title);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if (webFragment.goBack()) {
            //如果webview可以返回，则后退
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View createContentView() {
        View view = getLayoutInflater().inflate(R.layout.wskcss_activity_web, null);
        // The view fills its parent in both directions. It is inflated without a parent, so the
        // params are set by hand here.
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return view;
    }

}
