package com.pelnotra.tgsdklib.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelnotra.tgsdklib.utils.DimenUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay drawing danmu (bullet comments): each string scrolls from right to left in one of ROWS
 * rows, a row taking its next string once the previous one has fully entered.
 */
public class DanmuView extends View {
    private static final int ROWS = 3;
    private static final int FRAME_MS = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Item> items = new ArrayList<>();
    /** Scroll distance (px) at which each row is free for its next string. */
    private final float[] rowFree = new float[ROWS];
    private final float speed;
    private final float gap;
    /** Total distance scrolled so far (px); an item sits at width - (scrolled - item.start). */
    private float scrolled = 0;
    private boolean running = false;
    private OnDanmuAddListener listener;

    /**
     * Each frame advances by speed, redraws and reposts itself, until hide removes it.
     */
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // Example: at density 2, speed is 4 px per 16 ms frame, about 250 px/s.
            scrolled += speed;
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public DanmuView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setTextSize(DimenUtils.dpToPx(context, 16));
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        speed = DimenUtils.dpToPx(context, 2);
        // Space left after a string before its row takes the next one.
        gap = DimenUtils.dpToPx(context, 40);
    }

    public void setData(JSONArray data) {
        for (int i = 0; i < data.length(); i++) {
            // Items are only appended, so data from earlier calls stays queued.
            add(data.optString(i), false);
        }
        invalidate();
    }

    /** Queues text in the row that frees first; right away (possibly overlapping) if now is set. */
    private void add(String text, boolean now) {
        // Picks the row with the smallest rowFree; ties go to the lowest row.
        int row = 0;
        for (int i = 1; i < ROWS; i++) {
            if (rowFree[i] < rowFree[row]) {
                row = i;
            }
        }
        // Example: with scrolled 100 and rowFree 300, start is 300, so the string enters 200 px
        // later. With width 120 and gap 80, the row is free again at 500.
        float start = now ? scrolled : Math.max(scrolled, rowFree[row]);
        float width = paint.measureText(text);
        // max keeps a string added "now" from pulling the row's free point earlier.
        rowFree[row] = Math.max(rowFree[row], start + width + gap);
        items.add(new Item(text, row, start, width));
    }

    /** Stops scrolling; visibility is unchanged. */
    public void hide() {
        running = false;
        removeCallbacks(frame);
    }

    /** Goes on scrolling; visibility is unchanged. */
    public void show() {
        // The guard stops a second frame loop from being posted, which would double the speed.
        if (!running) {
            running = true;
            postDelayed(frame, FRAME_MS);
        }
    }

    public void setOnDanmuAddListener(OnDanmuAddListener listener) {
        this.listener = listener;
    }

    /**
     * Asks for a comment in a dialog; a non-empty one scrolls at once and goes to the listener as
     * a JSON string value. The anchor is not needed by the dialog.
     */
    public void showAddDanmu(Button anchor) {
        final EditText input = new EditText(getContext());
        input.setSingleLine(true);
        new AlertDialog.Builder(getContext())
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString().trim();
                        if (text.isEmpty()) {
                            return;
                        }
                        add(text, true);
                        invalidate();
                        if (listener != null) {
                            // quote wraps the text in double quotes and escapes it.
                            listener.onDanmuAdd(JSONObject.quote(text));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float lineHeight = paint.getTextSize() * 1.5f;
        for (Item item : items) {
            // Example: with view width 1000, scrolled 350 and start 100, x is 750.
            float x = getWidth() - (scrolled - item.start);
            // Only items overlapping the view are drawn.
            if (x < getWidth() && x + item.width > 0) {
                // Row baselines fall at 1.5, 3 and 4.5 text sizes.
                canvas.drawText(item.text, x, lineHeight * (item.row + 1), paint);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the frame loop so the posted runnable does not outlive the view.
        hide();
        super.onDetachedFromWindow();
    }

    private static class Item {
        final String text;
        final int row;
        final float start;
        final float width;

        Item(String text, int row, float start, float width) {
            this.text = text;
            this.row = row;
            this.start = start;
            this.width = width;
        }
    }

    public interface OnDanmuAddListener {
        void onDanmuAdd(String danmu);
    }
}
