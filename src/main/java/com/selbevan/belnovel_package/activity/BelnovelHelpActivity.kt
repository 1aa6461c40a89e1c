/*
 * Sets up a toolbar screen whose navigation button closes the activity, and puts the help fragment
 * into the toolbar layout's container.
 */
package com.selbevan.belnovel_package.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.selbevan.belnovel_package.R
import com.selbevan.belnovel_package.databinding.ActivityBasetoolbarBinding
import com.selbevan.belnovel_package.fragment.BelnovelHelpFragment
import com.selbevan.belnovel_package.utils.FragmentUtils

/** The help screen of the pairing. */
class BelnovelHelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityBasetoolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolBar)
        binding.toolBar.setNavigationOnClickListener { finish() }
        // Only on a fresh start. After recreation the fragment manager restores the fragment
        // itself, and adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            FragmentUtils.addFragmentWithOutStack(this, BelnovelHelpFragment(), R.id.toolBarContainer)
        }
    }
}
