/*
 * Collects a lost-and-found notice from a form, checks it, and sends it to the server through
 * HttpHelper, uploading an optional picture to Qiniu storage first. The photo picker returns a
 * file path to onActivityResult, which checks its size and extension and sets uploadFilePath and
 * ifImageSelect. The publish button validates the fields and builds lafBean2Save. With a picture,
 * the flow is: getTokenHandler, then upload, then the completion callback fills in the picture
 * URLs and calls saveLAF. Without one, saveLAF is called directly. saveLAFHandler finishes the
 * flow by opening LostAndFoundActivity and closing this screen.
 */
package com.qualazo.Bobantang.Activity.LostAndFound;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.qualazo.Bobantang.Base.HttpHelper;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.LAFBean;
import com.cengalabs.flatui.views.FlatButton;
import com.cengalabs.flatui.views.FlatCheckBox;
import com.prironor.photopicker.PhotoPickerActivity;
import com.prironor.photopicker.utils.ImageLoader;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import cz.msebera.android.httpclient.Header;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Publish_LAF_Activity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult; onActivityResult reads only the picker
     * result for SELECT_PIC_BY_PICK_PHOTO.
     */
    public static final int SELECT_PIC_BY_TACK_PHOTO = 1;
    public static final int SELECT_PIC_BY_PICK_PHOTO = 2;
    private static final String TAG = "LAF_publish_Activity";
    private Toolbar mToolbar;
    /**
     * Shared helper from HttpHelper.getInstance(), used for both the token request and the save
     * request.
     */
    private HttpHelper _httpHelper;
    private TextInputLayout textInputLayout_date_month;
    private TextInputLayout textInputLayout_date_day;
    private TextInputLayout textInputLayout_location;
    private TextInputLayout textInputLayout_type;
    private TextInputLayout textInputLayout_details;
    private TextInputLayout textInputLayout_contact;
    private TextInputLayout textInputLayout_contacter;
    private TextInputLayout textInputLayout_otherContact;

    private RadioGroup LAF_rg_district;
    private FlatCheckBox LAF_cb_other;
    private MaterialSpinner LAF_spinner_pubishType;
    private MaterialSpinner LAF_spinner_lostType;
    private FlatButton laf_btn_publish;
    private FlatButton laf_btn_reset;
    /**
     * Filled with the current time in initView; it is both the default shown in the date fields
     * and the upper limit the publish check compares against.
     */
    private Calendar date;
    /**
     * Built only after every check passes; upload's completion callback adds the picture URLs to
     * this same object before saving it.
     */
    private LAFBean lafBean2Save;

    private Uri photoUri;
    private ImageView objectImage;
    private File uploadFile;
    /**
     * Path returned by the picker; upload resizes from this path, not from uploadFile.
     */
    private String uploadFilePath;
    private String uploadToken;
    private UploadManager uploadManager;
    private TextView waitingText;

    /**
     * -1 until a campus radio button is checked, which blocks publishing; afterwards 1 for the
     * south button and 0 for any other.
     */
    private int district;
    /**
     * Position in the notice-type spinner, passed to saveLAF as the notice kind; -1 when the
     * spinner reports nothing selected.
     */
    private int lostOrFound = 0;
    /**
     * Position in the item-type spinner; 4 is the last entry, which needs free text in
     * textInputLayout_type.
     */
    private int lostType = 0;
    /**
     * True only after a picked file passes the size and extension checks; it decides whether
     * publishing uploads a picture first.
     */
    private Boolean ifImageSelect = false;
    /**
     * Tracks the waiting popup so the back key can close it instead of leaving the screen.
     */
    private Boolean popwindowShowing = false;
    private String picPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_laf_info);
        // initView must run after setContentView, because every findViewById in it needs the
        // inflated layout.
        _httpHelper = HttpHelper.getInstance();
        initView();
    }

    /**
     * 获取上传图片的Token
     */
    private AsyncHttpResponseHandler getTokenHandler = new AsyncHttpResponseHandler() {
        // Expects a JSON body with a boolean "state" and, when true, a "token" string; a parse
        // failure is only logged, so the user sees no message.
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.d("getToken", "success");
            JSONObject json;
            try {
                json = new JSONObject(new String(responseBody));
                if (json.getBoolean("state")) {
                    uploadToken = json.getString("token");
                    // The upload starts before the popup is created; the progress callback writes
                    // into waitingText, which this popup provides.
                    upload(uploadToken, "files.upload.example");
                    waitingText = Utils.showWaitingPopupWindow(Publish_LAF_Activity.this);
                    popwindowShowing = true;
                } else {
                    Utils.toastMessage(Publish_LAF_Activity.this, Utils.SERVER_ERROR);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Network-level failures are split into a server error or a no-network message, depending
        // on the device's current connection state.
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                              Throwable error) {
            if (Utils.isNetworkConnected(Publish_LAF_Activity.this)) {
                Utils.toastMessage(Publish_LAF_Activity.this, Utils.SERVER_ERROR);
            } else {
                Utils.toastMessage(Publish_LAF_Activity.this, Utils.NET_ERROR);
            }
        }
    };

    /**
     * 将失物招领信息保存到数据库的回应Handler
     */
    private AsyncHttpResponseHandler saveLAFHandler = new AsyncHttpResponseHandler() {

        // Any success status returns to the list screen; the response body is not inspected.
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Intent intent = new Intent(Publish_LAF_Activity.this, LostAndFoundActivity.class);
            startActivity(intent);
            finish();
        }

        // Nothing is retried, and lafBean2Save stays built, so pressing publish again rebuilds it
        // and sends it again.
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                              Throwable error) {
            if (Utils.isNetworkConnected(Publish_LAF_Activity.this)) {
                Utils.toastMessage(Publish_LAF_Activity.this, Utils.SERVER_ERROR);
            } else {
                Utils.toastMessage(Publish_LAF_Activity.this, Utils.NET_ERROR);
            }
        }

    };

    void initView() {
        // Requires a logged-in account; getAccount() is dereferenced directly.
        Log.d("userName", Utils.getAccount().getUserName());
        mToolbar = findViewById(R.id.LAF_publish_tool_bar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textInputLayout_date_month = findViewById(R.id.textInputLayout_date_month);
        textInputLayout_date_day = findViewById(R.id.textInputLayout_date_day);
        textInputLayout_location = findViewById(R.id.textInputLayout_location);
        textInputLayout_type = findViewById(R.id.textInputLayout_type);
        textInputLayout_details = findViewById(R.id.textInputLayout_details);
        textInputLayout_contact = findViewById(R.id.textInputLayout_contact);
        textInputLayout_contacter = findViewById(R.id.textInputLayout_contacter);
        textInputLayout_otherContact = findViewById(R.id.textInputLayout_otherContact);
        objectImage = findViewById(R.id.object_image_select);
        /* 默认日期为系统时间 */
        date = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so 1 is added; in March the field shows 3.
        textInputLayout_date_month.getEditText().setText((date.get(Calendar.MONTH) + 1) + "");
        textInputLayout_date_day.getEditText().setText((date.get(Calendar.DATE)) + "");
        objectImage.setOnClickListener(this);


        /* 校区单选列表 */
        district = -1;
        LAF_rg_district = findViewById(R.id.LAF_rg_district);
        LAF_rg_district.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked button other than the south one maps to 0.
                district = checkedId == R.id.LAF_frb_south ? 1 : 0;
            }
        });
        /* 启示种类列表 */
        LAF_spinner_pubishType = findViewById(R.id.LAF_spinner_publishType);
        LAF_spinner_pubishType.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item,
                new String[]{"寻物启示", "招领启示"}));
        LAF_spinner_pubishType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the first label, a lost-item notice, and 1 is a found-item notice.
                lostOrFound = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                lostOrFound = -1;
            }
        });



        /* 失物种类列表 */
        LAF_spinner_lostType = findViewById(R.id.LAF_spinner_lostType);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{"一卡通", "校园卡(绿卡)", "钥匙", "钱包", "其他"});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        LAF_spinner_lostType.setAdapter(adapter);
        LAF_spinner_lostType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Position 4 ("其他", other) empties and shows the free-text field. Every other
                // position copies the chosen label into that field and hides it, so the bean
                // always gets a type name from this field.
                if (position == 4) {
                    textInputLayout_type.getEditText().setText("");
                    textInputLayout_type.setVisibility(View.VISIBLE);
                } else {
                    // Example: choosing position 2 puts "钥匙" into the hidden field.
                    textInputLayout_type.getEditText().setText(parent.getItemAtPosition(position).toString());
                    textInputLayout_type.setVisibility(View.INVISIBLE);
                }
                lostType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                lostType = -1;

            }

        });

        /* 内容提交 */
        laf_btn_publish = findViewById(R.id.LAF_btn_publish);
        laf_btn_reset = findViewById(R.id.LAF_btn_reset);
        laf_btn_publish.setOnClickListener(this);
        laf_btn_reset.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Handles three views: the image preview, the publish button and the reset button.
        switch (v.getId()) {
            case R.id.object_image_select: {
                Intent intent = new Intent(Publish_LAF_Activity.this, PhotoPickerActivity.class);
                // Extras ask the picker to offer the camera, use mode 0 and return at most one
                // image in "picker_result".
                intent.putExtra("is_show_camera", true);
                intent.putExtra("select_mode", 0);
                intent.putExtra("max_num", 1); //单次最大的最大选择数
                startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);
            }
            break;
            case R.id.LAF_btn_publish: {
                //判断启示种类是否选择正确，错误时作出提示
                if (lostOrFound == -1) {
                    Toast.makeText(this, "请选择启示类型", Toast.LENGTH_SHORT).show();
                }

                //判断月份是否为空和超出当前月份，错误时作出提示
                if (textInputLayout_date_month.getEditText().getText().toString().equals("") ||
                        Integer.valueOf(textInputLayout_date_month.getEditText().getText().toString()) > (date.get(Calendar.MONTH) + 1)) {
                    // Example: if today is the 10th of May, a month of 6 fails here. A blank month
                    // also fails.
                    textInputLayout_date_month.setError("月");
                }
                //判断日是否为空和超出当前日，错误时作出提示
                else if (textInputLayout_date_day.getEditText().getText().toString().equals("") ||
                        Integer.valueOf(textInputLayout_date_month.getEditText().getText().toString()) == date.get(Calendar.MONTH) + 1
                                && Integer.valueOf(textInputLayout_date_day.getEditText().getText().toString()) > date.get(Calendar.DATE)) {
                    // The day only matters when the month equals the current month. With today as
                    // the 10th of May, 5/12 fails, while 4/30 passes with no day check at all.
                    textInputLayout_date_day.setError("日");
                } else if (district == -1) {
                    Toast.makeText(this, "请选择校区", Toast.LENGTH_SHORT).show();
                } else if (lostType == -1) {
                    Toast.makeText(this, "请选择失物类型", Toast.LENGTH_SHORT).show();
                } else if (lostType == 4 && textInputLayout_type.getEditText().getText().toString().equals("")) {
                    textInputLayout_type.setError("请填写失物类型");
                } else if (textInputLayout_location.getEditText().getText().toString().equals("")) {
                    textInputLayout_location.setError("请填写丢失地点");
                } else if (textInputLayout_details.getEditText().getText().toString().equals("")) {
                    textInputLayout_details.setError("请填写详细信息");
                } else if (textInputLayout_contacter.getEditText().getText().toString().equals("")) {
                    textInputLayout_contacter.setError("请填联系人");
                } else if (textInputLayout_contact.getEditText().getText().toString().equals("")
                        && textInputLayout_otherContact.getEditText().getText().toString().equals("")) {
                    // Either contact field is enough; only both being blank is rejected.
                    Toast.makeText(this, "请填写一种联系方式", Toast.LENGTH_SHORT).show();
                } else {
                    /* 在填写信息无误后，进行信息保存到数据库的操作 */
                    Calendar date = Calendar.getInstance();
                    // The year is always the current year, so only the month and day come from the
                    // form.
                    lafBean2Save = new LAFBean(Utils.getAccount().getAccount(),
                            textInputLayout_contacter.getEditText().getText().toString(),
                            Utils.getFormatDate(date.get(Calendar.YEAR),
                                    Integer.valueOf(textInputLayout_date_month.getEditText().getText().toString()),
                                    Integer.valueOf(textInputLayout_date_day.getEditText().getText().toString())),
                            district,
                            textInputLayout_location.getEditText().getText().toString(),
                            lostType,
                            textInputLayout_type.getEditText().getText().toString(),
                            textInputLayout_details.getEditText().getText().toString(),
                            textInputLayout_contact.getEditText().getText().toString(),
                            textInputLayout_otherContact.getEditText().getText().toString());
                    // With a picture, saving waits for the token and the upload; saveLAF is then
                    // called from the upload completion instead of here.
                    if (ifImageSelect) {
                        //如果有图片就上传图片
                        _httpHelper.getUploadToken(getTokenHandler);
                    } else {
                        //如果无图片就不上传
                        _httpHelper.saveLAF(lostOrFound, "save", lafBean2Save, saveLAFHandler);
                    }
                    Log.d("publish_laf", lafBean2Save.toString());

                }
            }
            break;
            case R.id.LAF_btn_reset: {
                /* 重置信息*/
                textInputLayout_date_month.getEditText().setText("");
                textInputLayout_date_day.getEditText().setText("");
                textInputLayout_location.getEditText().setText("");
                if (lostType == 4) {
                    textInputLayout_type.getEditText().setText("");
                }
                textInputLayout_details.getEditText().setText("");
                textInputLayout_contact.getEditText().setText("");
                textInputLayout_otherContact.getEditText().setText("");
                // The reset button clears every text field (the hidden type field keeps the chosen
                // type's label) and puts back the empty-image placeholder; the picture is no longer
                // selected.
                objectImage.setImageResource(R.drawable.ic_empty);
                ifImageSelect = false;
            }
            break;
            default:
                break;
        }
    }

    /**
     * 上传文件
     */
    private void upload(final String uploadToken, final String domain) {
        // Created on first use and reused by later uploads from this activity.
        if (uploadManager == null) {
            uploadManager = Utils.getUploadManager();
        }
        // The progress handler is the only option set; the other arguments are left null or false.
        UploadOptions uploadOptions = new UploadOptions(null, null, false, new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
                DecimalFormat format = new DecimalFormat("0");
                // percent runs from 0 to 1, and the "0" pattern drops decimals, so 0.42 is shown
                // as "42%".
                waitingText.setText(format.format(percent * 100) + "%");
            }
        }, null);
        // The file sent is the resized copy returned by Utils.resizeBitmap, not the picked
        // original.
        String path = Utils.resizeBitmap(this, uploadFilePath);
        uploadFile = new File(path);
        // The key is null, so the storage service assigns one and returns it as "key" in jsonData.
        uploadManager.put(uploadFile, null, uploadToken, new UpCompletionHandler() {

            @Override
            public void complete(String key, ResponseInfo respInfo, JSONObject jsonData) {
                if (respInfo.isOK()) {
                    try {
                        Utils.dismissWaitingPopupWindow();
                        popwindowShowing = false;
                        // The public URL is built from the domain argument and the returned key.
                        String fileKey = jsonData.getString("key");
                        String url = Utils.server("http://" + domain + "/" + fileKey);
                        // The query suffixes ask the storage service's image processing for a 500
                        // by 500 JPEG for the full picture and a 200 by 200 JPEG for the
                        // thumbnail, both built from the same upload.
                        lafBean2Save.setOriginalPicture(url + "?imageView2/1/w/500/h/500/format/jpg");
                        lafBean2Save.setThumbnail(url + "?imageView2/1/w/200/h/200/format/jpg");
                        _httpHelper.saveLAF(lostOrFound, "save", lafBean2Save, saveLAFHandler);

                        // Marks the result as OK once the save request has been sent, before
                        // saveLAFHandler reports back.
                        setResult(RESULT_OK);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed upload only shows a message; nothing is saved, and the bean waits
                    // for another publish.
                    Utils.toastMessage(Publish_LAF_Activity.this, Utils.SERVER_ERROR);
                    Utils.dismissWaitingPopupWindow();
                    popwindowShowing = false;
                }
            }
        }, uploadOptions);
    }

    /**
     * 拍照生成一个路径后存入到Uri中
     */
    private void takePhoto() {
        // The camera needs mounted external storage, because the output goes to a new MediaStore
        // entry.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            // An empty ContentValues creates a placeholder image row; its Uri tells the camera
            // where to write the photo.
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, SELECT_PIC_BY_TACK_PHOTO);
        } else {
            Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 在相册中选择图片
     */
    private void pickPhoto() {
        // Lets any app that handles ACTION_GET_CONTENT return an image, using the same request
        // code as the picker.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays an empty list unless the picker request supplied "picker_result".
        ArrayList<String> result = new ArrayList<>();

        // Cancelled or failed picks leave the previous selection untouched.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PIC_BY_PICK_PHOTO) {
                result = data.getStringArrayListExtra("picker_result");
            }
            ifImageSelect = false;
            // Only the first path is used, which matches the picker's limit of one image.
            uploadFilePath = result.get(0);
            uploadFile = new File(uploadFilePath);
            // 2048 * 1024 = 2,097,152 bytes (2 MB). A larger file gets a toast, no preview and is
            // not uploaded.
            if (uploadFile.length() > 2048 * 1024) {
                Toast.makeText(getApplicationContext(), "图片大小应不大于2M", Toast.LENGTH_SHORT).show();
            } else {
                // Only names ending in .png, .PNG, .jpg or .JPG are previewed. Mixed case such as
                // ".Jpg" or a ".jpeg" ending gets the error toast and is not uploaded.
                if (uploadFilePath != null && (uploadFilePath.endsWith(".png") || uploadFilePath.endsWith(".PNG")
                        || uploadFilePath.endsWith(".jpg") || uploadFilePath.endsWith(".JPG"))) {
                    ifImageSelect = true;
                    // The preview is decoded at 80 by 80 into the image button.
                    ImageLoader.getInstance().display(uploadFilePath, objectImage, 80, 80);
                } else {
                    Toast.makeText(this, "选择图片文件不正确", Toast.LENGTH_LONG).show();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 根据Uri获取文件的真实路径
     */
    public static String getRealFilePath(final Context context, final Uri uri) {
        // A null Uri gives null. Any scheme other than none, file or content also gives null,
        // because data is never set.
        if (null == uri)
            return null;
        final String scheme = uri.getScheme();
        String data = null;
        // A Uri with no scheme is treated as a plain file path.
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // Content Uris are resolved by reading the DATA column of the first matching row; no
            // row, or no such column, gives null.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                // The cursor is closed whether or not a path was found.
                cursor.close();
            }
        }
        return data;
    }

    /**
     * 控制标题栏返回键
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow opens the list screen and finishes this one, as a successful save
        // does.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, LostAndFoundActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 关闭提示界面
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only closes the waiting popup and consumes the key. The upload itself is not
        // stopped, so its completion can still save the notice.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && popwindowShowing) {
            Utils.dismissWaitingPopupWindow();
            popwindowShowing = false;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // AVAnalytics pairs onPause with onResume to record time spent on this screen.
        AVAnalytics.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }
}
