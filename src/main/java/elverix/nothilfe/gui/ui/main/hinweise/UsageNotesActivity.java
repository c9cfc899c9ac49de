/*
 * Shows the usage notes: a localized toolbar title with an up arrow, and a text view filled from a
 * localized HTML string that scrolls inside itself. Pressing the up arrow goes through
 * onBackPressed, so it behaves like the back button.
 */
package elverix.nothilfe.gui.ui.main.hinweise;

import elverix.nothilfe.R;
import elverix.nothilfe.localization.LocalizationManager;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class UsageNotesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_notes);

        Toolbar tb = findViewById(R.id.toolbar_usageNotes_activity);
        setSupportActionBar(tb);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(LocalizationManager.getResourceString(getApplicationContext(),R.string.title_activity_usage_notes));
        TextView text = findViewById(R.id.usage_notes);
        // Html.fromHtml turns the tags in the localized string into styled text.
        text.setText(Html.fromHtml(LocalizationManager.getResourceString(getApplicationContext(),R.string.title_activity_usage_text)));
        // Lets the TextView scroll its own content instead of relying on a surrounding scroll
        // container.
        text.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * The home id is the toolbar's up arrow enabled above; every other item is passed to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

}
