/*
 * Shows the user tab and switches it between signed-out and signed-in states on every onResume
 * from Utils.getAccount(), so returning from sign-in refreshes the view. Its rows open other
 * activities; results come back to onActivityResult, where request 1 passes a chosen daily article
 * to the host activity through CollectListListener and request 2 reloads the avatar. The host
 * activity must implement CollectListListener.
 */
package com.qualazo.Bobantang.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualazo.Bobantang.Activity.SignUpBBtActivity;
import com.qualazo.Bobantang.Activity.User.AboutActivity;
import com.qualazo.Bobantang.Activity.User.CollectActivity;
import com.qualazo.Bobantang.Activity.User.EditUserInfoActivity;
import com.qualazo.Bobantang.Activity.User.FeedBackActivity;
import com.qualazo.Bobantang.Activity.User.SetActivity;
import com.qualazo.Bobantang.Base.HttpHelper;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.DailyBean;

public class UserFragment extends Fragment{
    private RelativeLayout edit_user,user_collect,user_set,user_about,user_feedback;
    private ImageView user_avatar;
    private TextView user_nickname,user_tv_collect,user_account;
    private HttpHelper _httpHelper;
    private int width;
    /**
     * Implemented by the host activity, which receives an article picked in the collect list.
     */
    public interface CollectListListener{//回调接口
        void showDailyArticle(DailyBean data);
    }

    private CollectListListener myCallBack;

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including returns from the sign-in and edit screens started here,
        // so the header always follows the current account.
        if(Utils.getAccount()==null){
            notSignIn();
        }else{
            alreadySignIn();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cast on every view creation; a host that does not implement CollectListListener fails
        // here with ClassCastException.
        myCallBack =(CollectListListener)getActivity();
        View view = inflater.inflate(R.layout.fragment_user,null);

        user_avatar=(ImageView)view.findViewById(R.id.user_avatar);
        user_nickname=(TextView)view.findViewById(R.id.user_nickname);
        user_account=(TextView)view.findViewById(R.id.user_account);
        user_tv_collect=(TextView)view.findViewById(R.id.user_tv_collect);
        edit_user=(RelativeLayout)view.findViewById(R.id.edit_user);
        user_collect=(RelativeLayout)view.findViewById(R.id.user_collect);
        user_set=(RelativeLayout)view.findViewById(R.id.user_set);
        user_about=(RelativeLayout)view.findViewById(R.id.user_about);
        _httpHelper=HttpHelper.getInstance();
        user_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(),AboutActivity.class));
            }
        });
        user_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(),SetActivity.class));
            }
        });
        user_feedback=(RelativeLayout)view.findViewById(R.id.user_feedback);
        user_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(),FeedBackActivity.class));               }
        });
        return view;
    }
    private void notSignIn(){
        user_nickname.setText("请登录");
        user_tv_collect.setTextColor(getResources().getColor(R.color.about_line1));
        user_account.setVisibility(View.INVISIBLE);
        // Replaces any editor listener left by alreadySignIn, so the header opens sign-up instead.
        edit_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SignUpBBtActivity.class);
                // The extra tells SignUpBBtActivity it was opened from this fragment. Request code
                // 0 has no branch in onActivityResult; the view is refreshed by onResume instead.
                intent.putExtra("FromWhere",SignUpBBtActivity.USER_FRAGMENT);
                startActivityForResult(intent, 0);
            }
        });
        //收藏不可点
        user_collect.setClickable(false);
        //头像
        user_avatar.setImageResource(R.drawable.ic_launcher_bbt80);
    }
    /**
     * Reads the account each time rather than caching it, so the texts reflect any edit made since
     * the last resume.
     */
    private void alreadySignIn(){
        user_nickname.setText(Utils.getAccount().getNickName());
        user_account.setText(Utils.getAccount().getAccount());
        user_tv_collect.setTextColor(getResources().getColor(R.color.lightGrey));
        user_account.setVisibility(View.VISIBLE);
        // Swaps the header to open the profile editor, whose OK result is handled as request 2.
        edit_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EditUserInfoActivity.class);
                startActivityForResult(intent,2);
            }
        });
        //可点击
        user_collect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request 1; the setOnClickListener call above also makes the row clickable again
                // after notSignIn turned that off.
                Intent intent = new Intent(getActivity(), CollectActivity.class);
                startActivityForResult(intent,1);
            }
        });
        //头像加载
        if(Utils.getAccount().getUserLogo() == null){
            // No logo set: fall back to the app icon used when signed out.
            user_avatar.setImageResource(R.drawable.ic_launcher_bbt80);
        }else {
            Utils.setImageLoad(Utils.getAccount().getUserLogo(),user_avatar);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //点击收藏列表中的每日一文后，切换至主页的info面板
        if(requestCode==1&&resultCode== Activity.RESULT_OK){
            // Builds the DailyBean from the int extra ID and the string extra article and hands it
            // to the host.
            myCallBack.showDailyArticle(new DailyBean(data.getExtras().getInt("ID"),data.getExtras().getString("article")));
        }
        if(requestCode==2&&resultCode==Activity.RESULT_OK){
            // Reloads the avatar from the account, which the editor may have changed.
            Utils.setImageLoad(Utils.getAccount().getUserLogo(),user_avatar);
        }
    }
}
