/*
 * Lets a signed-in user change the nickname, the user name and the avatar, then sends the account
 * to the server. Tapping a row opens a text dialog that only updates the on-screen TextView.
 * Tapping the avatar opens PhotoPickerActivity, and a picked file is kept only if it passes the
 * size and extension checks. saveInfo copies the TextViews into the account from
 * Utils.getAccount(). If the avatar changed, it first requests an upload token, uploads the file
 * through the Qiniu UploadManager and builds the logo URL from the returned key before saving;
 * otherwise it saves at once. uploadFile, accountBean2Save, ifAvatarChange and waitingText carry
 * state across these asynchronous callbacks.
 */
package com.qualazo.Bobantang.Activity.User;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.Bobantang.Base.HttpHelper;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.AccountBean;
import com.prironor.photopicker.PhotoPickerActivity;
import com.prironor.photopicker.utils.ImageLoader;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserInfoActivity extends AppCompatActivity {

    private static final String TAG = "user_info_edit_Activity";
    private TextView user_name = null;
    private TextView user_real_name =null;
    private String editResult;
    private Toolbar mToolbar;
    private HttpHelper _httpHelper;
    public static final int SELECT_PIC_BY_TACK_PHOTO = 1;
    /**
     * Request code that both starts the picker and is matched in onActivityResult.
     */
    public static final int SELECT_PIC_BY_PICK_PHOTO = 2;
    /**
     * Set in onActivityResult and read later by upload, so it always refers to the most recently
     * picked file.
     */
    private File uploadFile;
    /**
     * Assigned in saveInfo; the upload completion callback writes the new logo URL into it before
     * saving.
     */
    private AccountBean accountBean2Save;
    private String uploadFilePath;
    private Uri photoUri;
    private TextView waitingText;
    private UploadManager uploadManager;
    private final  String GET_UP_LOAD_TOKEN ="1";
    private String uploadToken;
    private ImageView user_avatar;
    /**
     * Becomes true when a dialog changes either text field to a different value.
     */
    private Boolean ifEdited = false;
    /**
     * Decides in saveInfo whether the token and upload path runs. It is true only after a picked
     * file passes both checks in onActivityResult.
     */
    private Boolean ifAvatarChange = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_info);
        user_name = (TextView)findViewById(R.id.user_name);
        user_real_name = (TextView)findViewById(R.id.user_real_name);
        // The nickname goes into user_name and the user name into user_real_name; saveInfo reads
        // them back in the same crossed way.
        user_name.setText(Utils.getAccount().getNickName());
        user_real_name.setText(Utils.getAccount().getUserName());
        ItemOnClickListener itemOnClickListener = new ItemOnClickListener();
        findViewById(R.id.edit_user_name).setOnClickListener(itemOnClickListener);
        findViewById(R.id.edit_user_real_name).setOnClickListener(itemOnClickListener);
        user_avatar = (ImageView) findViewById(R.id.user_avatar);
        user_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditUserInfoActivity.this, PhotoPickerActivity.class);
                intent.putExtra("is_show_camera", true);

                intent.putExtra("select_mode", 0);

                // A maximum of one picked image means the result list is read only at index 0.
                intent.putExtra("max_num", 1);
                startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);

            }
        });
        CardView edit_user_animView = (CardView) findViewById(R.id.edit_user_animView);
        edit_user_animView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pupwindow_in));
        mToolbar = (Toolbar) findViewById(R.id.edit_user_tool_bar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        _httpHelper = HttpHelper.getInstance();
        // Without a stored logo URL, the bundled launcher icon is shown instead.
        if (Utils.getAccount().getUserLogo()!=null)
            Utils.setImageLoad( Utils.getAccount().getUserLogo(),user_avatar);
        else
            user_avatar.setImageResource(R.drawable.ic_launcher_bbt80);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ArrayList<String> result = new ArrayList<>();

        if(resultCode==RESULT_OK){
            switch (requestCode){
                case SELECT_PIC_BY_PICK_PHOTO:
                    result = data.getStringArrayListExtra("picker_result");
                    break;
            }
            // Cleared first, so a rejected pick also cancels an earlier accepted one. For example,
            // accepting a.png and then picking a 3 MB file leaves the flag false, and saveInfo
            // skips the upload.
            ifAvatarChange = false;
            uploadFilePath = result.get(0);
            uploadFile = new File(uploadFilePath);
            // The limit is 2 * 1024 * 1024 = 2,097,152 bytes. A larger file only produces a toast
            // and is neither previewed nor uploaded.
            if (uploadFile.length() > 1024 * 1024 * 2) {
                Toast.makeText(getApplicationContext(), "图片大小应不大于2M", Toast.LENGTH_SHORT).show();
            } else if((uploadFilePath!=null)&&(uploadFilePath.endsWith(".png")||uploadFilePath.endsWith(".PNG")||uploadFilePath.endsWith(".jpg")||uploadFilePath.endsWith(".JPG")))     {
                ifAvatarChange = true;
                // The preview is decoded at 80x80 only for display; the full file is what gets
                // uploaded.
                ImageLoader.getInstance().display(uploadFilePath, user_avatar, 80, 80);
            } else {
                Toast.makeText(this, "选择图片文件不正确", Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    private class ItemOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // A fresh, empty editor is built per click, and the clicked row's id picks the field
            // to update.
            final AppCompatEditText editor = new AppCompatEditText(EditUserInfoActivity.this);
            editor.setTextSize(16);
            new AlertDialog.Builder(EditUserInfoActivity.this)
                    .setTitle("")
                    .setView(editor)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            editResult = editor.getText().toString();
                            switch (v.getId()){
                                case R.id.edit_user_name:
                                    // Only a different value updates the view and sets ifEdited;
                                    // entering the same text changes nothing.
                                    if (!editResult.equals(user_name.getText().toString())){
                                        user_name.setText(editResult);
                                        ifEdited=true;
                                    }
                                    break;
                                case R.id.edit_user_real_name:
                                    editor.setText(user_real_name.getText().toString());
                                    if (!editResult.equals(user_real_name.getText().toString())){
                                        user_real_name.setText(editResult);
                                        ifEdited=true;
                                    }
                                    break;
                            }
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    }).create().show();

        }

    }

    /**
     * Expects a JSON body with a boolean "state" and a string "token". A false state and an HTTP
     * failure both show the upload-failed toast, while malformed JSON is only printed.
     */
    private  AsyncHttpResponseHandler getTokenHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.d("getToken","success");
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(new String(responseBody));
                if (jsonObject.getBoolean("state")){
                    uploadToken = jsonObject.getString("token");
                    upload(uploadToken, "avatar-cdn.example");
                    // The returned TextView is the one the upload progress handler writes
                    // percentages into.
                    waitingText = Utils.showWaitingPopupWindow(EditUserInfoActivity.this);

                }
                else {
                    Log.d("getToken","fail");
                    Toast.makeText(EditUserInfoActivity.this, "上传失败", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Log.d("getToken","fail");
            Toast.makeText(EditUserInfoActivity.this, "上传失败", Toast.LENGTH_LONG).show();
        }
    };


    /**
     * Gets the UploadManager from Utils the first time and reuses it afterwards. The progress
     * handler receives a fraction from 0 to 1, so 0.5 is shown as "50.0%".
     */
    private void upload(String uploadToken,final String domain) {
        if (uploadManager == null) {
            uploadManager = Utils.getUploadManager();
        }
        UploadOptions uploadOptions = new UploadOptions(null, null, false,
                new UpProgressHandler() {
                    @Override
                    public void progress(String key, double percent) {
                        waitingText.setText(100*percent + "%");
                    }
                }, null);
        // No key is passed here, so the stored key is read back from the service's JSON reply in
        // complete.
        uploadManager.put(uploadFile, null, uploadToken, new UpCompletionHandler() {

            public void complete(String key, ResponseInfo respInfo, JSONObject jsonData) {
                if (respInfo.isOK()) {
                    try {
                        Utils.dismissWaitingPopupWindow();
                        String fileKey = jsonData.getString("key");

                        accountBean2Save.setUserLogo(Utils.server("http://" + domain + "/" + fileKey) + "?imageView2/1/w/200/h/200/format/jpg");
                        // The local account is replaced and RESULT_OK set right after the request
                        // is sent, without waiting for the server's answer.
                        _httpHelper.saveBBtAccount(accountBean2Save,saveBbtAccountHandler);
                        Utils.setAccount(accountBean2Save);
                        setResult(RESULT_OK);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(EditUserInfoActivity.this, "上传失败", Toast.LENGTH_LONG).show();
                    Utils.dismissWaitingPopupWindow();
                }
            }
        }, uploadOptions);
    }

    /**
     * Success toasts and closes the screen; failure only logs, so the user stays on the screen
     * with their edits.
     */
    private AsyncHttpResponseHandler saveBbtAccountHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.d("saveBbtAccount","success");
            Toast.makeText(EditUserInfoActivity.this,"保存成功",Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Log.d("saveBbtAccount","fail");
        }
    };



    /**
     * Reads the TextViews at call time, so any dialog edits made earlier are included whether or
     * not the avatar changed.
     */
    public void saveInfo(View view){
        accountBean2Save = Utils.getAccount();
        accountBean2Save.setUserName(user_real_name.getText().toString());
        accountBean2Save.setNickname(user_name.getText().toString());
        if (ifAvatarChange)
            _httpHelper.getUploadToken(getTokenHandler);
        else
            _httpHelper.saveBBtAccount(accountBean2Save,saveBbtAccountHandler);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

}
