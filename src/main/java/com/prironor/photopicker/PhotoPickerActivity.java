/*
 * Lets the user pick one local picture from a grid and hands its path back to the caller as the
 * activity result. onCreate builds an adapter over photoPaths, optionally shifted by one cell for
 * a camera tile, and fills photoPaths through loadPhotos, which scans the public DCIM and Pictures
 * folders and sorts them newest first. A tap on a photo goes straight to returnPhoto. A tap on the
 * camera tile starts a capture, and onActivityResult writes the returned thumbnail as a new JPEG
 * in Pictures before returning that file's path the same way. photoPaths is the one list the
 * adapter, click handler and loader share, so it must be refilled before notifyDataSetChanged.
 */
package com.prironor.photopicker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.prironor.photopicker.utils.ImageLoader;
import com.qualazo.Bobantang.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 图片选择：网格列出相册（DCIM、Pictures）中的图片，最新的在前；可选第一格拍照。
 * 单选：点击一张图片即以RESULT_OK返回"picker_result"（只含该图片路径的ArrayList<String>）。
 */
public class PhotoPickerActivity extends AppCompatActivity {

    /**
     * Request codes: REQUEST_CAMERA is matched in onActivityResult, while REQUEST_STORAGE only
     * tags the permission request, whose answer is handled without checking the code.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_STORAGE = 2;
    /**
     * Read once from the "is_show_camera" extra, defaulting to false; when true every adapter
     * position is shifted by one and position 0 is the camera tile.
     */
    private boolean showCamera;
    /**
     * Absolute paths in display order, cleared and refilled in place by loadPhotos so the adapter,
     * which reads this same list, sees the new contents.
     */
    private ArrayList<String> photoPaths = new ArrayList<>();
    private BaseAdapter photoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.photo_picker_tool_bar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        showCamera = getIntent().getBooleanExtra("is_show_camera", false);
        photoAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // One extra cell for the camera tile, e.g. 5 photos with the camera shown gives 6
                // cells.
                return photoPaths.size() + (showCamera ? 1 : 0);
            }

            @Override
            public Object getItem(int position) {
                // Returns null for the camera tile, which getView and the click handler both use
                // as the marker; with the camera shown, position 3 maps to photoPaths index 2.
                return showCamera ? (position == 0 ? null : photoPaths.get(position - 1)) : photoPaths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are reused, so the scale type and image are both set on every
                // call to overwrite whatever the cell showed before.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_photo_picker, parent, false);
                }
                ImageView imageView = (ImageView) convertView.findViewById(R.id.photo_picker_image);
                String path = (String) getItem(position);
                if (path == null) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    imageView.setImageResource(android.R.drawable.ic_menu_camera);
                } else {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Decodes a downsampled bitmap for a 200 by 200 request rather than the
                    // full-size file.
                    ImageLoader.getInstance().display(path, imageView, 200, 200);
                }
                return convertView;
            }
        };
        GridView gridView = (GridView) findViewById(R.id.photo_picker_grid);
        gridView.setAdapter(photoAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = (String) photoAdapter.getItem(position);
                if (path == null) {
                    // 不传EXTRA_OUTPUT，相机在返回数据的"data"中给出照片的缩略图
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                } else {
                    returnPhoto(path);
                }
            }
        });
        // Asks for storage access if it is not yet granted but still loads right away;
        // onRequestPermissionsResult loads again once the user answers.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
        loadPhotos();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reloads whatever the outcome or the request code.
        loadPhotos();
    }

    /**
     * 读取DCIM和Pictures目录（及其下一层子目录）中的jpg/jpeg/png图片，按修改时间从新到旧排列
     */
    private void loadPhotos() {
        ArrayList<File> photos = new ArrayList<>();
        // true lets each root be scanned one level deep; subfolders are then scanned with false,
        // so the recursion stops there.
        addPhotos(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), photos, true);
        addPhotos(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photos, true);
        Collections.sort(photos, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Arguments are reversed for descending order, so the most recently modified file
                // comes first.
                return Long.compare(rhs.lastModified(), lhs.lastModified());
            }
        });
        photoPaths.clear();
        for (File photo : photos) {
            photoPaths.add(photo.getAbsolutePath());
        }
        // Needed because photoPaths is changed in place and the grid would otherwise keep the old
        // count.
        photoAdapter.notifyDataSetChanged();
    }

    private void addPhotos(File dir, ArrayList<File> photos, boolean withSubDirs) {
        File[] files = dir.listFiles();
        // 目录不存在或不可读时listFiles返回null
        if (files == null)
            return;
        for (File file : files) {
            // Lower-cased so extensions such as ".JPG" match the checks below.
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                // Hidden folders, whose names start with a dot, are skipped.
                if (withSubDirs && !name.startsWith("."))
                    addPhotos(file, photos, false);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                photos.add(file);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures and other request codes leave the picker open.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            // 把相机返回的图片存为Pictures目录下的新文件
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // Named from the current time in milliseconds so each capture gets its own file name.
            File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            try {
                // Makes sure Pictures exists before writing; the boolean result is not checked,
                // and a folder that cannot be made shows up as an IOException when the stream
                // opens.
                dir.mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                // Quality 100 is the highest JPEG setting; the file still only holds the thumbnail
                // the camera returned.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                // Only reached once the file is written and closed; on IOException the trace is
                // printed and the picker stays open.
                returnPhoto(file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void returnPhoto(String path) {
        // Always a single-item list, keeping the list-shaped "picker_result" extra even though
        // only one picture can be chosen.
        ArrayList<String> result = new ArrayList<>();
        result.add(path);
        Intent intent = new Intent();
        intent.putStringArrayListExtra("picker_result", result);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the picker without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
