/*
 * Supplies a new MainFragment from createFragment to its SingleFragmentActivity base; onCreate
 * only calls through to the superclass.
 */
package com.dalteto.android.tumblrdownloader

import android.os.Bundle
import android.support.v4.app.Fragment

class MainActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return MainFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
