package com.socks.app.util

import java.text.SimpleDateFormat
import java.util.Date

fun timeStamp2DateStr(timeStamp: Long): String {
    val date = Date(timeStamp)
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)
}

/**
 * 3,725,000 ms gives 01:02:05; hours keep counting past 24.
 */
fun formatTimeStr(time: Long): String {
    val second = time / 1000
    var hasLeft = second
    val hour = (hasLeft) / (60 * 60)
    hasLeft -= hour * (60 * 60)
    val minute = hasLeft / 60
    val sec = (hasLeft) - (minute * 60)
    return String.format("%02d:%02d:%02d", hour, minute, sec)
}
