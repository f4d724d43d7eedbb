/*
 * Two string constants, exposed to Java through the class ProfileSettingKt.
 */
@file:JvmName("ProfileSettingKt")

package `in`.miriren.tvusage.database

const val PROFILE_SETTING_NAME_PIN = "PIN"
const val PROFILE_SETTING_SCREEN_TIME_BLOCK_MODE = "SCREEN_TIME_BLOCK_MODE"
