/*
 * Hosts the server list and the settings in one container, switched by the options menu with show
 * and hide, and the now-playing fragment in its own panel. The renderer chooser maps a tapped row
 * to the same index of the server fragment's renderer list and hands that device to the
 * now-playing fragment. Back presses go to the open player first, otherwise to whichever of
 * settings or the server list is shown, and the activity finishes when that fragment declines.
 * Volume keys go to the player.
 */
package com.galtavio.dlnashaing;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galtavio.dlnasharing.R;

import java.util.ArrayList;

/**
 * The main screen: the renderer chooser, the server list or the settings, and the now-playing
 * panel below them.
 */
public class DlnaActivity extends AppCompatActivity {

    private static final int MENU_SERVERS = 1;
    private static final int MENU_SETTINGS = 2;

    /**
     * Implemented by the three fragments, so onBackPressed can pick one of them by what is on
     * screen.
     */
    public interface OnBackPressedListener {
        /**
         * Returns false when the activity should finish.
         */
        boolean onBackPressed();
    }

    public ServerFragment serverFragement;
    public NowPlayingFragment nowplaying_fragment;
    SettingFragment settingFragment;
    private ArrayAdapter<String> mRendererAdapter;
    private boolean mPlayerOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlna);
        serverFragement = new ServerFragment();
        settingFragment = new SettingFragment();
        nowplaying_fragment = new NowPlayingFragment();
        // Both fragments share R.id.content, and hiding settings at once leaves only the server
        // list visible. Later show and hide calls keep both fragments alive instead of recreating
        // them.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.content, serverFragement)
                .add(R.id.content, settingFragment)
                .hide(settingFragment)
                .add(R.id.nowplaying, nowplaying_fragment)
                .commit();

        // Starts with the one "My Device" row until updateRenderer replaces the whole list.
        mRendererAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice);
        mRendererAdapter.add("My Device");
        ListView renderers = findViewById(R.id.renderers);
        renderers.setAdapter(mRendererAdapter);
        renderers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                // "My Device" stands for no renderer and sets none.
                if (i < serverFragement.getRenderList().size()) {
                    nowplaying_fragment.setRenderer(serverFragement.getRenderList().get(i), false);
                }
            }
        });
    }

    public void updateRenderer(ArrayList<String> renderers) {
        mRendererAdapter.clear();
        mRendererAdapter.addAll(renderers);
    }

    /**
     * A tap on the collapsed bar opens the full player.
     */
    public void openPlayer(View view) {
        mPlayerOpen = true;
        nowplaying_fragment.setPanelCollapse(0);
    }

    @Override
    public void onBackPressed() {
        // For example, with the player closed and settings hidden, the server fragment gets the
        // press.
        OnBackPressedListener shown = mPlayerOpen ? nowplaying_fragment
                : settingFragment.isHidden() ? serverFragement : settingFragment;
        if (!shown.onBackPressed()) {
            finish();
        } else if (mPlayerOpen) {
            mPlayerOpen = false;
            nowplaying_fragment.setPanelCollapse(1);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            nowplaying_fragment.changeVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP);
            // Returning true consumes the key, so the phone's own volume does not change as well.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SERVERS, Menu.NONE, "Servers");
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Settings");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than Settings, including Servers, shows the server list.
        boolean settings = item.getItemId() == MENU_SETTINGS;
        getSupportFragmentManager().beginTransaction()
                .show(settings ? settingFragment : serverFragement)
                .hide(settings ? serverFragement : settingFragment)
                .commit();
        return true;
    }
}
