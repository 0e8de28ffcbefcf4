/*
 * Displays one lost-and-found record whose fields all arrive as intent extras; nothing is fetched
 * over the network here. newIntent packs a LAFBean into a Bundle under the keys onCreate reads
 * back, so a key renamed in one method must be renamed in the other. onCreate expects those extras
 * to be present.
 */
package com.qualazo.Bobantang.Activity.LostAndFound;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.qualazo.Bobantang.Base.HttpHelper;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.LAFBean;

public class LostDetailsActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private HttpHelper _httpHelper;
    private TextView LAF_details_date;
    private TextView LAF_details_contact;
    private TextView LAF_details_details;
    private TextView LAF_details_district;
    private TextView LAF_details_location;
    private TextView LAF_details_lostType;
    private TextView LAF_details_publisher;
    private TextView LAF_details_otherContact;
    private ImageView LAF_details_photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitvity_lost_details);
        _httpHelper = HttpHelper.getInstance();
        mToolbar= (Toolbar) findViewById(R.id.LAF_details_tool_bar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //初始化view
        LAF_details_photo = (ImageView) findViewById(R.id.LAF_details_photo);
        LAF_details_date = (TextView) findViewById(R.id.LAF_details_date);
        LAF_details_district = (TextView) findViewById(R.id.LAF_details_district);
        LAF_details_location = (TextView) findViewById(R.id.LAF_details_location);
        LAF_details_lostType = (TextView) findViewById(R.id.LAF_details_lostType);
        LAF_details_details = (TextView) findViewById(R.id.LAF_details_details);
        LAF_details_publisher = (TextView) findViewById(R.id.LAF_details_publisher);
        LAF_details_contact = (TextView) findViewById(R.id.LAF_details_contact);
        LAF_details_otherContact = (TextView) findViewById(R.id.LAF_details_otherContact);
        CardView LAF_details_animView = (CardView) findViewById(R.id.LAF_details_animView);
        LAF_details_animView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pupwindow_in));
        //为Views设置值
        Bundle bundle = getIntent().getExtras();
        LAF_details_date.setText(bundle.getString("Date"));
        int districtID = bundle.getInt("District");
        // Campus 0 shows the north campus label; any other value shows the south campus label.
        LAF_details_district.setText(districtID==0?"北校区":"南校区");
        LAF_details_location.setText(bundle.getString("Location"));
        // The Title extra, not LostType, fills the lost-type text view.
        LAF_details_lostType.setText(bundle.getString("Title"));
        LAF_details_details.setText(bundle.getString("Details"));
        LAF_details_publisher.setText(bundle.getString("Publisher"));
        LAF_details_contact.setText(bundle.getString("Contact"));
        LAF_details_otherContact.setText(bundle.getString("OtherContact"));
        String imageURL = bundle.getString("Photo");
        // newIntent stores the photo through String.valueOf, so a bean without a picture arrives
        // as the text "null"; that case shows the launcher icon instead of loading an image.
        if(!imageURL.equals("null")) Utils.setImageLoad(imageURL,LAF_details_photo);
        else LAF_details_photo.setImageResource(R.drawable.ic_launcher_bbt80);
    }

    /** The intent that shows one record, its fields put as this screen reads them. */
    public static Intent newIntent(Context context, LAFBean lafBean) {
        // ItemID and LostType are put into the bundle, but onCreate reads neither of them.
        Intent intent = new Intent(context, LostDetailsActivity.class);
        Bundle bundle=new Bundle();
        bundle.putInt("ItemID",lafBean.getID());
        bundle.putString("Date",lafBean.getDate());
        // The campus number is stored under District, which onCreate turns into a campus label.
        bundle.putInt("District",lafBean.getCampus());
        bundle.putString("Photo",String.valueOf(lafBean.getOriginalPicture()));
        bundle.putString("Location",lafBean.getLocation());
        bundle.putInt("LostType",lafBean.getType());
        bundle.putString("Title", lafBean.getTitle());
        bundle.putString("Details", lafBean.getDetails());
        // The phone number travels under the Contact key.
        bundle.putString("Contact", lafBean.getPhone());
        bundle.putString("Publisher", lafBean.getPublisher());
        bundle.putString("OtherContact", lafBean.getOtherContact());
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply finishes this screen, returning to whatever opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }else {
            return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // The analytics pause here and the resume below bracket each period the screen is in the
        // foreground.
        AVAnalytics.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }
}
