/*
 * Turns the string extra into a peripheral type and gets the matching peripheral model from
 * BelnovelUtils. It then hands the model's filtered past and full peripheral lists, the type and
 * both origin flags to a SelectedPeripheralFragment through its arguments. The toolbar shows the
 * type's name resource, and its navigation button closes the screen.
 */
package com.selbevan.belnovel_package.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.selbevan.belnovel_package.R
import com.selbevan.belnovel_package.databinding.ActivityBasetoolbarBinding
import com.selbevan.belnovel_package.fragment.SelectedPeripheralFragment
import com.selbevan.belnovel_package.helper.VitalsHelper
import com.selbevan.belnovel_package.utils.BelnovelUtils
import com.selbevan.belnovel_package.utils.FragmentUtils
import com.selbevan.belnovel_package.utils.IntentKey

/**
 * The peripheral list of the vital that the "type" extra names: its recent and all devices.
 */
class SelectedPeripheralActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityBasetoolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolBar)
        binding.toolBar.setNavigationOnClickListener { finish() }

        // Runs only on a fresh start. On recreation the fragment manager restores the fragment
        // together with the arguments it was given here.
        if (savedInstanceState == null) {
            val type = VitalsHelper.getSelectedPeripheralType(intent.getStringExtra("type"))
            val model = BelnovelUtils.getPeripheralModel(type, this)
            supportActionBar?.setTitle(type.nameResourceID)
            val fragment = SelectedPeripheralFragment()
            fragment.arguments = Bundle().apply {
                // The flags are copied from this activity's intent, defaulting to false, so the
                // fragment sees the same origin that the caller passed.
                putBoolean(IntentKey.IS_FROM_GUIDED_DASHBOARD, intent.getBooleanExtra(IntentKey.IS_FROM_GUIDED_DASHBOARD, false))
                putBoolean(IntentKey.IS_FROM_MANAGED_DEVICES, intent.getBooleanExtra(IntentKey.IS_FROM_MANAGED_DEVICES, false))
                putSerializable(IntentKey.PAST_PERIPHERAL_LIST, model.filteredPastPeripheralList)
                putSerializable(IntentKey.PERIPHERAL_LIST, model.filteredPeripheralList)
                putSerializable(IntentKey.PERIPHERAL_TYPE, type)
            }
            FragmentUtils.addFragmentWithOutStack(this, fragment, R.id.toolBarContainer)
        }
    }
}
