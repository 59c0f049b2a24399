package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for materialrangebar's RangeBar (not served here): a bar of ticks from tickStart to
 * tickEnd by tickInterval (read from the layout's attributes of those names) with two pins that
 * the user drags; every change of the pins is reported to the listener with their tick values.
 */
public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private float tickStart = 0f;
    private float tickEnd = 5f;
    private float tickInterval = 1f;
    private int leftIndex;
    private int rightIndex;
    private int draggedPin = -1;
    private IRangeBarFormatter formatter;
    private OnRangeBarChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("tickStart".equals(name)) tickStart = attrs.getAttributeFloatValue(i, tickStart);
                else if ("tickEnd".equals(name)) tickEnd = attrs.getAttributeFloatValue(i, tickEnd);
                else if ("tickInterval".equals(name)) tickInterval = attrs.getAttributeFloatValue(i, tickInterval);
            }
        }
        rightIndex = getTickCount() - 1;
        paint.setTextSize(12 * density);
    }

    private int getTickCount() {
        return Math.max(1, (int) ((tickEnd - tickStart) / tickInterval) + 1);
    }

    private String valueAt(int index) {
        float value = tickStart + index * tickInterval;
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private int indexOf(float value) {
        int index = Math.round((value - tickStart) / tickInterval);
        return Math.max(0, Math.min(getTickCount() - 1, index));
    }

    /** Puts the pins on the ticks nearest to the two values (kept inside the bar). */
    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        // Out-of-range values are clamped here, while the library's RangeBar throws an
        // IllegalArgumentException for values outside tickStart to tickEnd.
        setPins(indexOf(leftPinValue), indexOf(rightPinValue));
    }

    public IRangeBarFormatter getFormatter() {
        return formatter;
    }

    /** The formatter turns a pin value into the label drawn above the pin. */
    public void setFormatter(IRangeBarFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    private void setPins(int left, int right) {
        if (left > right) {
            int t = left;
            left = right;
            right = t;
        }
        if (left == leftIndex && right == rightIndex) return;
        leftIndex = left;
        rightIndex = right;
        invalidate();
        if (listener != null) listener.onRangeChangeListener(this, left, right, valueAt(left), valueAt(right));
    }

    private float margin() {
        return 16 * density;
    }

    private float xOf(int index) {
        int last = getTickCount() - 1;
        float width = getWidth() - 2 * margin();
        return margin() + (last == 0 ? 0 : width * index / last);
    }

    private int indexAtX(float x) {
        int last = getTickCount() - 1;
        float width = getWidth() - 2 * margin();
        if (width <= 0 || last == 0) return 0;
        return Math.max(0, Math.min(last, Math.round((x - margin()) / width * last)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (56 * density), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() * 2 / 3f;
        // The colours are fixed here, while the library's bar and pin colours come from attributes
        // and setters.
        paint.setColor(0xffcccccc);
        paint.setStrokeWidth(2 * density);
        canvas.drawLine(xOf(0), y, xOf(getTickCount() - 1), y, paint);
        paint.setColor(0xff2196f3);
        paint.setStrokeWidth(4 * density);
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, paint);
        for (int index : new int[]{leftIndex, rightIndex}) {
            canvas.drawCircle(xOf(index), y, 8 * density, paint);
            String label = formatter != null ? formatter.format(valueAt(index)) : valueAt(index);
            if (label != null && !label.isEmpty()) {
                canvas.drawText(label, xOf(index) - paint.measureText(label) / 2, y - 14 * density, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int index = indexAtX(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer pin is taken; on a tie the one that can move towards the touch.
                float toLeft = Math.abs(event.getX() - xOf(leftIndex));
                float toRight = Math.abs(event.getX() - xOf(rightIndex));
                draggedPin = toLeft < toRight || (toLeft == toRight && index < leftIndex) ? 0 : 1;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the pin jumps to the touched tick
            case MotionEvent.ACTION_MOVE:
                if (draggedPin == 0) setPins(Math.min(index, rightIndex), rightIndex);
                else if (draggedPin == 1) setPins(leftIndex, Math.max(index, leftIndex));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedPin = -1;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
