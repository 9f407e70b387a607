/*
 * Grid picker over the device's images. onCreateView reads the arguments, builds the grid and
 * starts loadImages; its background thread queries MediaStore, then hands the image list and its
 * folder groups back on the UI thread. Until that happens the grid holds only the camera tile, if
 * there is one. Taps are reported to the host activity, which must implement ImageSelectCallback.
 * In mode 1 the fragment itself keeps the checked paths in resultList and enforces maxCount.
 * openCamera and onActivityResult are linked through cameraFile.
 */
package com.torretro.wskcss.PhoneImage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.torretro.wskcss.R;
import com.torretro.wskcss.util.PermissionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's images in a grid, newest first, by folder, with a camera tile first when asked for.
 * In mode 1 a tap checks or unchecks an image, in mode 0 it selects one.
 */
public class MultiImageSelectorFragment extends Fragment {
    /**
     * Must match a FileProvider authority declared in the manifest, or getUriForFile throws.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.torretro.wskcss.fileprovider";
    private static final int REQUEST_CAMERA = 100;

    private ImageSelectCallback callback;
    private int maxCount;
    private int mode;
    private boolean showCamera;
    /**
     * Paths in the order they were checked. Only mode 1 reads or changes this list.
     */
    private ArrayList<String> resultList = new ArrayList<>();
    private List<ImageFolder> folders = new ArrayList<>();
    private List<ImageItem> allImages = new ArrayList<>();
    /**
     * Points at allImages or at one folder's list, not at a copy of either.
     */
    private List<ImageItem> shownImages = new ArrayList<>();
    private ImageGridAdapter adapter;
    private TextView tvFolder;
    /**
     * The file the pending capture writes to. It is null when no capture is outstanding.
     */
    private File cameraFile;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // ImageSelectCallback.
        callback = (ImageSelectCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Absent keys give these defaults: up to 9 images, mode 1, camera tile shown. The fragment
        // must be given arguments, because a null Bundle fails here.
        maxCount = args.getInt("max_select_count", 9);
        mode = args.getInt("select_count_mode", 1);
        showCamera = args.getBoolean("show_camera", true);
        // A preselection is used only in mode 1.
        if (mode == 1 && args.getStringArrayList("default_result") != null) {
            resultList = new ArrayList<>(args.getStringArrayList("default_result"));
        }
        View view = inflater.inflate(R.layout.wskcss_fragment_multi_image, container, false);
        GridView grid = (GridView) view.findViewById(R.id.gv_images);
        adapter = new ImageGridAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // With the camera tile shown, position 0 is the camera and each image sits one
                // place later; getItem undoes that shift.
                if (showCamera && position == 0) {
                    openCamera();
                } else {
                    onImageClick((ImageItem) adapter.getItem(position));
                }
            }
        });
        tvFolder = (TextView) view.findViewById(R.id.tv_folder);
        tvFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseFolder();
            }
        });
        loadImages();
        return view;
    }

    /**
     * Unchecking is tested before the limit, so a full selection can still be reduced. For
     * example, with maxCount 9 and 9 images checked, tapping a checked image removes it, while
     * tapping a new one only shows the toast.
     */
    private void onImageClick(ImageItem image) {
        if (mode != 1) {
            callback.onImageSelected(image.path);
        } else if (resultList.contains(image.path)) {
            resultList.remove(image.path);
            callback.onImageUnchecked(image.path);
        } else if (resultList.size() >= maxCount) {
            Toast.makeText(getActivity(), "At most " + maxCount + " images", Toast.LENGTH_SHORT).show();
        } else {
            resultList.add(image.path);
            callback.onImageChecked(image.path);
        }
        // Redraws every cell so that the check boxes follow resultList.
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the images from MediaStore off the main thread and groups them by folder.
     */
    private void loadImages() {
        // The activity is captured here, so the background thread doesn't call getActivity later.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ImageItem> images = new ArrayList<>();
                final List<ImageFolder> imageFolders = new ArrayList<>();
                // Sorted by DATE_TAKEN, newest first. A null cursor leaves both lists empty, and
                // the grid is still refreshed with nothing in it.
                Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN},
                        null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Column indexes follow the order of the projection: 0 is the path, 1 the
                        // display name, 2 the date taken.
                        ImageItem image = new ImageItem(cursor.getString(0), cursor.getString(1), cursor.getLong(2));
                        images.add(image);
                        addToFolder(imageFolders, image);
                    }
                    cursor.close();
                }
                // Both lists are built completely off the UI thread and published together on it,
                // so the adapter never sees a half-filled list.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        allImages = images;
                        folders = imageFolders;
                        showImages(getString(R.string.wskcss_all_images), allImages);
                    }
                });
            }
        }).start();
    }

    /**
     * Groups images by parent directory. Matching goes through indexOf, so it relies on
     * ImageFolder's equals comparing path. Each folder's cover is the first image met, which,
     * given the query order, is its newest. The search is linear for every image.
     */
    private static void addToFolder(List<ImageFolder> imageFolders, ImageItem image) {
        File dir = new File(image.path).getParentFile();
        ImageFolder folder = new ImageFolder();
        // An image with no parent directory gets an empty path and title, so all such images share
        // one folder.
        folder.path = dir == null ? "" : dir.getAbsolutePath();
        int index = imageFolders.indexOf(folder);
        if (index >= 0) {
            imageFolders.get(index).images.add(image);
        } else {
            folder.title = dir == null ? "" : dir.getName();
            folder.cover = image;
            folder.images = new ArrayList<>();
            folder.images.add(image);
            imageFolders.add(folder);
        }
    }

    private void showImages(String title, List<ImageItem> images) {
        tvFolder.setText(title);
        shownImages = images;
        adapter.notifyDataSetChanged();
    }

    private void chooseFolder() {
        // Entry 0 is "all images", and folder i appears at i + 1. For example, three folders give
        // four entries, and picking entry 2 opens folders.get(1).
        String[] titles = new String[folders.size() + 1];
        titles[0] = getString(R.string.wskcss_all_images);
        for (int i = 0; i < folders.size(); i++) {
            // Each title shows the folder's image count, for example "DCIM (12)".
            titles[i + 1] = folders.get(i).title + " (" + folders.get(i).images.size() + ")";
        }
        new AlertDialog.Builder(getActivity()).setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    showImages(getString(R.string.wskcss_all_images), allImages);
                } else {
                    showImages(folders.get(which - 1).title, folders.get(which - 1).images);
                }
            }
        }).show();
    }

    /**
     * Takes a photo into a new file. Without the camera permission it asks for it first; the
     * activity calls this again once it is granted.
     */
    public void openCamera() {
        // When the check fails, nothing is created and cameraFile keeps its previous value.
        if (!new PermissionHelper(getActivity()).checkPermissions(true, new String[]{Manifest.permission.CAMERA})) {
            return;
        }
        // The current time in milliseconds gives each capture a new file name in the app's own
        // pictures directory.
        cameraFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
        Uri uri = FileProvider.getUriForFile(getActivity(), FILE_PROVIDER_AUTHORITY, cameraFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write the photo through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The null check ignores a result for which no capture is pending.
        if (requestCode == REQUEST_CAMERA && cameraFile != null) {
            if (resultCode == Activity.RESULT_OK) {
                callback.onCameraImageTaken(cameraFile);
            } else {
                // A cancelled capture leaves an empty or partial file, so it is deleted.
                cameraFile.delete();
            }
            // Cleared on both outcomes, so a later result cannot reuse the same file.
            cameraFile = null;
        }
    }

    private class ImageGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // For example, five images with the camera tile give six cells.
            return shownImages.size() + (showCamera ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // Returns null for the camera tile. getView and the click handling both rely on that
            // null.
            return showCamera ? (position == 0 ? null : shownImages.get(position - 1)) : shownImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell may last have shown the camera tile or an image, so every visibility
            // is set again on each call.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.wskcss_item_select_image, parent, false);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_image);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_check);
            ImageItem image = (ImageItem) getItem(position);
            convertView.findViewById(R.id.tv_camera).setVisibility(image == null ? View.VISIBLE : View.GONE);
            imageView.setVisibility(image == null ? View.GONE : View.VISIBLE);
            checkBox.setVisibility(image != null && mode == 1 ? View.VISIBLE : View.GONE);
            if (image != null) {
                // The check state comes from resultList on every bind and is never kept in the
                // view.
                checkBox.setChecked(resultList.contains(image.path));
                // Glide.with(fragment) ties the load to the fragment's lifecycle. centerCrop fills
                // the square cell.
                Glide.with(MultiImageSelectorFragment.this).load(new File(image.path)).centerCrop().into(imageView);
            }
            return convertView;
        }
    }

    public interface ImageSelectCallback {
        void onImageSelected(String path);

        void onImageChecked(String path);

        void onImageUnchecked(String path);

        void onCameraImageTaken(File file);
    }
}
