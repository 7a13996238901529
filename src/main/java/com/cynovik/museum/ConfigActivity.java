/*
 * Edits tuning settings through a configuration screen and persists them as preferences. The port
 * field, the auto-direction switch and the stimulation pattern spinner write straight into
 * NttSettings as the user edits. The plus and minus buttons step three static counters held on
 * BeaconFilter and FloorPlanFrag. Every setting lives in those static fields. loadData copies
 * stored preferences into them and saveData, called from onPause, writes them back, so edits reach
 * the running filter and map at once and survive restarts.
 */
package com.cynovik.museum;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.cynovik.guide.R;
import com.cynovik.museum.fragment.FloorPlanFrag;
import com.cynovik.museum.navigation.NttSettings;
import com.cynovik.sdk.location.beacon.BeaconFilter;

import org.apache.commons.lang3.StringUtils;

public class ConfigActivity extends AppCompatActivity {
    private static final String TAG = ConfigActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("Configuration");
        setContentView(R.layout.activity_config);

        // The field is seeded with the current port before the watcher is attached, so the initial
        // setText does not trigger a save.
        final EditText port = findViewById(R.id.ntt_port);
        port.setText(String.valueOf(NttSettings.getNttPort()));
        port.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                String portContent = s.toString();
                // Blank text is ignored. Non-numeric text is logged and the last valid port stays
                // in NttSettings. For example, clearing "8080" to "" keeps 8080.
                if (StringUtils.isNotBlank(portContent)) {
                    try {
                        NttSettings.setNttPort(Integer.parseInt(portContent));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        final Switch autoDirModeSwitch = findViewById(R.id.switch_auto_dir_mode);
        autoDirModeSwitch.setChecked(NttSettings.isAutoDirMode());
        autoDirModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> NttSettings.setAutoDirMode(isChecked));

        Spinner spinner = findViewById(R.id.spinner_stim_pattern);

        ArrayAdapter<String> stimPatternAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                new String[]{"Continuous vibration", "Intermittent vibration", "Sinusoidal amplitude modulation"}
        );
        stimPatternAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(stimPatternAdapter);
        // Stimulation patterns are numbered from 1
        spinner.setSelection(NttSettings.getStimPattern() - 1);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Adapter positions are 0-based but patterns start at 1, so picking "Intermittent
                // vibration" at position 1 stores pattern 2.
                NttSettings.setStimPattern(position + 1);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        ((TextView) findViewById(R.id.max_bad_data)).setText(String.valueOf(BeaconFilter.sMaxBadData));
        ((TextView) findViewById(R.id.recent_good_data)).setText(String.valueOf(BeaconFilter.sRecentGoodData));
        ((TextView) findViewById(R.id.pending_time)).setText(String.valueOf(FloorPlanFrag.sMaxPendingActiveSeconds));


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes this screen, which triggers onPause and so saves.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Dispatches the plus and minus buttons by view id. A minus step is applied only while the
     * value is above zero, so counts never go negative. Plus steps have no upper bound. Each
     * change updates the shown number immediately.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.minus_max_bad_data: {
                if (BeaconFilter.sMaxBadData > 0) {
                    BeaconFilter.sMaxBadData--;
                    ((TextView) findViewById(R.id.max_bad_data)).setText(String.valueOf(BeaconFilter.sMaxBadData));
                }
                break;
            }
            case R.id.plus_max_bad_data: {
                BeaconFilter.sMaxBadData++;
                ((TextView) findViewById(R.id.max_bad_data)).setText(String.valueOf(BeaconFilter.sMaxBadData));
                break;
            }
            case R.id.minus_recent_good_data: {
                if (BeaconFilter.sRecentGoodData > 0) {
                    BeaconFilter.sRecentGoodData--;
                    ((TextView) findViewById(R.id.recent_good_data)).setText(String.valueOf(BeaconFilter.sRecentGoodData));
                }
                break;
            }
            case R.id.plus_recent_good_data: {
                BeaconFilter.sRecentGoodData++;
                ((TextView) findViewById(R.id.recent_good_data)).setText(String.valueOf(BeaconFilter.sRecentGoodData));
                break;
            }
            case R.id.minus_pending_data: {
                if (FloorPlanFrag.sMaxPendingActiveSeconds > 0) {
                    FloorPlanFrag.sMaxPendingActiveSeconds--;
                    ((TextView) findViewById(R.id.pending_time)).setText(String.valueOf(FloorPlanFrag.sMaxPendingActiveSeconds));
                }
                break;
            }
            case R.id.plus_pending_data: {
                FloorPlanFrag.sMaxPendingActiveSeconds++;
                ((TextView) findViewById(R.id.pending_time)).setText(String.valueOf(FloorPlanFrag.sMaxPendingActiveSeconds));
                break;
            }

        }
    }

    /**
     * Saving on every pause persists changes however the screen is left.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveData(this);
    }

    /**
     * Restores all six settings from default shared preferences. When a key is absent, the three
     * counters fall back to fixed defaults: pending seconds 2, bad data 0, recent good data 1. The
     * NTT settings keep whatever value they currently hold. It must run before the stored values
     * are needed, since nothing reads preferences lazily.
     */
    public static void loadData(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        FloorPlanFrag.sMaxPendingActiveSeconds = preferences.getInt("max_pending_active_seconds", 2);
        BeaconFilter.sMaxBadData = preferences.getInt("max_bad_data", 0);
        BeaconFilter.sRecentGoodData = preferences.getInt("recent_good_data", 1);
        NttSettings.setNttPort(preferences.getInt("ntt_port", NttSettings.getNttPort()));
        NttSettings.setAutoDirMode(preferences.getBoolean("auto_dir_mode", NttSettings.isAutoDirMode()));
        NttSettings.setStimPattern(preferences.getInt("stim_pattern", NttSettings.getStimPattern()));
    }

    /**
     * Writes the same six keys that loadData reads. The key names must stay in step between the
     * two methods or settings are silently reset to defaults.
     */
    public static void saveData(Context context) {
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferences.putInt("max_pending_active_seconds", FloorPlanFrag.sMaxPendingActiveSeconds);
        preferences.putInt("max_bad_data", BeaconFilter.sMaxBadData);
        preferences.putInt("recent_good_data", BeaconFilter.sRecentGoodData);
        preferences.putInt("ntt_port", NttSettings.getNttPort());
        preferences.putBoolean("auto_dir_mode", NttSettings.isAutoDirMode());
        preferences.putInt("stim_pattern", NttSettings.getStimPattern());
        // apply commits asynchronously, so onPause is not blocked on disk.
        preferences.apply();
    }
}
