/*
 * Hosts the image picker screen. It reads the limit, mode, camera flag and any preselected paths
 * from the launching intent and packs them into a bundle. It then shows the picker fragment once
 * storage access is granted, either at once or from the permission callback. The fragment reports
 * picks through the callback methods, which keep the shared selectedPaths list and the title-bar
 * button in step. Each exit that returns a result puts the whole list under "select_result" with
 * RESULT_OK and finishes. readArguments must run before initViews and before any call to
 * showSelectorFragment, as both rely on the values it sets.
 */
package com.torretro.wskcss.PhoneImage;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.torretro.core.activity.SampleBaseActivity;
import com.torretro.wskcss.R;
import com.torretro.wskcss.util.PermissionHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * Multi image selector
 */
public class MultiImageSelectorActivity extends SampleBaseActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, MultiImageSelectorFragment.ImageSelectCallback {

    /**
     * Built by readArguments and handed to the fragment on every showSelectorFragment call, so it
     * must exist before that runs.
     */
    Bundle args;
    // Max select count, default 9
    private int maxCount;

    /**
     * The list sent back as the result. The constructor starts it empty, so the callbacks can add
     * to it even when no default list was passed, and readArguments may swap it for the caller's
     * list.
     */
    private ArrayList<String> selectedPaths;

    /**
     * Null until showSelectorFragment runs, which is why the camera branch checks it before
     * opening the camera.
     */
    private MultiImageSelectorFragment selectorFragment;

    public MultiImageSelectorActivity() {
        selectedPaths = new ArrayList<>();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first permission and its result are read, so each request must ask for exactly
        // one permission. An interrupted request delivers empty arrays and is taken as cancelled.
        if (permissions.length == 0) return;
        switch (permissions[0]) {
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                // Without storage access there is nothing to show, so the screen closes.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showSelectorFragment();
                } else {
                    finish();
                }
                break;
            case Manifest.permission.CAMERA:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (selectorFragment != null) {
                        selectorFragment.openCamera();
                    }
                }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readArguments sets maxCount and selectedPaths, which initViews reads when it draws the
        // button, so this order matters.
        readArguments();
        initViews();
    }

    public void readArguments() {
        // Get intent
        Intent intent = getIntent();
        maxCount = intent.getIntExtra("max_select_count", 9);
        int mode = intent.getIntExtra("select_count_mode", 1);
        boolean isShow = intent.getBooleanExtra("show_camera", true);

        // A preselected list is only taken in mode 1. In any other mode the selection starts
        // empty.
        if (mode == 1
                && intent.hasExtra("default_list")) {
            selectedPaths = intent.getStringArrayListExtra("default_list");
        }

        args = new Bundle();
        args.putInt("max_select_count", maxCount);
        args.putInt("select_count_mode", mode);
        args.putBoolean("show_camera", isShow);
        // The fragment gets the list under "default_result", not under the intent's "default_list"
        // key.
        args.putStringArrayList("default_result", selectedPaths);

        // Check permission
        PermissionHelper permissionHandler = new PermissionHelper(this);
        // If checkPermissions returns true the fragment appears now. Otherwise the
        // READ_EXTERNAL_STORAGE branch of onRequestPermissionsResult shows it once access is
        // granted, or closes the screen.
        if (permissionHandler.checkPermissions(true, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
            showSelectorFragment();
        }
    }

    private void showSelectorFragment() {
        // Add image Fragment
        selectorFragment = (MultiImageSelectorFragment) Fragment.instantiate(this, MultiImageSelectorFragment.class.getName(), args);
        // commitAllowingStateLoss lets this run from the permission callback even after the state
        // has been saved, where commit would throw.
        getFragmentManager().beginTransaction()
                .replace(R.id.image_grid, selectorFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.wskcss_activity_multiimageselector, null);
    }

    private void initViews() {
        updateSubmitButton();
        tvTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnResult();
            }
        });
    }

    private void updateSubmitButton() {
        // With nothing picked the button is hidden, so it cannot return an empty list. Example: 3
        // picks with a limit of 9 read as the finish label followed by (3/9).
        if (selectedPaths == null || selectedPaths.size() <= 0) {
            tvTitleRight.setVisibility(View.GONE);
        } else {
            tvTitleRight.setText(String.format("%s(%d/%d)", getString(R.string.wskcss_finish), selectedPaths.size(), maxCount));
            tvTitleRight.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onImageSelected(String path) {
        // Unlike onImageChecked, there is no duplicate check here. The path is added and the
        // screen closes at once with the whole list.
        selectedPaths.add(path);
        returnResult();
    }

    private void returnResult() {
        Intent data = new Intent();
        data.putStringArrayListExtra("select_result", selectedPaths);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onImageChecked(String path) {
        // A path already present is ignored, so the count in the button matches the distinct
        // checked paths.
        if (!selectedPaths.contains(path)) {
            selectedPaths.add(path);
        }
        updateSubmitButton();
    }

    @Override
    public void onImageUnchecked(String path) {
        // ArrayList.remove(Object) drops only the first equal entry.
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
        }
        updateSubmitButton();
    }

    @Override
    public void onCameraImageTaken(File file) {
        // A null file leaves the screen open with nothing changed. The scanner broadcast asks the
        // system to index the new photo so that it shows up in the media store.
        if (file != null) {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            Intent data = new Intent();
            selectedPaths.add(file.getAbsolutePath());
            data.putStringArrayListExtra("select_result", selectedPaths);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    public void click(View v) {
        // Does nothing while the selection is empty, so this route never returns an empty list.
        if (selectedPaths != null && selectedPaths.size() > 0) {
            Intent data = new Intent();
            data.putStringArrayListExtra("select_result", selectedPaths);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
