/*
 * An AppCompatActivity whose onCreate adds nothing beyond the superclass call.
 */
package com.socks.app.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }
}
