/*
 * Activity that only inflates R.layout.activity_main in onCreate, holding no state or logic.
 */
package com.selbevan.belnovel_package

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
