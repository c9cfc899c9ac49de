/*
 * Draws a running trace of shake strength, the magnitude of the acceleration vector minus 9,
 * polled every 100 ms. InitPlot adds a plotSensorData view to the measurement container, draws
 * axis ticks and starts the acceleratorPlot loop on a static Handler. Each run reads the gravity
 * vector from Motion and passes it to plot, which draws one segment from the previous value to the
 * current one. After 199 segments the view is reset and the ticks are redrawn, so the trace wraps
 * back to the left. onDestroy removes the runnable to stop the loop.
 */
package elverix.nothilfe.gui.ui.main.plot.view;

import elverix.nothilfe.R;
import elverix.nothilfe.domain.business.Motion;
import elverix.nothilfe.localization.LocalizationManager;
import elverix.nothilfe.three_dimension.plot.plotSensorData;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class plot extends AppCompatActivity {

    /**
     * Static and shared by all instances, so the callback must be removed in onDestroy to end the
     * polling.
     */
    private static Handler _acceleratorHandler = new Handler();
    plotSensorData plotSensorData;
    /**
     * -100 marks "no previous sample". A real value is at least -9 because a magnitude is never
     * negative, so the test gOld > -99 fails only before the first sample.
     */
    private float gOld = -100;
    private float g = -100;
    /**
     * The x position of the next segment, kept in the range 0 to 199.
     */
    int i = 0;
    ViewGroup drawArea = null;
    float[] gravityVector = new float[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plot);

        Toolbar toolbar = findViewById(R.id.toolbar_move_activity);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Erschütterung 0-2g");

        // Replaces the literal title set on the line above with the localized one.
        actionBar.setTitle(LocalizationManager.getResourceString(getApplicationContext(), R.string.title_activity_movement));

        InitPlot();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _acceleratorHandler.removeCallbacks(acceleratorPlot);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void InitPlot() {
        plotSensorData = new plotSensorData(this);
        // The values 200 and 2 pair with the 200 x steps used by plot and the maximum of 2 passed
        // to yAxis.
        plotSensorData.SetScale(200, 2);
        plotSensorData.setBackgroundColor(Color.LTGRAY);
        drawArea = findViewById(R.id.measurement);
        drawArea.addView(plotSensorData);

        yAxis(2);

        _acceleratorHandler.postDelayed(acceleratorPlot, 100);
    }

    // Polls the current acceleration every 100 ms and extends the plot
    private Runnable acceleratorPlot = new Runnable() {
        public void run() {
            try {
                // If the read throws, the field keeps the previous vector and that vector is
                // plotted again.
                gravityVector = Motion.getInstance(getApplicationContext()).getAccelerationResult().getGravityVector();
            } catch (Exception e) {
            }
            plot(gravityVector);
            _acceleratorHandler.postDelayed(acceleratorPlot, 100);
        }
    };

    // Draws 20 tick marks on the right edge up to _max
    private void yAxis(float _max) {
        // With _max 2 the step is 0.1, so ticks sit at 0.0, 0.1 … 1.9, each a short line from x
        // 195 to 199.
        float yAxis = _max / 20f;
        for (int j = 0; j < 20; j++) {
            plotSensorData.startDraw(195, j * yAxis);
            plotSensorData.drawLine(199, j * yAxis, Color.BLACK);
            plotSensorData.draw();
        }
    }

    private void plot(final float[] _gravityVector) {
        if (_gravityVector == null)
            return;

        // Once i reaches 199 the last segment has ended at x 199. Clearing the view and redrawing
        // the ticks restarts at x 0, and gOld is kept, so the first new segment starts from the
        // last value.
        if (i >= 199) {
            plotSensorData.reset();
            yAxis(2);
            i = 0;
        }

        try {
            float[] gravityVector = _gravityVector.clone();

            // An all-zero vector is skipped without touching gOld or i.
            if (gravityVector[0] == 0f && gravityVector[1] == 0f && gravityVector[2] == 0f) {
                return;
            }

            // magnitude of the acceleration minus roughly earth gravity
            g = (float) Math.sqrt(gravityVector[0] * gravityVector[0] + gravityVector[1] * gravityVector[1] + gravityVector[2] * gravityVector[2]) - 9f;

            // The first sample only primes gOld; drawing starts with the second sample.
            if (gOld > -99) {
                plotSensorData.startDraw(i, gOld);
                plotSensorData.drawLine(i + 1, g, Color.BLACK);
                plotSensorData.draw();
                i++;
            }
            gOld = g;
        } catch (Exception exception) {
        }
    }
}
