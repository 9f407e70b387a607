/*
 * Shows a list of image paths as swipeable, zoomable pages, one fragment per path, opened at a
 * given index. The static start methods put the list and the index on the intent. onCreate reads
 * them back, then builds the pager and an "n/total" counter that the page-change listener keeps up
 * to date. Each page fragment loads its image with Glide, shows a spinner while loading and a
 * reload button on failure, and closes the viewer when tapped.
 */
package com.torretro.wskcss;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.torretro.afinal.FinalBitmap;
import com.torretro.core.activity.BaseActivity;
import com.torretro.image.PhotoView;
import com.torretro.image.PhotoViewAttacher;
import com.torretro.wskcss.adapter.BaseFragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 图片展示活动（手势放大，缩小）
 */
public class ShowImageActivity extends BaseActivity {
    /**
     * Read from the intent. Its size sets imageCount and the pager's page count.
     */
    private ArrayList<String> imagePaths;
    /**
     * Zero-based page index. The counter shows it plus one.
     */
    private int currentPosition;
    private int imageCount;
    private FinalBitmap bitmapLoader;


    private ViewPager viewPager;
    private TextView countText;

    boolean firstShow = true;

    private PagerAdapter pagerAdapter;

    /**
     * The caller must supply KEY_IMG_ARRAY, because its size is read here at once.
     */
    public void loadIntentData() {
        bitmapLoader = new FinalBitmap(this);
        imagePaths = getIntent().getStringArrayListExtra("KEY_IMG_ARRAY");
        currentPosition = getIntent().getIntExtra("KEY_POSITION", 1);
        imageCount = imagePaths.size();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadIntentData must run first, since initViews reads imageCount and currentPosition.
        loadIntentData();
        initViews();
        setStatusBgColor(Color.TRANSPARENT);
    }

    public void initViews() {
        setContentView(R.layout.wskcss_activity_show_img);
        viewPager = (ViewPager) findViewById(R.id.pager);
        countText = (TextView) findViewById(R.id.tv_count);
        // Starts at "1/N", and a later setCurrentItem to another page fires onPageSelected, which
        // rewrites it. With a single image the counter is hidden.
        countText.setText("1/" + imageCount);
        countText.setVisibility(imageCount > 1 ? View.VISIBLE : View.GONE);

        pagerAdapter = new ImagePagerAdapter(getFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Example: moving to index 2 of 5 images shows 3/5.
                currentPosition = i;
                countText.setText((currentPosition + 1) + "/" + imageCount);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // ViewPager clamps an index below zero to the first page and one past the end to the last
        // page. This covers the -1 that start can pass for an unknown path.
        viewPager.setCurrentItem(currentPosition);
    }

    public static void start(Activity activity, ArrayList<String> imagePaths, String current) {
        // indexOf picks the first equal path and gives -1 when the path is not in the list.
        start(activity, imagePaths, imagePaths.indexOf(current));
    }

    public static void start(Activity activity, ArrayList<String> imagePaths) {
        // Opens at the first image.
        start(activity, imagePaths, 0);
    }

    public static void start(Activity activity, ArrayList<String> imagePaths, int current) {
        Intent intent = new Intent(activity, ShowImageActivity.class);
        intent.putExtra("KEY_IMG_ARRAY", imagePaths);
        intent.putExtra("KEY_POSITION", current);
        activity.startActivity(intent);
    }

    /**
     * Pages come straight from imagePaths, one per path, in list order.
     */
    private class ImagePagerAdapter extends BaseFragmentPagerAdapter {
        public ImagePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public Fragment getItem(int position) {
            String imgPath = imagePaths.get(position);
            // Each page gets a new fragment that keeps its URL in its arguments.
            return new ImageDetailFragment(imgPath);
        }
    }

    /**
     * The lint check is suppressed because this fragment also has a constructor that takes its URL;
     * the URL goes into the arguments, so the empty constructor restores it after a recreation.
     */
    @SuppressLint("ValidFragment")
    public static class ImageDetailFragment extends Fragment {
        private String imageUrl;
        private PhotoView photoView;
        private ProgressBar progressBar;
        private ImageView reloadButton;

        public ImageDetailFragment() {
        }

        public ImageDetailFragment(String imageUrl) {
            Bundle args = new Bundle();
            args.putString("imageUrl", imageUrl);
            setArguments(args);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            imageUrl = getArguments().getString("imageUrl");
            View v = inflater
                    .inflate(R.layout.wskcss_image_detail_fragment, container, false);
            progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
            photoView = (PhotoView) v.findViewById(R.id.image);
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float v, float v1) {
                    // A tap anywhere on the image closes the whole viewer, not just this page.
                    getActivity().finish();
                }
            });
            reloadButton = (ImageView) v.findViewById(R.id.iv_reload);
            // Loading starts before the reload listener is set. A failure then shows the button,
            // and each tap starts a fresh request.
            loadImage();
            reloadButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    loadImage();
                }
            });
            return v;
        }

        private void loadImage() {
            // Each call shows the spinner and hides the reload button first, so a retry starts
            // from the loading state.
            progressBar.setVisibility(View.VISIBLE);
            reloadButton.setVisibility(View.GONE);
            Glide.with(getActivity())
                    .load(imageUrl)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            reloadButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            // Returning false lets Glide carry on with its usual failure handling
                            // on the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            reloadButton.setVisibility(View.GONE);
                            // Returning false lets Glide put the drawable into photoView itself,
                            // so the listener only toggles the two indicators.
                            return false;
                        }
                    }).into(photoView);
        }
    }
}
