/*
 * Lets the user choose a time range, kept as startDate and endDate in epoch milliseconds, and
 * returns it to the launching activity. The range comes from the launching intent or from one of
 * three presets (today, yesterday, all), and either end can then be changed in a date and time
 * picker dialog. Each preset and each picker choice updates both button labels through
 * updateTextViews. filterOkay hands the range back with RESULT_OK, while the back key and
 * filterCancel return RESULT_CANCELED with no data.
 */
package com.beltavel.addleads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.beltavel.addleads.utils.Utils;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FilterPickerActivity extends AppCompatActivity {

    /**
     * Both bounds start at -1, meaning "not given"; onCreate replaces them before anything reads
     * them.
     */
    long startDate = -1;
    long endDate = -1;

    TextView title;
    Button startDateView;
    Button endDateView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_picker);

        title = findViewById(R.id.textview_title);
        startDateView = findViewById(R.id.textview_startdate);
        endDateView = findViewById(R.id.textview_enddate);

        if (getIntent().getExtras() != null) {
            startDate = getIntent().getExtras().getLong("startDate", -1);
            endDate = getIntent().getExtras().getLong("endDate", -1);
        }

        // If either bound is missing or negative, the range falls back to everything up to now;
        // passing null keeps the activity open instead of returning at once.
        if (startDate < 0 || endDate < 0 ){
            selectAll(null);
        }else{
            updateTextViews();
        }

        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gatherFilterInfo(gatherFilterInfoStates.START_DATE);
            }
        });

        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gatherFilterInfo(gatherFilterInfoStates.END_DATE);
            }
        });

    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Sets the range from 00:00:00.000 to 23:59:00.000 of the current day; a null view, as from
     * code, only updates the labels.
     */
    public void selectToday(View view){
        Calendar cal;

        //set start date
        cal = Calendar.getInstance();
        cal.setTime(cal.getTime());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        startDate = cal.getTimeInMillis();

        ///set end date
        cal.setTime(cal.getTime());
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        endDate = cal.getTimeInMillis();
        updateTextViews();

        if( view != null){
            // a real click event (not code emulation) finishes the selection
            filterOkay(null);
        }
    }

    public void selectYesterday(View view){
        Calendar cal;

        //set start date
        cal = Calendar.getInstance();
        cal.setTime(cal.getTime());
        // Steps back one day in the year; on the first day of the year the result is 0, which the
        // default lenient Calendar reads as the last day of the previous year.
        cal.set(Calendar.DAY_OF_YEAR, (cal.get(Calendar.DAY_OF_YEAR) - 1) > 0?cal.get(Calendar.DAY_OF_YEAR) - 1:0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        startDate = cal.getTimeInMillis();

        ///set end date
        cal.setTime(cal.getTime());
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        endDate = cal.getTimeInMillis();
        updateTextViews();

        // Only a real view, as passed by a layout click, returns the result straight away.
        if( view != null){
            // a real click event (not code emulation) finishes the selection
            filterOkay(null);
        }
    }

    /**
     * Start 0 is the epoch itself and the end is the current moment, so every earlier timestamp
     * falls inside the range.
     */
    public void selectAll(View view){
        Calendar cal;

        //set start date
        startDate = 0;

        ///set end date
        cal = Calendar.getInstance();
        cal.setTime(cal.getTime());
        endDate = cal.getTimeInMillis();
        updateTextViews();

        if( view != null){
            // a real click event (not code emulation) finishes the selection
            filterOkay(null);
        }
    }

    private void updateTextViews(){
        // Shows the weekday, day and month on one line and the 24-hour time below it.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM\nHH:mm");

        if(startDateView != null)
            startDateView.setText(sdf.format(new Date(startDate)));

        if(endDateView != null)
            endDateView.setText(sdf.format(new Date(endDate)));
    }

    public void filterCancel(View view){
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Writes the range into the launching intent and returns that intent, so the caller gets its
     * own extras back with the two bounds updated.
     */
    public void filterOkay(View view){
        getIntent().putExtra("startDate", startDate);
        getIntent().putExtra("endDate", endDate);
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    /**
     * Picks which bound gatherFilterInfo edits.
     */
    private enum gatherFilterInfoStates{
        START_DATE,
        END_DATE
    }

    /**
     * Opens a picker with 15-minute steps for the chosen bound; a pick that would not keep start
     * strictly before end is refused with a short note, and the old value stays.
     */
    private void gatherFilterInfo(gatherFilterInfoStates state){
        if(state == gatherFilterInfoStates.START_DATE){
            new SingleDateAndTimePickerDialog.Builder(this)
                    .curved()
                    .minutesStep(15)
                    .displayMinutes(true)
                    .displayListener(new SingleDateAndTimePickerDialog.DisplayListener() {
                        @Override
                        public void onDisplayed(SingleDateAndTimePicker picker) {
                        }
                    })
                    .title("    " + getString(R.string.pick_start_dateandtime))
                    .listener(new SingleDateAndTimePickerDialog.Listener() {
                        @Override
                        public void onDateSelected(Date date) {
                            // Equal times are refused too, so start can never reach end.
                            if(date.getTime() < endDate){ // only allow starttime before user set endTime
                                startDate = date.getTime();
                                updateTextViews();
                            }else {
                                Utils.note(getApplicationContext(), getString(R.string.starttime_after_endtime));
                            }
                        }
                    }).display();
        }else if(state == gatherFilterInfoStates.END_DATE){
            new SingleDateAndTimePickerDialog.Builder(this)
                    .curved()
                    .minutesStep(15)
                    .displayMinutes(true)
                    .displayListener(new SingleDateAndTimePickerDialog.DisplayListener() {
                        @Override
                        public void onDisplayed(SingleDateAndTimePicker picker) {
                        }
                    })
                    .title("    " + getString(R.string.pick_end_dateandtime))
                    .listener(new SingleDateAndTimePickerDialog.Listener() {
                        @Override
                        public void onDateSelected(Date date) {
                            // Compared against the current start, so after selectAll an end after
                            // the epoch is accepted.
                            if(date.getTime() > startDate){ // only allow endtime after user set starttime
                                endDate = date.getTime();
                                updateTextViews();
                            }else {
                                Utils.note(getApplicationContext(), getString(R.string.endtime_before_starttime));
                            }
                        }
                    }).display();
        }
    }

}
