package com.obtarel.raqeb.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.obtarel.raqeb.R;
import com.obtarel.raqeb.fragments.TankFragment;

/**
 * Single-pane host of TankFragment for the tank passed under "tankModel". The fragment sets up its
 * own toolbar and menu, and reports changes to the list through the local broadcast.
 */
public class TankDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tank_detail);
        logScreenView(this, "tank_detail_screen");
        // On a re-creation the fragment manager restores the fragment with its arguments.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putSerializable("tankModel", getIntent().getSerializableExtra("tankModel"));
            TankFragment fragment = new TankFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.tank_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fragment's toolbar shows the up arrow; it leaves this screen for the list.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
