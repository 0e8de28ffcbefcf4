/*
 * Collects the year and term for a score query and hands them, with the account and password
 * received from the launching intent, to QueryScoreResultActivity. onCreate inflates the layout,
 * and initView wires the toolbar, reads the intent extras, fills both spinners and attaches the
 * query button listener. Each spinner listener turns the chosen position into a string: position
 * 0, the blank entry, becomes the literal "null", and any other position becomes its number. The
 * button checks those two strings before starting the result screen, so the sentinel "null" is
 * what blocks a query with no year or term chosen.
 */
package com.qualazo.Bobantang.Activity.QueryScore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.ScoreData;
import com.qualazo.Bobantang.widget.LogController;
import com.cengalabs.flatui.views.FlatButton;

import java.util.ArrayList;
import java.util.List;

public class QueryScoreInfoActivity extends AppCompatActivity {
    private TextView name;
    private Button signIn;
    private FlatButton query;
    private Spinner yearSpinner, termSpinner;
    /**
     * Hold "null" when the blank entry or nothing is selected, otherwise the position as a string;
     * for example, picking the third year entry (position 3) stores "3".
     */
    private String selectedYear, selectedTerm;
    /**
     * Read from the "username" and "password" extras and forwarded unchanged under the keys
     * "number" and "password".
     */
    private String number, password;
    private String initname;
    public static List<ScoreData> scorelist = new ArrayList<ScoreData>();
    private static ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_score_info);
        initView();
    }

    private void initView() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.QS_info_tool_bar);
        // Empties the toolbar title before it becomes the action bar; the up arrow enabled below
        // is handled by onOptionsItemSelected.
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        name = (TextView) findViewById(R.id.thename);
        name.setText(getIntent().getStringExtra("name"));
        number = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        query = (FlatButton) findViewById(R.id.queryScore);
        yearSpinner = (Spinner) findViewById(R.id.yearSpinner);
        termSpinner = (Spinner) findViewById(R.id.termspinner);
        // A Spinner reports its initial selection, position 0, to its listener after layout, which
        // sets the matching field to "null" until the user picks an entry.
        initYearSpinner();
        initTermSpinner();
        CardView score_animView = (CardView) findViewById(R.id.score_animView);
        score_animView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pupwindow_in));
        query.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // "null" is the no-choice sentinel written by setYear, setTerm and
                // onNothingSelected; year is checked before term, so at most one prompt shows per
                // click.
                if (selectedYear.equals("null")) {
                    Toast.makeText(QueryScoreInfoActivity.this, "请选择学年", Toast.LENGTH_SHORT).show();
                } else if (selectedTerm.equals("null")) {
                    Toast.makeText(QueryScoreInfoActivity.this, "请选择学期", Toast.LENGTH_SHORT).show();
                } else {
                    // The extra keys used here must match the ones QueryScoreResultActivity reads
                    // in onCreate and on every retry.
                    Intent intent = new Intent(QueryScoreInfoActivity.this, QueryScoreResultActivity.class);
                    intent.putExtra("number", number);
                    intent.putExtra("password", password);
                    intent.putExtra("selectedYear", selectedYear);
                    intent.putExtra("selectedTerm", selectedTerm);
                    startActivity(intent);
                }
            }
        });
    }

    private void initYearSpinner() {

        LogController.toLogi("spinner", "success");
        // Index 0 is blank so the default selection means no year; indexes 1 to 4 become the year
        // values "1" to "4" posted by the result screen.
        String[] years = new String[]{"", "大一", "大二", "大三", "大四"};
        LogController.toLogi("spinner", "success");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_spinner_drop_down, years);
        yearSpinner.setAdapter(adapter);
        yearSpinner.setVisibility(View.VISIBLE);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // 选择事件
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setYear(position);
            }

            // 未选择时的处理
            public void onNothingSelected(AdapterView<?> parent) {
                selectedYear = "null";
            }

        });
    }

    private void setYear(int position) {
        // Maps position to the value sent onward: 0 gives "null", 2 gives "2".
        selectedYear = position == 0 ? "null" : String.valueOf(position);
        LogController.toLogi("spinner", selectedYear);
    }

    private void initTermSpinner() {
        String[] terms = new String[]{"", "第一学期", "第二学期"};
        List<String> list = new ArrayList<String>();
        // Copies all three terms into a list for the adapter; the bound 3 equals the array length.
        for (int i = 0; i < 3; i++) {
            list.add(terms[i]);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_spinner_drop_down, list);
        termSpinner.setAdapter(adapter);
        termSpinner.setVisibility(View.VISIBLE);
        termSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // 选择事件
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setTerm(position);
            }

            // 未选择时的处理
            public void onNothingSelected(AdapterView<?> parent) {
                selectedTerm = "null";
            }

        });

    }

    private void setTerm(int position) {
        // Same mapping as setYear: position 0 gives "null", positions 1 and 2 give "1" and "2".
        selectedTerm = position == 0 ? "null" : String.valueOf(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();
        // The toolbar up arrow closes this screen and reports the item as handled; any other item
        // goes to the superclass.
        if (id == android.R.id.home) {
            finish();
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with AVAnalytics.onResume below so the analytics session brackets the time this
        // screen is in the foreground.
        AVAnalytics.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }
}
