/*
 * Lets the user toggle four options, each shown as a checkbox bound to a configuration singleton.
 * For each box, onCreate sets whether it can be edited from a flag in GeneralConfiguration, shows
 * the stored value and sets its label. Only after that does it attach a listener that writes every
 * change straight back. Two options are stored in EmergencyConfiguration and two, the GSM and GPS
 * checks, in GeneralConfiguration, while the editable flags for all four come from
 * GeneralConfiguration.
 */
package elverix.nothilfe.gui.ui.main.settings;

import elverix.nothilfe.R;
import elverix.nothilfe.configuration.EmergencyConfiguration;
import elverix.nothilfe.configuration.GeneralConfiguration;
import elverix.nothilfe.localization.LocalizationManager;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class SettingActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = findViewById(R.id.toolbar_setting_activity);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The next line overwrites this with the localized title.
        actionBar.setTitle("Settings");

        actionBar.setTitle(LocalizationManager.getResourceString(getApplicationContext(), R.string.title_activity_settings));

        // Both singletons are fetched with the application context and captured as finals by the
        // four listeners below.
        final GeneralConfiguration generalConfiguration = GeneralConfiguration.getInstance(getApplicationContext());
        final EmergencyConfiguration emergencyConfiguration = EmergencyConfiguration.getInstance(getApplicationContext());

        CheckBox _checkSuspended = findViewById(R.id.checkBoxSuspended);
        // A disabled box still shows the stored value, but the user cannot toggle it.
        _checkSuspended.setEnabled(generalConfiguration.isSuspendedEditable());
        // setChecked is called before the listener is attached, so filling in the stored value
        // does not trigger a write back.
        _checkSuspended.setChecked(emergencyConfiguration.suspendedAllowed());
        _checkSuspended.setText(R.string.settings_configuration_suspended);
        _checkSuspended.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
            {
                // Flags that the user changed this option before storing the new value; of the
                // four boxes, only the suspended one sets such a flag.
                emergencyConfiguration.setSuspendedAllowedChanged();
                emergencyConfiguration.setSuspendedAllowed(isChecked);
            }
        });

        CheckBox _checkOkMessage = findViewById(R.id.checkBoxProtectOk);
        _checkOkMessage.setEnabled(generalConfiguration.isOkMessageEditable());
        _checkOkMessage.setChecked(emergencyConfiguration.isProtectOk());
        _checkOkMessage.setText(R.string.settings_configuration_protecttok);
        _checkOkMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
            {
                // Each toggle is written at once; there is no separate save or cancel step on this
                // screen.
                emergencyConfiguration.setIsProtectOk(isChecked);
            }
        });

        CheckBox _gsmCheck = findViewById(R.id.checkGsm);
        _gsmCheck.setEnabled(generalConfiguration.isGsmCheckEditable());
        _gsmCheck.setChecked(generalConfiguration.isGsmCheck());
        _gsmCheck.setText(R.string.settings_configuration_gsmcheck);
        _gsmCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
            {
                generalConfiguration.setGsmCheck(isChecked);
            }
        });

        CheckBox _gpsCheck = findViewById(R.id.checkGps);
        _gpsCheck.setEnabled(generalConfiguration.isGpsCheckEditable());
        _gpsCheck.setChecked(generalConfiguration.isGpsCheck());
        _gpsCheck.setText(R.string.settings_configuration_gpscheck);
        _gpsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
            {
                generalConfiguration.setGpsCheck(isChecked);
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // The up arrow acts as back, and since every toggle is already stored, leaving the
            // screen loses nothing.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
