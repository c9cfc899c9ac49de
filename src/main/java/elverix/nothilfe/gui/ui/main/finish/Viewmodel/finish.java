/*
 * Shows the finished screen under a localized toolbar title and keeps the application context in a
 * static field. It then calls moveTaskToBack(false), which sends the whole task to the background
 * only when this activity is the root of its task.
 */
package elverix.nothilfe.gui.ui.main.finish.Viewmodel;

import elverix.nothilfe.R;
import elverix.nothilfe.localization.LocalizationManager;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class finish extends AppCompatActivity {

    private static Context _context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish);

        _context = getApplicationContext();

        // Toolbar
        Toolbar tb = findViewById(R.id.toolbar_setting_activity);
        setSupportActionBar(tb);
        ActionBar ab = getSupportActionBar();
        ab.setTitle("Finished");
        // Replaces the fixed English title set on the line above with the localized string.
        ab.setTitle(LocalizationManager.getResourceString(getApplicationContext(), R.string.title_activity_finished));

        // Return to homescreen
        moveTaskToBack(false);
    }
}
