/*
 * Shows a date picker dialog fragment and reports the chosen date through a VLResHandler. Each
 * show overload feeds the one that takes year, month and day. That overload clamps month and day,
 * stores them with the handler in the fields, and shows the fragment. onCreateDialog reads those
 * fields. A chosen date reaches the handler as int[]{year, month, day}, with a zero-based month as
 * Calendar uses. A cancel reaches it as error -1. The string overload wraps the caller's handler
 * so the result arrives as a formatted string and epoch seconds.
 */
package com.yy.yyalbum.vl;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class VLDatePicker extends DialogFragment {

    /**
     * Filled by show before the dialog exists; onCreateDialog builds the picker from these values.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private boolean mLimitMaxDate;
    private VLResHandler mResHandler;

    public static void show(FragmentActivity activity, String timeStr,
                            String dateformat, VLResHandler resHandler) {
        show(activity, false, timeStr, dateformat, resHandler);
    }
    
    public static void show(FragmentActivity activity, final boolean limitMaxDate, 
            String datestr, String dateformat, final VLResHandler resHandler){

        final SimpleDateFormat format = new SimpleDateFormat(dateformat, Locale.getDefault());
        final Calendar calendar = Calendar.getInstance();
        // If datestr does not parse, the exception is ignored and the calendar keeps the current
        // time, so the picker opens on today.
        try {
            calendar.setTime(format.parse(datestr));
        } catch (ParseException e) {
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        VLDatePicker.show(activity, limitMaxDate, year, month, day,
                new VLResHandler(0) {
                    @Override
                    protected void handler(boolean success) {
                        if (!success) {
                            if (resHandler != null) {
                                // Failures are not converted: the caller's handler is given this
                                // wrapper.
                                resHandler.handler(this);
                            }
                            return;
                        }

                        if (resHandler != null) {
                            int[] date = (int[]) param();
                            int year = date[0];
                            int month = date[1];
                            int day = date[2];

                            // Only year, month and day are replaced. The time of day stays as
                            // parsed, or as the current time if parsing failed. Example: month
                            // index 2 formats as the third month.
                            calendar.set(year, month, day);
                            String timeStr = format.format(calendar.getTime());
                            // Milliseconds divided by 1000 give whole seconds since the epoch,
                            // passed as the second string.
                            long timeLong = calendar.getTime().getTime() / 1000;
                            String timeLongStr = String.valueOf(timeLong);
                            resHandler.setParam(new String[] { timeStr, timeLongStr });
                            resHandler.handlerSuccess();
                        }
                    }
                });
    }
    
    public static void show(FragmentActivity activity, VLResHandler resHandler){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        show(activity, year, month, day, resHandler);
    }

    public static void show(FragmentActivity activity, int year, int month,
            int day, VLResHandler resHandler) {
        show(activity, false, year, month, day, resHandler);
    }
    
    public static void show(FragmentActivity activity, boolean limitMaxDate, int year, int month,
            int day, VLResHandler resHandler) {
        VLDatePicker picker = new VLDatePicker();
        // Month is clamped to 0..11 and day to 1..31. Day is not checked against the length of the
        // month.
        if(month <0){
            month = 0;
        }
        if(month >11){
            month = 11;
        }
        if(day <1){
            day = 1;
        }
        if(day > 31){
            day = 31;
        }
        picker.mYear = year;
        picker.mMonth = month;
        picker.mDay = day;
        picker.mResHandler = resHandler;
        picker.mLimitMaxDate = limitMaxDate;
        // Keeps this instance, with its fields and handler, when the activity is recreated.
        // onDestroyView relies on this flag.
        picker.setRetainInstance(true);
        picker.show(activity.getSupportFragmentManager(),
                VLDatePicker.class.getName());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialog datePickerDialog;

        final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month,
                    int date) {
                if(mResHandler!=null)
                {
                    mResHandler.setParam(new int[]{year, month, date});
                    mResHandler.handlerSuccess();
                }
            }
        };

        Context context = VLDialog.getThemeContext(getActivity());
        datePickerDialog = new DatePickerDialog(context, listener, mYear,
                mMonth, mDay) {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    VLDatePicker.this.onCancel(dialog);
                } else {
                    super.onClick(dialog, which);
                }
            }
        };
        // The dialog is its own listener here, so the overridden onClick handles this button.
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                datePickerDialog);

        // A touch outside does not close the dialog. Back still cancels, which also reaches
        // onCancel.
        datePickerDialog.setCanceledOnTouchOutside(false);
        datePickerDialog.setCancelable(true);

        // getDatePicker and the date limits need Honeycomb or later. Older devices get no range.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            DatePicker datePicker = datePickerDialog.getDatePicker();
            Calendar c = Calendar.getInstance();
            
            // clear zeroes the time fields, so the minimum is midnight at the start of the first
            // allowed day.
            c.clear();
            c.set(1920, 0, 1);
            datePicker.setMinDate(c.getTimeInMillis());
            
            // With limitMaxDate, no future date can be picked. Otherwise the range ends on the
            // last day of 2037.
            if(mLimitMaxDate){
                datePicker.setMaxDate(System.currentTimeMillis());
            }else{
                c.set(2037, 11, 31);
                datePicker.setMaxDate(c.getTimeInMillis());
            }
            
        }

        return datePickerDialog;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // For a retained fragment, the dismiss message is cleared so tearing down the view
            // does not dismiss the dialog. This lets the picker survive a configuration change.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(mResHandler!=null){
            // Cancellation is reported as an error with code -1.
            mResHandler.handlerError(-1, "user canceled");    
        }
    }
}
