package com.syritra.westvpn.ads.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.text.TextUtils
import java.io.BufferedReader
import java.io.FileReader

internal object ProcessUtils {
    /**
     * Determine whether the current process is the main process.
     *
     * @param context [Context]
     * @return process status
     */
    fun isMainProcess(context: Context): Boolean {
        val appContext = context.applicationContext
        val mainProcessName = appContext.packageName
        val processName = getProcessName(appContext, Process.myPid())
        // A null name counts as the main process, so a failed lookup still lets the caller
        // initialize.
        return processName == null || TextUtils.equals(processName, mainProcessName)
    }

    /**
     * Gets the name of the process with the given pid
     *
     * @param appContext [Context]
     * @param pid        Process id
     * @return Process Name
     */
    private fun getProcessName(appContext: Context, pid: Int): String? {
        val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // This list can be null; then the name is read from /proc instead.
        val procInfo = am.runningAppProcesses
        if (procInfo == null) {
            var cmdLineReader: BufferedReader? = null
            var reader: FileReader? = null
            try {
                reader = FileReader("/proc/$pid/cmdline")
                cmdLineReader = BufferedReader(reader)
                // cmdline holds NUL-separated arguments with no newline, so the trim strips the
                // trailing NULs. An empty file gives null, which throws and ends in the null
                // return.
                val processName = cmdLineReader.readLine()
                return processName.trim { it <= ' ' }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (cmdLineReader != null) {
                    try {
                        cmdLineReader.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                if (reader != null) {
                    try {
                        reader.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            return null
        }
        // No matching pid also yields null, again treated as the main process.
        for (info in procInfo) {
            if (info.pid == pid) {
                return info.processName
            }
        }
        return null
    }
}
