package gps.voice.navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A rim with an arc of progress degrees on it. While spinning, a short arc turns round the rim
 * until stopSpinning is called.
 */
public class ProgressWheel extends View {

	boolean isSpinning = false;
	private int progress = 0;
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(12);
		rimPaint.setColor(Color.LTGRAY);
		barPaint.set(rimPaint);
		barPaint.setColor(Color.rgb(0x33, 0x99, 0xCC));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RectF bounds = new RectF(8, 8, getWidth() - 8, getHeight() - 8);
		canvas.drawArc(bounds, 0, 360, false, rimPaint);
		if (isSpinning) {
			canvas.drawArc(bounds, progress - 90, 60, false, barPaint);
			progress = (progress + 10) % 360;
			postInvalidateDelayed(20);
		} else {
			canvas.drawArc(bounds, -90, progress, false, barPaint);
		}
	}

	public void spin() {
		progress = 0;
		isSpinning = true;
		invalidate();
	}

	public void stopSpinning() {
		isSpinning = false;
		progress = 0;
		invalidate();
	}

	public void resetCount() {
		progress = 0;
		postInvalidate();
	}

	/** Adds one degree; safe to call from a worker thread. */
	public void incrementProgress() {
		progress++;
		postInvalidate();
	}
}
