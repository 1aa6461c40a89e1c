/*
 * Holds two nullable peripheral lists, both null until a caller assigns them; no logic.
 */
package com.selbevan.belnovel.belnovel.model

import com.belnovel.mobile.Peripheral

import java.util.ArrayList

class PeripheralModel {
    var filteredPeripheralList: ArrayList<Peripheral>?=null
    var filteredPastPeripheralList: ArrayList<Peripheral>?=null

}
