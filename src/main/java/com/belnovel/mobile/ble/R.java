package com.belnovel.mobile.ble;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int enable_system_alarm_service_default = 2130968580;
        public static int enable_system_foreground_service_default = 2130968581;
        public static int enable_system_job_service_default = 2130968582;
        public static int workmanager_test_configuration = 2130968586;

        private bool() {
        }
    }

    public static final class string {
        public static int androidx_startup = 2131951671;
        public static int app_name = 2131951672;
        public static int APIErrorCodeInvalidRecordType = 2131951616;
        public static int APIErrorCodeInvalidRecords = 2131951617;
        public static int APIErrorCodeMismatchedRecordTypes = 2131951618;
        public static int APIErrorCodeMissingRecord = 2131951619;
        public static int APIErrorCodeMissingRecordID = 2131951620;
        public static int AuthorizationNewUserUrl = 2131951621;
        public static int BluetoothTurnedOff = 2131951622;
        public static int CommunicationFailure = 2131951623;
        public static int ConnectionFailure = 2131951624;
        public static int ConnectionTimeout = 2131951625;
        public static int Duplicate = 2131951626;
        public static int InvalidPermissions = 2131951627;
        public static int NoReading = 2131951628;
        public static int NoUser = 2131951629;
        public static int PairingFailure = 2131951630;
        public static int ReadingTimeout = 2131951631;
        public static int BelnovelErrorInvalidPin = 2131951632;
        public static int BelnovelErrorNone = 2131951633;
        public static int BelnovelErrorUnknown = 2131951634;
        public static int error_code_cancelled = 2131951722;
        public static int invalid_license = 2131951749;
        public static int location_off = 2131951753;

        private string() {
        }
    }
}
