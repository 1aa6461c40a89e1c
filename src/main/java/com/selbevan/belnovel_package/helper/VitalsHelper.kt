/*
 * Maps a vital-sign key string to the PeripheralType used to pick a device, comparing it
 * case-insensitively against the tag constants in VitalsConstants.
 */
package com.selbevan.belnovel_package.helper

import com.selbevan.belnovel_package.model.PeripheralType
import com.selbevan.belnovel_package.utils.VitalsConstants.TAG_BLOODPRESSURE
import com.selbevan.belnovel_package.utils.VitalsConstants.TAG_BLOOD_SUGAR
import com.selbevan.belnovel_package.utils.VitalsConstants.TAG_HEARTRATE
import com.selbevan.belnovel_package.utils.VitalsConstants.TAG_OXYGEN
import com.selbevan.belnovel_package.utils.VitalsConstants.TAG_TEMPERATURE
import com.selbevan.belnovel_package.utils.VitalsConstants.TAG_WEIGHT

object VitalsHelper {

    /**
     * Checks the tags in a fixed order and returns the first match, so "weight" or "WEIGHT" both
     * give WEIGHT_SCALE. A null key, or any key with no branch here (for example "Movement"),
     * falls through to HEART_RATE_MONITOR rather than failing.
     */
    fun getSelectedPeripheralType(vitalKey:String?) : PeripheralType{
        if (vitalKey.equals(TAG_WEIGHT , ignoreCase = true)){
            return PeripheralType.WEIGHT_SCALE
        }else if(vitalKey.equals(TAG_BLOODPRESSURE, ignoreCase = true)){
            return PeripheralType.BLOOD_PRESSURE_MONITOR
        }else if(vitalKey.equals(TAG_BLOOD_SUGAR, ignoreCase = true)){
            return PeripheralType.GLUCOSE_METER
        }else if(vitalKey.equals(TAG_HEARTRATE, ignoreCase = true)){
            return PeripheralType.HEART_RATE_MONITOR
        }else if(vitalKey.equals(TAG_OXYGEN, ignoreCase = true)){
            return PeripheralType.PULSE_OXIMETER
        }else if(vitalKey.equals(TAG_TEMPERATURE, ignoreCase = true)){
            return PeripheralType.THERMOMETER
        }else{
            return PeripheralType.HEART_RATE_MONITOR
        }
    }
}
