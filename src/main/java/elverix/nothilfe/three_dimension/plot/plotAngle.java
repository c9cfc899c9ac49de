/*
 * Draws a navigation-arrow bitmap from resources, rotated by a caller-set angle about its own
 * center and centered in the view. setAngle only stores the value, and onDraw reads it on the next
 * draw.
 */
package elverix.nothilfe.three_dimension.plot;

import elverix.nothilfe.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class plotAngle extends View {

    private Bitmap bitmap;
    /**
     * Static, so every instance of this view shares one anti-aliased paint.
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Matrix matrix;

    private int width = 0;
    private int height = 0;

    private float angle;

    public plotAngle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public plotAngle(Context context) {
        super(context);
        initialize(context);
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    private void initialize(Context context) {
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_navigation_black_48dp);
        matrix = new Matrix();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // The shrunk copy replaces the field, so the shrink lasts. Each draw that still finds it
        // too large shrinks it by another 15%: a 144-pixel-wide bitmap in a 100-wide canvas goes
        // to 122, then 103, then 87.
        if (w > width || h > height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, (int)(w * 0.85), (int)(h * 0.85), true);
        }

        // The half sizes are the bitmap's own center, used as the rotation pivot.
        int bitMapWidth = bitmap.getWidth() / 2;
        int bitMapHeight = bitmap.getHeight() / 2;

        int cx = width / 2;
        int cy = height / 2;

        // The cast truncates toward zero, so 45.9 becomes 45 and -3.7 becomes -3.
        int degree = (int) this.angle;
        matrix.reset();
        // The rotation is set first, in bitmap coordinates. The post-translation then shifts the
        // rotated center onto the view center, so the arrow turns in place.
        matrix.setRotate(degree, bitMapWidth, bitMapHeight);
        matrix.postTranslate(cx - bitMapWidth, cy - bitMapHeight);
        canvas.drawBitmap(bitmap, matrix, paint);
    }
}
