package form.ncore.runtime

/** State reported by the configuration wizard (sent as the ordinal). */
enum class DeviceConfigurationState { NotConfigured, InProgress, Configured, Error }

/** Device state answered to a configuration state request (sent as the ordinal). */
enum class DeviceState { NotReady, Ready, Error }
