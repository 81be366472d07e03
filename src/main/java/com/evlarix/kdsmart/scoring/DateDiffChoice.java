package com.evlarix.kdsmart.scoring;

import android.content.Context;

import com.evlarix.kdsmart.R;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Offsets are whole days relative to today, from -3 to +3.
 */
public enum DateDiffChoice {

    BACK_THREE(R.string.choice_elapsed_days_3d_before_today, -3),
    BACK_TWO(R.string.choice_elapsed_days_2d_before_today, -2),
    BACK_ONE(R.string.choice_elapsed_days_1d_before_today, -1),
    TODAY(R.string.choice_elapsed_days_today, 0),
    PLUS_ONE(R.string.choice_elapsed_days_1d_after_today, 1),
    PLUS_TWO(R.string.choice_elapsed_days_2d_after_today, 2),
    PLUS_THREE(R.string.choice_elapsed_days_3d_after_today, 3);

    public final int resourceId;
    public final int offset;

    private DateDiffChoice(int rid, int offset) {
        this.resourceId = rid;
        this.offset = offset;
    }

    /**
     * Without a Context, no string resources are available, so a signed offset such as "+1" is
     * returned instead.
     */
    public String getChoiceString(Context context) {
        if (context==null) {
            switch (this) {
            case BACK_THREE:return "-3";
            case BACK_TWO:return "-2";
            case BACK_ONE:return "-1";
            case TODAY:return "0";
            case PLUS_ONE:return "+1";
            case PLUS_TWO:return "+2";
            case PLUS_THREE:return "+3";
            default:break;
            }
            return name();
        }
        return context.getString(resourceId);
    }

    private static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;
    /**
     * How many days is endDate after startDate.
     * e.g.
     * startDate = '2012/11/13'
     * endDate   = '2012/11/15' will return 2
     *
     * Note that the time of day of both dates is ignored.
     *
     *
     * @param startDate
     * @param endDate
     * @return the number of whole days from startDate to endDate
     */
    public static int differenceInDays(Date startDate, Date endDate) {
        Calendar c = Calendar.getInstance();

        c.setTime(startDate);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long startMillis = c.getTimeInMillis();

        c.setTime(endDate);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long endMillis = c.getTimeInMillis();

        // Local midnights on either side of a daylight-saving change are not whole 24-hour days
        // apart. For example, two days across a +1 hour change span 47 hours. The offset
        // difference here is +3600000, so startMillis moves back one hour, giving 48 hours and a
        // result of 2 instead of 1.
        final int offsetEndTime = TimeZone.getDefault().getOffset(endMillis);
        final int offsetStartTime = TimeZone.getDefault().getOffset(startMillis);

        int differenceOffset = offsetEndTime - offsetStartTime;

        if (differenceOffset < 0) { // negative so add its size
            startMillis += -differenceOffset;
        }
        else if (differenceOffset > 0) {
            startMillis -= differenceOffset;
        }

        long subtractMillis = endMillis - startMillis;
        // Integer division truncates toward zero.
        int diffInDays = (int)(subtractMillis / MILLISECONDS_PER_DAY);
        return diffInDays;
    }

    /**
     * Increment the given date by nDays
     * Note that the time of day of the startDate is ignored.
     *
     * @param startDate  e.g. '2012/11/13'
     * @param nDays e.g. 2
     * @return e.g. a 'Date' representing '2012/11/15' (with no time component)
     */
    public static Date daysFrom(Date startDate, int nDays) {
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Calendar.add carries over month and year boundaries.
        c.add(Calendar.DATE, nDays);
        return c.getTime();
    }

    /**
     * Returns null when traitValue is more than three days from today. A positive offset means
     * traitValue is after today.
     */
    public static DateDiffChoice findOffsetFromToday(Date traitValue) {
        int daysOffset = DateDiffChoice.differenceInDays(new Date(), traitValue);
        for (DateDiffChoice ddc : DateDiffChoice.values()) {
            if (ddc.offset == daysOffset) {
                return ddc;
            }
        }
        return null;
    }
}
