// Stand-in for the SingleDateAndTimePicker library's dialog: a Builder that shows a
// SingleDateAndTimePicker in an AlertDialog and hands the picked Date to a Listener on OK.
package com.github.florent37.singledateandtimepicker.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ScrollView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import java.util.Date;

public class SingleDateAndTimePickerDialog {

    public interface Listener {
        void onDateSelected(Date date);
    }

    public interface DisplayListener {
        void onDisplayed(SingleDateAndTimePicker picker);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private int minutesStep = 1;
        private boolean displayMinutes = true;
        private Listener listener;
        private DisplayListener displayListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** The wheel look of the library; the platform pickers have their own look, so no effect. */
        public Builder curved() {
            return this;
        }

        public Builder minutesStep(int step) {
            minutesStep = step;
            return this;
        }

        public Builder displayMinutes(boolean display) {
            displayMinutes = display;
            return this;
        }

        public Builder displayListener(DisplayListener l) {
            displayListener = l;
            return this;
        }

        public Builder title(String t) {
            title = t;
            return this;
        }

        public Builder listener(Listener l) {
            listener = l;
            return this;
        }

        /** Shows the dialog; OK hands the picked date to the listener, cancel closes it. */
        public void display() {
            final SingleDateAndTimePicker picker = new SingleDateAndTimePicker(context);
            picker.setStepMinutes(minutesStep);
            picker.setDisplayMinutes(displayMinutes);
            ScrollView scroll = new ScrollView(context);
            scroll.addView(picker);
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(scroll)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) listener.onDateSelected(picker.getDate());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            if (displayListener != null) displayListener.onDisplayed(picker);
        }
    }
}
