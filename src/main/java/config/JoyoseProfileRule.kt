/*
 * Lists the two profile rules and the text stored for each.
 */
package config

/**
 * What is done with Joyose's profiles; value is the string stored in preference_joyose_profile_rule.
 */
enum class JoyoseProfileRule(val value: String) {
    BLOCK_ALL("block_all"),
    KEEP_ALL("keep_all")
}
