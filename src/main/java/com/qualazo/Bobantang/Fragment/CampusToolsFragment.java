/*
 * Shows a fixed layout and reports to AVAnalytics when this fragment's page starts and ends, under
 * its name.
 */
package com.qualazo.Bobantang.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.avos.avoscloud.AVAnalytics;
import com.qualazo.Bobantang.R;

public class CampusToolsFragment extends android.support.v4.app.Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_campustools,container,false);
    }
    @Override
    public void onPause() {
        super.onPause();
        // The name must match the one in onResume so start and end events pair up.
        AVAnalytics.onFragmentEnd("CampusToolsFragment");
    }
    @Override
    public void onResume() {
        super.onResume();
        AVAnalytics.onFragmentStart("CampusToolsFragment");
    }

}
