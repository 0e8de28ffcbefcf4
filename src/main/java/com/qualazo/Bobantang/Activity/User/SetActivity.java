/*
 * Settings screen with two switches, a clear-cache card and a sign-out card. Each switch starts
 * from S.getBool under its own key and writes every change back through S.put under the same key:
 * "RememberBBtAccount" for the first, "RememberAuthorityAccount" for the second. The clear-cache
 * card calls S.clear and toasts. The sign-out card calls Utils.accountSignOut and closes the
 * screen. onResume greys out and disables the sign-out card whenever Utils.getAccount() returns
 * null.
 */
package com.qualazo.Bobantang.Activity.User;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.Bobantang.Base.S;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.R;

public class SetActivity extends AppCompatActivity {

    private SwitchCompat set_switch_signInBBt;
    private SwitchCompat set_switch_scoreRequest;
    private CardView set_clearCookies;
    private CardView set_SignOut;
    private TextView set_tv_signOut;
    private TextView set_tv_BBt;
    private TextView set_tv_Authority;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);

        mToolbar = (Toolbar)findViewById(R.id.set_tool_bar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        set_tv_signOut = (TextView) findViewById(R.id.set_tv_signOut);
        set_tv_BBt = (TextView) findViewById(R.id.set_tv_RememberBBt);
        set_tv_Authority = (TextView) findViewById(R.id.set_tv_RememberAuthority);

        set_switch_signInBBt = (SwitchCompat) findViewById(R.id.set_switch_SignInBBt);
        set_switch_scoreRequest = (SwitchCompat) findViewById(R.id.set_switch_scoreRequest);

        set_clearCookies = (CardView) findViewById(R.id.set_clearCookies);
        set_SignOut = (CardView) findViewById(R.id.set_signOut);

        // The stored value is applied before the listener is attached, so restoring it does not
        // trigger a write back.
        set_switch_signInBBt.setChecked(S.getBool(getApplicationContext(), "RememberBBtAccount"));
        set_switch_signInBBt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches store isChecked under the same key that was read at startup.
                if (isChecked) {
                    S.put(getApplicationContext(), "RememberBBtAccount", true);
                } else {
                    S.put(getApplicationContext(), "RememberBBtAccount", false);
                }
            }

        });

        // This switch is paired with the "RememberAuthorityAccount" key, both for reading and for
        // writing.
        set_switch_scoreRequest.setChecked(S.getBool(getApplicationContext(), "RememberAuthorityAccount"));
        set_switch_scoreRequest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    S.put(getApplicationContext(), "RememberAuthorityAccount", true);
                } else {
                    S.put(getApplicationContext(), "RememberAuthorityAccount", false);
                }
            }

        });

        set_SignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signs out before finishing, so the screen returned to sees the signed-out state.
                Utils.accountSignOut();
                SetActivity.this.finish();
            }
        });

        set_clearCookies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast is shown right after the call, without checking any result from
                // S.clear.
                S.clear(getApplicationContext());
                Toast.makeText(SetActivity.this,"缓存已清理完毕",Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, not just on creation, so the sign-out card follows
        // the current account state.
        if (Utils.getAccount()==null)
            notSignIn();
        else
            alreadySignIn();
    }

    /**
     * setOnClickListener in onCreate makes the card clickable again, so this setClickable(false)
     * works only because onResume runs after onCreate.
     */
    private void notSignIn(){
        set_tv_signOut.setTextColor(getResources().getColor(R.color.about_line1));
        set_SignOut.setClickable(false);
    }

    /**
     * Restores the card's click handling and its normal text color when an account exists.
     */
    private void alreadySignIn(){
        set_tv_signOut.setTextColor(getResources().getColor(R.color.lightGrey));
        set_SignOut.setClickable(true);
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
