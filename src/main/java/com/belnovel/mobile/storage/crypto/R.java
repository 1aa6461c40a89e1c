package com.belnovel.mobile.storage.crypto;

/**
 * Defines resource identifiers.
 */
public final class R {
    private R() {
    }

    /**
     * Inner class to define boolean resource identifiers.
     */
    public static final class bool {
        public static int enable_system_alarm_service_default = 0x7f040004;

        public static int enable_system_foreground_service_default = 0x7f040005;

        public static int enable_system_job_service_default = 0x7f040006;

        public static int workmanager_test_configuration = 0x7f04000a;

        private bool() {
        }
    }

    /**
     * Inner class to define string resource identifiers.
     */
    public static final class string {
        public static int APIErrorCodeInvalidRecordType = 0x7f130000;

        public static int APIErrorCodeInvalidRecords = 0x7f130001;

        public static int APIErrorCodeMismatchedRecordTypes = 0x7f130002;

        public static int APIErrorCodeMissingRecord = 0x7f130003;

        public static int APIErrorCodeMissingRecordID = 0x7f130004;

        public static int androidx_startup = 0x7f130037;

        public static int app_name = 0x7f130038;

        private string() {
        }
    }
}
