/*
 * Orders schedule expiry warnings by ascending daysRemaining, so the fewest days remaining sort
 * first.
 */
package com.belririx.apascloud

import com.belririx.apascloud.data.ScheduleExpiryWarning

internal class ScheduleWarningDaysComparator : Comparator<ScheduleExpiryWarning> {
    override fun compare(a: ScheduleExpiryWarning, b: ScheduleExpiryWarning): Int =
        compareValues(a.daysRemaining, b.daysRemaining)
}
