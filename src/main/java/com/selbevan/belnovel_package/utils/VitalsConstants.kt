/*
 * Shared string keys for vital types, measurement units and stored or passed values. VitalsHelper
 * compares six of the TAG_ values case-insensitively to choose a PeripheralType.
 */
package com.selbevan.belnovel_package.utils

object VitalsConstants {

    /**
     * Movement, SkinTemperature and Activity have no branch in VitalsHelper, so they resolve to
     * HEART_RATE_MONITOR.
     */
    const val TAG_ACTIVITY_LEVEL = "Movement"
    const val TAG_HEARTRATE = "HeartRate"
    const val TAG_TEMPERATURE = "Temperature"
    const val TAG_BLOODPRESSURE = "BloodPressure"
    const val TAG_BLOOD_SUGAR = "BloodSugar"
    const val TAG_SKIN_TEMPERATURE = "SkinTemperature"
    const val TAG_OXYGEN = "Oxygen"
    const val TAG_ACTIVITY = "Activity"
    const val TAG_WEIGHT = "Weight"
    /**
     * Utils.convertMilliMolesToMilliGram converts between these units by multiplying by 18, so 5.5
     * mmol/L becomes 99.0 mg/dL.
     */
    const val MEASUREMENT_UNIT_BLOODSUGAR_IN_MGDL = "mg/dL"
    const val MEASUREMENT_UNIT_BLOODSUGAR_IN_MMOL = "mmol/L"
    const val TAG_BP_DIASTOLIC = "BloodPressure_Diastolic"
    const val TAG_BP_SYSTOLIC = "BloodPressure_Systolic"

    const val IS_FROM_DASHBOARD = "isFromDashboard"
    const val KEY_GUIDANCE = "guidances"
    /**
     * Same text as IntentKey.PERIPHERAL, so both keys address the same entry in one bundle.
     */
    const val KEY_PERIPHERAL = "peripheral"
    const val KEY_VITAL = "vitals"
    const val KEY_ISPAIRED = "ispaired"
    const val KEY_GRAPH = "title"
    const val KEY_GRAPH_DETAILS = "graph"
    const val KEY_BP_SYSTOLIC = "bloodpressure_systolic"
    const val KEY_BP_DIASTOLIC = "bloodpressure_diastolic"
    const val BELNOVEL_RESULT = "belnovel_result"
    const val BELNOVEL_METHOD = "result"
    const val VALICDIC_GLUCOSE_METER = "Glucose Meter"
    const val VITAL_SOURCE_BLUETOOTH = "bluetooth"
    const val UNIT_MEASUREMENT_METRIC = "metric"
    const val UNIT_MEASUREMENT_STANDARD = "standard"
    const val VITAL_GRAPH = "vital"
    const val LABS_GRAPH = "lab"
}
