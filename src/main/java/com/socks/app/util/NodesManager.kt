/*
 * Reads a JSON array of nodes from the app's assets, parses it into NodeBean objects and registers
 * one Profile per node with ProfileManager. initNodes drives the flow and returns the parsed list.
 * A missing or unreadable asset gives an empty list and no profiles. Every call to initNodes
 * passes each node to ProfileManager.createProfile again.
 */
package com.socks.app.util

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.socks.app.bean.NodeBean
import com.tikchat.westvpn.core.database.Profile
import com.tikchat.westvpn.core.database.ProfileManager

object NodesManager {
    private const val NODE_FILE = "node_list.json"
    fun initNodes(context: Context): MutableList<NodeBean> {
        val jsonString = readNodeListFromAsset(context)
        Log.d("NodesManager", "----------${jsonString?.length}")
        val tempList:MutableList<NodeBean>
        if (!TextUtils.isEmpty(jsonString)) {
            // Parsing is not inside a try block, so malformed JSON throws out of initNodes before
            // any profile is created.
            tempList = Gson().fromJson(
                jsonString,
                object : TypeToken<List<NodeBean>>() {}.type
            )
            for (node in tempList) {
                val profile = createProfile(
                    node.name,
                    node.host,
                    node.remotePort,
                    node.password,
                    node.method
                )
                ProfileManager.createProfile(profile)
            }

        } else {
            tempList = mutableListOf()
        }
        return tempList
    }

    /**
     * Copies the five node fields onto a new Profile and leaves every other Profile field at its
     * default.
     */
    private fun createProfile(
        name: String,
        host: String,
        port: Int,
        password: String,
        method: String
    ): Profile {
        val profile = Profile()
        profile.name = name
        profile.host = host
        profile.remotePort = port
        profile.password = password
        profile.method = method
        return profile
    }

    /**
     * Returns null when the asset cannot be opened or read, after printing the stack trace; use
     * closes the reader either way.
     */
    fun readNodeListFromAsset(context: Context): String? {
        var jsonStr: String? = null
        try {
            val bufferedReader =
                context.applicationContext.assets.open(NODE_FILE).bufferedReader()
            jsonStr = bufferedReader.use { it.readText() }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return jsonStr
    }
}
