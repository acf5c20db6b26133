/*
 * Settings screen with one switch that shows and stores the boolean "server" in the private
 * "MyPref" preferences, defaulting to true. Each toggle writes the new value and passes it to the
 * activity's serverFragement through setLocalDeviceAvailable.
 */
package com.galtavio.dlnashaing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.galtavio.dlnasharing.R;

public class SettingFragment extends Fragment implements DlnaActivity.OnBackPressedListener {
    SwitchCompat swServerDevice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        swServerDevice = rootView.findViewById(R.id.chkServerEn);
        // When nothing has been saved yet, the switch starts on.
        boolean serverEnabled = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE).getBoolean("server", true);
        // The checked state is set before the listener is attached, so loading the stored value
        // does not trigger a write or a server change.
        swServerDevice.setChecked(serverEnabled);
        //Setup click event
        swServerDevice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences prefs = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                // commit changes
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("server", isChecked);
                // commit writes synchronously, so the value is stored before the server fragment
                // is updated.
                editor.commit();

                ((DlnaActivity) getActivity()).serverFragement.setLocalDeviceAvailable(isChecked);
            }
        });

        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }
}
