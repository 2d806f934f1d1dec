/*
 * Converts millisecond values into display strings.
 */
package com.socks.app.util

import java.text.SimpleDateFormat
import java.util.Date

fun timeStamp2DateStr(timeStamp: Long): String {
    val date = Date(timeStamp)
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)
}

/**
 * For example, 3725000 ms is 3725 s, which gives hour 1, minute 2, sec 5 and "01:02:05"; hours are
 * not wrapped at 24.
 */
fun formatTimeStr(time: Long): String {
    var secondsLeft = time / 1000
    val hour = secondsLeft / (60 * 60)
    secondsLeft -= hour * (60 * 60)
    val minute = secondsLeft / 60
    val sec = secondsLeft - (minute * 60)
    return String.format("%02d:%02d:%02d", hour, minute, sec)
}
