/*
 * These tests drive the account screens end to end under Robolectric against the server whose
 * address comes from the bbt.server system property: user tab, sign-in, profile editing with the
 * photo picker, settings, about and feedback. Each test starts signed out with the stored
 * preferences cleared. It walks the UI by clicking views and opening each started activity from
 * its intent, and waits on asynchronous replies through AppHost.waitUntil. Outcomes are checked on
 * screen and by querying the server's table API directly, so the tests depend on seeded rows and
 * share server state. The last test checks the RSA helper against the private key in the seed
 * file.
 */
package com.qualazo.Bobantang;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prironor.photopicker.PhotoPickerActivity;
import com.qualazo.Bobantang.Activity.MainActivity;
import com.qualazo.Bobantang.Activity.SignUpBBtActivity;
import com.qualazo.Bobantang.Activity.User.AboutActivity;
import com.qualazo.Bobantang.Activity.User.EditUserInfoActivity;
import com.qualazo.Bobantang.Activity.User.FeedBackActivity;
import com.qualazo.Bobantang.Activity.User.SetActivity;
import com.qualazo.Bobantang.Base.RSA_Encrypt;
import com.qualazo.Bobantang.Base.S;
import com.qualazo.Bobantang.Base.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The Robolectric application, used here only to clear the S preferences.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each one starts with no signed-in account and empty stored
     * settings, whatever the previous test left behind.
     */
    @Before
    public void signOut() {
        Utils.accountSignOut();
        S.clear(ctx);
    }

    /** 我 → 请登录 → a seeded app account signs in; 我 shows its nickname, account and avatar. */
    @Test
    public void signInFromUserTab() throws Exception {
        MainActivity main = userTab();
        assertEquals("请登录", text(main, R.id.user_nickname));
        signInFromUserTab(main, "201630610101", "huagong2016");
        assertEquals("小明同学", text(main, R.id.user_nickname));
        assertEquals("201630610101", text(main, R.id.user_account));
        ImageView avatar = main.findViewById(R.id.user_avatar);
        // width gives -1 until a bitmap is set, so polling waits for the download instead of
        // failing on whatever is shown first.
        assertTrue(AppHost.waitUntil(() -> width(avatar) == 48)); // the server's picture, not the default icon
    }

    /** Sign-in's rules: the 12-digit check, wrong passwords (checked by the server), an app account, a school-only account. */
    @Test
    public void signInBranches() throws Exception {
        // Called here because this test builds the sign-in screen directly instead of going
        // through userTab.
        AppHost.server();
        SignUpBBtActivity signIn = signInScreen(SignUpBBtActivity.USER_FRAGMENT);
        TextInputLayout user = signIn.findViewById(R.id.SU_textInputLayout_username);
        TextInputLayout pass = signIn.findViewById(R.id.SU_textInputLayout_password);
        // 11 digits here and 13 below: both fail the length check, which accepts exactly 12,
        // before any request is made.
        fill(signIn, "20163061010", "huagong2016");
        assertEquals("用户名长度不正确", user.getError().toString());
        fill(signIn, "2016306101011", "huagong2016");
        assertEquals("用户名长度不正确", user.getError().toString());

        fill(signIn, "201730620202", "wrong"); // no row for a wrong password, nor does the school account take it
        // The toast follows an asynchronous reply, so the assertion polls for it instead of
        // reading it once.
        assertTrue(AppHost.waitUntil(() -> Utils.USERNAME_PSSWORD_ERROR_OR_SEVER_ERROR.equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("请检查输入密码", pass.getError().toString());
        assertNull(Utils.getAccount());
        // Reset so that the next waitUntil cannot pass on this same toast.
        ShadowToast.reset();

        // A successful sign-in of this account saves its app row, as checked at the end of this
        // test, so that row is deleted first to leave the account known only on the school side.
        table("users", "delete", "{\"account\":\"201830630303\"}"); // school-only again
        fill(signIn, "201830630303", "wrong"); // checked against the school account, 3 tries
        assertTrue(AppHost.waitUntil(() -> Utils.USERNAME_PSSWORD_ERROR_OR_SEVER_ERROR.equals(ShadowToast.getTextOfLatestToast())));
        assertNull(Utils.getAccount());
        assertFalse(signIn.isFinishing());
        ShadowToast.reset();
        fill(signIn, "201830630303", "wrong again"); // a new attempt gets its own 3 tries and ends the same way
        assertTrue(AppHost.waitUntil(() -> Utils.USERNAME_PSSWORD_ERROR_OR_SEVER_ERROR.equals(ShadowToast.getTextOfLatestToast())));
        // After the second failure the latest popup window must no longer be showing.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        fill(signIn, "201730620202", "siyu2017");
        // Finishing follows the server reply, so it is awaited; the result code must be RESULT_OK.
        assertTrue(AppHost.waitUntil(signIn::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("思雨", Utils.getAccount().getNickName());
        assertNull(Utils.getAccount().getPassword()); // the server answered without the password

        // Signs out between the two successful sign-ins so that the second one starts with no
        // account.
        Utils.accountSignOut();
        signIn = signInScreen(SignUpBBtActivity.USER_FRAGMENT);
        fill(signIn, "201830630303", "scut2018");
        assertTrue(AppHost.waitUntil(signIn::isFinishing));
        assertEquals("王浩然", Utils.getAccount().getUserName());
        // The school-side name is also written to the app's users row, read back here straight
        // from the server.
        assertEquals("王浩然", users("201830630303").get("userName").getAsString());
        assertEquals(1, ShadowLog.getLogsForTag("SignInBBt").stream().filter(log -> log.msg.equals("check Authority success")).count()); // signed in once saved, no loop
    }

    /** A new nickname alone, then a real name and an avatar picked in the photo picker, saved and shown on 我. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs
    public void editProfile() throws Exception {
        MainActivity main = userTab();
        signInFromUserTab(main, "201830630303", "scut2018");
        main.findViewById(R.id.edit_user).performClick();
        EditUserInfoActivity edit = open(main, EditUserInfoActivity.class);
        // nanoTime modulo 1000 appends up to three digits, so reruns against the same server store
        // a different nickname and the checks cannot pass on an old value. For example, 123456789
        // gives 浩然789.
        String nick = "浩然" + System.nanoTime() % 1000;
        // Only the nickname changes before this first save.
        dialog(edit, R.id.edit_user_name, nick);
        save(edit);
        assertEquals(nick, users("201830630303").get("nickName").getAsString());
        // Handing back the result and cycling pause and resume lets the user tab show the saved
        // account.
        returnTo(main, edit);
        assertEquals(nick, text(main, R.id.user_nickname));

        main.findViewById(R.id.edit_user).performClick();
        edit = open(main, EditUserInfoActivity.class);
        dialog(edit, R.id.edit_user_real_name, "王浩然然");
        assertEquals("王浩然然", text(edit, R.id.user_real_name));
        edit.findViewById(R.id.user_avatar).performClick();
        PhotoPickerActivity picker = open(edit, PhotoPickerActivity.class);
        assertEquals(1, grid(picker).getAdapter().getCount()); // the camera cell alone: no pictures yet
        // Position 0 is the camera cell, and clicking it must start an image capture intent.
        grid(picker).performItemClick(null, 0, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(picker).getNextStartedActivity().getAction());

        // A 60×40 JPEG written to the public pictures folder becomes the picker's only photo,
        // after the camera cell.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "photo.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        edit.findViewById(R.id.user_avatar).performClick();
        picker = open(edit, PhotoPickerActivity.class);
        assertEquals(2, grid(picker).getAdapter().getCount());
        grid(picker).performItemClick(null, 1, 1);
        // Choosing a photo ends the picker at once, with its path first in the picker_result list.
        assertTrue(picker.isFinishing());
        assertEquals(photo.getPath(), shadowOf(picker).getResultIntent().getStringArrayListExtra("picker_result").get(0));
        // The activities here are built separately, so the picker's result is passed to the edit
        // screen explicitly.
        shadowOf(edit).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Width 60 shows that the picked photo itself is displayed.
        assertEquals(60, width(edit.findViewById(R.id.user_avatar)));

        save(edit);
        JsonObject row = users("201830630303");
        assertEquals(nick, row.get("nickName").getAsString());
        assertEquals("王浩然然", row.get("userName").getAsString());
        // Downloads the stored avatar address and compares bytes, proving that the uploaded file
        // is the picked JPEG unchanged.
        try (InputStream in = new URL(row.get("userLogo").getAsString()).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }
        returnTo(main, edit);
        ImageView avatar = main.findViewById(R.id.user_avatar);
        // The user tab loads the new avatar asynchronously, so its width is polled until it
        // becomes 60.
        assertTrue(AppHost.waitUntil(() -> width(avatar) == 60));

        File jpeg = new File(photo.getParentFile(), "photo2.jpeg"); // listed by the picker, refused here
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        main.findViewById(R.id.edit_user).performClick();
        edit = open(main, EditUserInfoActivity.class);
        edit.findViewById(R.id.user_avatar).performClick();
        picker = open(edit, PhotoPickerActivity.class);
        // Picks the cell at position 1 and hands the result to the edit screen, which answers with
        // the wrong-file toast.
        grid(picker).performItemClick(null, 1, 1);
        shadowOf(edit).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("选择图片文件不正确", ShadowToast.getTextOfLatestToast());
        save(edit);
        assertEquals(row.get("userLogo"), users("201830630303").get("userLogo")); // not uploaded
    }

    /** The remember switch keeps the form filled after sign-out; clear cache empties it; sign out shows 请登录. */
    @Test
    public void settings() throws Exception {
        MainActivity main = userTab();
        SetActivity set = settings(main);
        // Turns the remember switch on before signing in, so that the sign-in's account and
        // password are kept.
        set.findViewById(R.id.set_switch_SignInBBt).performClick();
        returnTo(main, set);
        signInFromUserTab(main, "201630610101", "huagong2016");
        set = settings(main);
        assertTrue(((android.widget.Checkable) set.findViewById(R.id.set_switch_SignInBBt)).isChecked());
        // Signing out from settings closes that screen at once.
        set.findViewById(R.id.set_signOut).performClick();
        assertTrue(set.isFinishing());
        returnTo(main, set);
        assertEquals("请登录", text(main, R.id.user_nickname));
        // After sign-out the form comes back filled, because the remember switch was on.
        SignUpBBtActivity signIn = openSignIn(main);
        assertEquals("201630610101", typed(signIn, R.id.SU_textInputLayout_username));
        assertEquals("huagong2016", typed(signIn, R.id.SU_textInputLayout_password));
        returnTo(main, signIn);

        set = settings(main);
        // Clearing the cache also turns the remember switch off and empties the stored form, as
        // the next two checks show.
        set.findViewById(R.id.set_clearCookies).performClick();
        assertEquals("缓存已清理完毕", ShadowToast.getTextOfLatestToast());
        returnTo(main, set);
        set = settings(main);
        assertFalse(((android.widget.Checkable) set.findViewById(R.id.set_switch_SignInBBt)).isChecked());
        returnTo(main, set);
        assertEquals("", typed(openSignIn(main), R.id.SU_textInputLayout_username));
    }

    /** S keys: the score switch and the score sign-in share RememberAuthorityAccount / AuthorityAccount / AuthorityPassword, apart from the app account's keys. */
    @Test
    public void rememberKeys() throws Exception {
        AppHost.server();
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        // The score switch is pressed on a settings screen built on its own, without MainActivity.
        set.findViewById(R.id.set_switch_scoreRequest).performClick();
        SignUpBBtActivity signIn = signInScreen(SignUpBBtActivity.TOOLS_TO_QUERY_SCORE);
        fill(signIn, "201730620202", "siyu2017");
        assertTrue(AppHost.waitUntil(signIn::isFinishing));
        // A second score sign-in screen comes back filled from the keys the first one saved.
        signIn = signInScreen(SignUpBBtActivity.TOOLS_TO_QUERY_SCORE);
        assertEquals("201730620202", typed(signIn, R.id.SU_textInputLayout_username));
        assertEquals("siyu2017", typed(signIn, R.id.SU_textInputLayout_password));
        // The app-account screen stays empty, so the score keys do not carry over to it.
        signIn = signInScreen(SignUpBBtActivity.USER_FRAGMENT);
        assertEquals("", typed(signIn, R.id.SU_textInputLayout_username));
    }

    /** 关于 shows the app and its version; 反馈 refuses an empty text and saves a text with the account. */
    @Test
    public void aboutAndFeedback() throws Exception {
        MainActivity main = userTab();
        main.findViewById(R.id.user_about).performClick();
        AboutActivity about = open(main, AboutActivity.class);
        assertEquals("校园助手", text(about, R.id.about_tv_name));
        assertEquals("版本 1.0 (1)", text(about, R.id.about_tv_version));

        signInFromUserTab(main, "201730620202", "siyu2017");
        main.findViewById(R.id.user_feedback).performClick();
        FeedBackActivity feedback = open(main, FeedBackActivity.class);
        // Sending with the text still empty must be refused with a toast.
        feedback.findViewById(R.id.feedback_btn_send).performClick();
        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
        // nanoTime makes the text unique, so the later table query finds only this run's row.
        String content = "校巴能否显示到站时间？" + System.nanoTime();
        ((EditText) feedback.findViewById(R.id.feedback_et_content)).setText(content);
        feedback.findViewById(R.id.feedback_btn_send).performClick();
        assertTrue(AppHost.waitUntil(feedback::isFinishing));
        JsonArray rows = table("feedback", "get", "{\"content\":\"" + content + "\"}");
        // The first matching row must carry the signed-in account, showing that feedback is sent
        // with it.
        assertEquals("201730620202", rows.get(0).getAsJsonObject().get("account").getAsString());
    }

    /** RSA_Encrypt's text decrypts with the stand-in server's private key. */
    @Test
    public void rsaEncryptDecryptsWithServerKey() throws Exception {
        // The seed path is relative to the directory the tests run in; the private key is stored
        // there as Base64 PKCS#8.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // RSA with PKCS#1 v1.5 padding; the helper's output has to use the same padding to decrypt
        // here.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(java.util.Base64.getDecoder().decode(seed.get("rsaPrivateKey").getAsString()))));
        // The helper's text is Base64, decoded below with Android's Base64 before decryption.
        String sent = RSA_Encrypt.encrypt("api|qiniu|1700000000");
        assertEquals("api|qiniu|1700000000", new String(cipher.doFinal(Base64.decode(sent, Base64.DEFAULT)), StandardCharsets.UTF_8));
    }

    // ---- the screens as a user goes through them ----

    private static MainActivity userTab() throws Exception {
        // Clicks the fourth child of the bottom navigation, which the tests expect to be the user
        // tab.
        MainActivity main = AppHost.start();
        ((ViewGroup) main.findViewById(R.id.main_bottomNavigation)).getChildAt(3).performClick();
        return main;
    }

    /**
     * Signs in through the user tab and returns to it, leaving main showing the signed-in account.
     */
    private static void signInFromUserTab(MainActivity main, String account, String password) throws Exception {
        SignUpBBtActivity signIn = openSignIn(main);
        fill(signIn, account, password);
        assertTrue(AppHost.waitUntil(signIn::isFinishing));
        returnTo(main, signIn);
    }

    /**
     * The edit-user row opens the sign-in screen while no one is signed in; once signed in, the
     * same row opens the profile editor.
     */
    private static SignUpBBtActivity openSignIn(MainActivity main) {
        main.findViewById(R.id.edit_user).performClick();
        return open(main, SignUpBBtActivity.class);
    }

    /** The activity that from has just started, set up with its intent. */
    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        // Takes the next started intent off the shadow's queue, so each started activity can be
        // opened only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once if the click started a different screen than the one expected.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static SignUpBBtActivity signInScreen(int fromWhere) {
        // FromWhere selects the sign-in flow, such as the user tab's or the score query's.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignUpBBtActivity.class).putExtra("FromWhere", fromWhere);
        return Robolectric.buildActivity(SignUpBBtActivity.class, intent).setup().get();
    }

    private static void fill(SignUpBBtActivity signIn, String account, String password) {
        ((TextInputLayout) signIn.findViewById(R.id.SU_textInputLayout_username)).getEditText().setText(account);
        ((TextInputLayout) signIn.findViewById(R.id.SU_textInputLayout_password)).getEditText().setText(password);
        // Submits at once; waiting for the outcome is left to the caller.
        signIn.findViewById(R.id.SU_btn_signUp).performClick();
    }

    private static SetActivity settings(MainActivity main) {
        main.findViewById(R.id.user_set).performClick();
        return open(main, SetActivity.class);
    }

    /** 保存, the button after the real-name row; the screen closes when the server has the row. */
    private static void save(EditUserInfoActivity edit) throws Exception {
        ((ViewGroup) edit.findViewById(R.id.edit_user_real_name).getParent()).getChildAt(3).performClick();
        // Allows up to 10 seconds because saving may first upload the avatar before the row is
        // written.
        assertTrue(AppHost.waitUntil(edit::isFinishing, 10000));
    }

    private static GridView grid(PhotoPickerActivity picker) {
        return picker.findViewById(R.id.photo_picker_grid);
    }

    private static void dialog(Activity activity, int row, String text) {
        // The row's click opens a text dialog whose view is the EditText that receives the text
        // before OK is pressed.
        activity.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that the button's handler runs and the row is updated before
        // the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The child's result goes back to MainActivity, which then comes to the front again. */
    private static void returnTo(MainActivity main, Activity child) throws Exception {
        shadowOf(main).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Pausing and then resuming runs main's resume code as when it comes back to the front.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // A condition that is never true makes waitUntil simply wait 100 ms, giving asynchronous
        // updates started on resume time to land.
        AppHost.waitUntil(() -> false, 100);
    }

    private static String typed(Activity activity, int field) {
        return ((TextInputLayout) activity.findViewById(field)).getEditText().getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int width(ImageView view) {
        // Returns -1 for any drawable that is not a BitmapDrawable, so width checks keep failing
        // until a real picture is loaded.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
    }

    private static JsonObject users(String account) throws Exception {
        // Takes the first row matching the account; it throws if the server returned none.
        return table("users", "get", "{\"account\":\"" + account + "\"}").get(0).getAsJsonObject();
    }

    /** A request to the stand-in server's table API, as the app sends it. */
    private static JsonArray table(String table, String method, String data) throws Exception {
        // The JSON filter is URL-encoded so that quotes, braces and Chinese text survive the query
        // string.
        String url = System.getProperty("bbt.server") + "/api/protype.php?table=" + table + "&method=" + method
                + "&data=" + URLEncoder.encode(data, "UTF-8");
        try (InputStream in = new URL(url).openStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // A body that is not a JSON array becomes an empty array, so callers see no rows.
            return body.startsWith("[") ? JsonParser.parseString(body).getAsJsonArray() : new JsonArray();
        }
    }
}
