/*
 * Builds its whole layout in code: a vertical column with the title, the masked code line and four
 * keypad rows. Each key carries its value as a view tag, and every tap lands in onClick. onClick
 * edits the mCode buffer, redraws the masked line through updateCodeView and calls the listener
 * for cancel or for a full code. The buffer is not emptied after onFinish; the owner decides when
 * to call clear.
 */
package com.zenrarex.weatherlocker.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrarex.weatherlocker.R;

/**
 * A numeric password pad: a title, the entered digits shown masked, and a keypad with the digits
 * 0-9, a cancel key and a delete key. When the fourth digit is entered the code goes to
 * {@link OnFinishListener#onFinish(String)}; further digits are ignored until {@link #clear(boolean)}.
 */
public class PasswordLock extends LinearLayout implements View.OnClickListener {

    public interface OnFinishListener {
        /**
         * Called with the full code as soon as its last digit is entered.
         */
        void onFinish(String password);

        void onCancel();
    }

    /**
     * Sets both the number of mask slots drawn and the length at which onFinish fires.
     */
    private static final int PASSWORD_LENGTH = 4;

    private static final String MASK_FILLED = "\u25CF";
    private static final String MASK_EMPTY = "\u25CB";

    /**
     * Negative, so these two keys can share the int tag with the digit keys 0-9 without colliding.
     */
    private static final int KEY_CANCEL = -1;
    private static final int KEY_DELETE = -2;

    /**
     * Key rows from top to bottom: digits by their value, then cancel, 0 and delete.
     */
    private static final int[][] KEYS = {
            {1, 2, 3},
            {4, 5, 6},
            {7, 8, 9},
            {KEY_CANCEL, 0, KEY_DELETE}
    };

    private TextView mTitleView;
    private TextView mCodeView;
    /**
     * The default text colours, captured before any error colour is applied, so that onClick and
     * clear can restore them.
     */
    private ColorStateList mCodeColors;

    private final StringBuilder mCode = new StringBuilder();
    private OnFinishListener mOnFinishListener;

    public PasswordLock(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        mTitleView = new TextView(context);
        mTitleView.setGravity(Gravity.CENTER);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mTitleView.setText(R.string.widget_password_lock_title);
        addView(mTitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mCodeView = new TextView(context);
        mCodeView.setGravity(Gravity.CENTER);
        mCodeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        int padding = dpToPx(12);
        mCodeView.setPadding(0, padding, 0, padding);
        mCodeColors = mCodeView.getTextColors();
        addView(mCodeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for (int[] keyRow : KEYS) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            for (int key : keyRow) {
                // Width 0 with weight 1 makes the three keys of a row split its width equally;
                // each key is 64dp tall.
                row.addView(createKey(context, key), new LayoutParams(0, dpToPx(64), 1));
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        // Draws the first line of PASSWORD_LENGTH empty slots.
        updateCodeView();
    }

    private View createKey(Context context, int key) {
        View keyView;
        if (key == KEY_DELETE) {
            ImageButton button = new ImageButton(context);
            button.setImageResource(android.R.drawable.ic_input_delete);
            button.setContentDescription(context.getString(R.string.widget_password_lock_delete));
            keyView = button;
        } else {
            Button button = new Button(context);
            if (key == KEY_CANCEL) {
                button.setText(android.R.string.cancel);
            } else {
                button.setText(String.valueOf(key));
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            }
            keyView = button;
        }
        // Boxed to an Integer here and unboxed again in onClick to tell which key was hit.
        keyView.setTag(key);
        keyView.setOnClickListener(this);
        return keyView;
    }

    private int dpToPx(int dp) {
        // The cast truncates: 12dp at a density of 1.5 gives 18px, and at 2.625 gives 31px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    private void updateCodeView() {
        StringBuilder masked = new StringBuilder();
        // One slot per code position, separated by spaces: with two digits entered the line is
        // MASK_FILLED twice, then MASK_EMPTY twice.
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            if (i > 0) masked.append(' ');
            masked.append(i < mCode.length() ? MASK_FILLED : MASK_EMPTY);
        }
        mCodeView.setText(masked);
    }

    /**
     * Empties the entry. With showError the empty indicator is drawn in the error colour until the
     * next key is pressed.
     */
    public void clear(boolean showError) {
        mCode.setLength(0);
        if (showError) {
            // A single colour replaces the colour state list until mCodeColors is set back.
            mCodeView.setTextColor(getResources().getColor(R.color.widget_password_lock_error));
        } else {
            mCodeView.setTextColor(mCodeColors);
        }
        updateCodeView();
    }

    public void setOnFinishListener(OnFinishListener listener) {
        mOnFinishListener = listener;
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    @Override
    public void onClick(View v) {
        int key = (Integer) v.getTag();
        mCodeView.setTextColor(mCodeColors);

        // Cancel leaves the entered digits in place; only the listener is told.
        if (key == KEY_CANCEL) {
            if (mOnFinishListener != null) {
                mOnFinishListener.onCancel();
            }
        } else if (key == KEY_DELETE) {
            // Delete on an empty entry does nothing.
            if (mCode.length() > 0) {
                mCode.deleteCharAt(mCode.length() - 1);
                updateCodeView();
            }
        } else if (mCode.length() < PASSWORD_LENGTH) {
            // append(int) adds the key's decimal digit, so key 0 appends the character '0'.
            mCode.append(key);
            updateCodeView();
            // Fires only on the step from three digits to four, so each complete code is reported
            // once; with no listener the full code just stays until clear.
            if (mCode.length() == PASSWORD_LENGTH && mOnFinishListener != null) {
                mOnFinishListener.onFinish(mCode.toString());
            }
        }
    }
}
