package com.quatelin.types;

public class Types {
    // deployment action enum
    public enum EDAction {
        ENABLE,
        DISABLE
    } // end enum

    // ERROR CODENAME ENUM //
    public enum ErrorCode {
        // no Error
        NO_ERROR(0),
        // connection error
        CONNECTION_FAILED(1),
        // license required
        LICENSE_REQUIRED(2),
        // Invalid License
        INVALID_LICENSE(3),
        // Dependency unavailable
        DEPENDENCY_UNAVAILABLE(4),
        // CORE could not be found
        CORE_UNAVAILABLE(5),
        // CORE CONFIG file could not be found
        CORECFG_UNAVAILABLE(6),
        // Decryption error
        DECRYPTION(7),
        // Encryption error
        ENCRYPTION(8),
        // Reflection error
        REFLECTION(9),
        // Config Install Failed
        CONFIG_INSTALL(10),
        // Required Dependency install failed
        REQ_DEPENDENCY_INS_FAILED(11),
        // JMF Install Failed
        JMF_INSTALL(12),
        // Core Install Failed
        CORE_INSTALL(13),
        // No Available Drives Install Failed
        NO_AVAILABLE_DRIVES(14),
        // Vendor Resource Install Failed
        VENDOR_RESOURCE(15),
        // Language Failure
        LANGUAGE(16),
        // Tag Missing
        TAG_MISSING(17),
        // Admin Required
        ADMIN_REQUIRED(18),
        // Already Installed
        ALREADY_INSTALLED(19),
        // JAVA Install failed
        JAVA_INSTALL(20),
        // User canceled
        USER_CANCELED(21);

        /**
         * Integer value of Enumeration
         */
        public final int value;

        /**
         * The codes run 0 to 21 in declaration order. Keep them unique when adding constants,
         * since value is what gets reported.
         */
        ErrorCode(int ivalue) {
            this.value = ivalue;
        } // end constructor
    } // end enum

    // PROCESS TYPE ENUM //
    public enum ProcessType {
        SYNCHRONOUS, ASYNCHRONOUS
    } // end enum

    // PROCESS RETURN TYPE //
    public enum ProcessReturnType {
        PID, EXITVALUE, HANDLE
    } // end enum

    // Search Type //
    public enum SearchType {
        // exact case
        EXACT,
        // matches string exactly but ignores case
        EXACT_NOCASE,
        // any string that contains searchterm
        CONTAINS
    } // end enum

    // Service State //
    public enum ServiceState {
        /**
         * ANY is 0. The others carry the same numbers as the Windows service control manager
         * states, and getIntState exposes them.
         */
        ANY(0),
        STOPPED(1),
        START_PENDING(2),
        STOP_PENDING(3),
        RUNNING(4),
        CONTINUE_PENDING(5),
        PAUSE_PENDING(6),
        PAUSED(7);
        private final int val;

        ServiceState(int ivalue) {
            this.val = ivalue;
        } // end constructor

        public int getIntState() {
            return val;
        } // end function
    } // end enum

    /**
     * There are no explicit codes, so ordinal and compareTo follow declaration order: SYSTEM 0,
     * USER_ADMIN 1, USER 2.
     */
    public enum AccessLevel {
        SYSTEM,
        USER_ADMIN,
        USER,
    } // end enum
} // end class
