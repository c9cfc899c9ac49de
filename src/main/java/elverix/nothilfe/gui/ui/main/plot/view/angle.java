/*
 * Shows the device's angle as three dial views and three text labels, one pair per axis, refreshed
 * by polling. onCreate binds the views and schedules the anglePlot runnable on a static Handler.
 * Each run reads the angle result from the Motion singleton, hands a valid vector to plot, and
 * reposts itself 100 ms later, so the loop keeps running until onDestroy removes the callback.
 * plot copies the vector and pushes each component into its label and its dial.
 */
package elverix.nothilfe.gui.ui.main.plot.view;

import elverix.nothilfe.R;
import elverix.nothilfe.domain.business.Motion;
import elverix.nothilfe.localization.LocalizationManager;
import elverix.nothilfe.three_dimension.plot.plotAngle;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class angle extends AppCompatActivity
{
    /**
     * Static, so one Handler is shared by every instance of this activity; onDestroy must remove
     * anglePlot or the loop keeps posting after the screen is gone.
     */
    private static Handler _acceleratorHandler = new Handler();
    private plotAngle plotAngleDataX;
    private plotAngle plotAngleDataY;
    private plotAngle plotAngleDataZ;
    /**
     * Holds the last vector read; it stays at zeros until the first valid angle arrives.
     */
    float[] gravityVector = new float[3];
    private TextView x;
    private TextView y;
    private TextView z;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_angle);

        Toolbar toolbar = findViewById(R.id.toolbar_angle_activity);
        setSupportActionBar(toolbar);

        final ActionBar supportActionBar = getSupportActionBar();
        // The up arrow shown here is delivered to onOptionsItemSelected as android.R.id.home.
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        supportActionBar.setTitle(LocalizationManager.getResourceString(getApplicationContext(), R.string.title_activity_angle));

        x = findViewById(R.id.x);
        y = findViewById(R.id.y);
        z = findViewById(R.id.z);


        plotAngleDataX = findViewById(R.id.compassx);
        plotAngleDataX.setBackgroundColor(Color.LTGRAY);
        plotAngleDataY = findViewById(R.id.compassy);
        plotAngleDataY.setBackgroundColor(Color.LTGRAY);
        plotAngleDataZ = findViewById(R.id.compassz);
        plotAngleDataZ.setBackgroundColor(Color.LTGRAY);

        // The first poll runs 100 ms after creation, when all views used by plot are already
        // bound.
        _acceleratorHandler.postDelayed(anglePlot, 100);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        _acceleratorHandler.removeCallbacks(anglePlot);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // The up arrow behaves like the back key, and the item counts as handled.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Polls the current angle every 100 ms and redraws the plots
    private Runnable anglePlot = new Runnable()
    {
        public void run()
        {
            try
            {
                // Invalid angles skip drawing, which leaves the dials and labels at their last
                // values.
                if (Motion.getInstance(getApplicationContext()).getAngleResult().isAngleValid())
                {
                    gravityVector = Motion.getInstance(getApplicationContext()).getAngleResult().getAngleVetor();
                    plot(gravityVector);
                }

            }
            catch (Exception e)
            {
            }
            // Reposted after the try, so an exception inside a run still keeps the loop alive.
            _acceleratorHandler.postDelayed(anglePlot, 100);
        }
    };

    private void plot(final float[] _gravityVector)
    {
        // A null vector from the source leaves the display unchanged.
        if (_gravityVector == null)
            return;

        try
        {
            // Works on a copy so that all three components come from one snapshot of the source
            // array.
            float[] gravityVector = _gravityVector.clone();

            // One decimal place, e.g. 12.345 shows as "X - 12.3"; String.format uses the default
            // locale, so the decimal separator may be a comma.
            x.setText(String.format("X - %.1f", gravityVector[0]));
            plotAngleDataX.setAngle(gravityVector[0]);
            // postInvalidate only requests a redraw, and it may be called from any thread.
            plotAngleDataX.postInvalidate();

            y.setText(String.format("W - %.1f", gravityVector[1]));
            plotAngleDataY.setAngle(gravityVector[1]);
            plotAngleDataY.postInvalidate();

            z.setText(String.format("Z - %.1f", gravityVector[2]));
            plotAngleDataZ.setAngle(gravityVector[2]);
            plotAngleDataZ.postInvalidate();
        }
        catch (Exception exception)
        {
        }
    }
}
