// Stand-in for BLESSED (com.welie.blessed, not served): the enums the app's encoder manager uses,
// with only the values this stand-in reports.
package com.welie.blessed

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING }

enum class GattStatus { SUCCESS, READ_NOT_PERMITTED, WRITE_NOT_PERMITTED, REQUEST_NOT_SUPPORTED, ERROR }

enum class HciStatus { SUCCESS, CONNECTION_TIMEOUT, REMOTE_USER_TERMINATED_CONNECTION, CONNECTION_FAILED_ESTABLISHMENT }

enum class ScanFailure { ALREADY_STARTED, APPLICATION_REGISTRATION_FAILED, INTERNAL_ERROR, FEATURE_UNSUPPORTED }

enum class WriteType { WITH_RESPONSE, WITHOUT_RESPONSE }

enum class ConnectionPriority { BALANCED, HIGH, LOW_POWER }
