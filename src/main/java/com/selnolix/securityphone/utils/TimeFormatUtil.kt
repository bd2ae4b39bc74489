/*
 * Formats epoch times and second counts as text and parses timestamp text back to milliseconds;
 * the pattern constants are meant for formatTime's pattern argument.
 */
package com.selnolix.securityphone.utils

import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeFormatUtil {
    const val yyyyMMdd = "yyyy-MM-dd"
    const val yyyyMMddHHmmss = "yyyy-MM-dd HH:mm:ss"
    const val HHmmss = "HH:mm:ss"

    fun formatTime(
        time: Long,
        pattern: String = yyyyMMddHHmmss
    ): String {
        var timeMil = time
        // A 10-digit value is taken as epoch seconds and gets three zeros appended, so 1700000000
        // becomes 1700000000000; any other length passes through as milliseconds.
        if (time.toString().length == 10) {
            timeMil = (time.toString() + "000").toLong()
        }
        val simpleDf = SimpleDateFormat(pattern, Locale.CHINA)
        return simpleDf.format(Date(timeMil))
    }

    fun formatTimeToLong(time: String): Long {
        // Accepts the text forms that Timestamp.valueOf does, read in the default time zone; any
        // other text throws IllegalArgumentException.
        return Timestamp.valueOf(time).time
    }

    fun formatSecond(s: Long): String {
        var second = s % 60
        var minute = s / 60
        // hour comes from the unreduced minutes and is then wrapped at 24, so 90000 seconds shows
        // as "01:00:00".
        var hour = minute / 60
        if (minute >= 60) {
            minute %= 60
        }
        if (hour >= 24) {
            hour %= 24
        }
        // Each field has two digits: 5 gives "00:00:05", 60 gives "00:01:00" and 3661 gives
        // "01:01:01".
        val secondStr = second.toString().padStart(2, '0')
        val minuteStr = minute.toString().padStart(2, '0') + ":" + secondStr
        return if (hour > 0) {
            hour.toString().padStart(2, '0') + ":" + minuteStr
        } else {
            "00:$minuteStr"
        }
    }
}
