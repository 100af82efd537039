/*
 * Enums decoded from paywall template JSON, whose lowercase constant names match the JSON strings.
 * It also holds the attribute keys sent to /user/integrations.
 */
package io.fenteno.ext

import kotlinx.serialization.Serializable

@Serializable
enum class ActionType {
    close, login, navigate, purchase, restore, select_plan, select_presentation, open_presentation, open_placement, promo_code
}

/**
 * The value is the key of a component's styles.
 */
@Serializable
enum class ComponentState(val value: String) {
    normal("normal"), selected("selected"), highlighted("highlighted"), focused("focused"), loading("loading"), disabled("disabled")
}

@Serializable
enum class Direction {
    vertical, horizontal
}

/**
 * Integration identifiers pushed to the user profile.
 */
enum class Attribute(val key: String) {
    AMPLITUDE_USER_ID("amplitude_user_id"),
    AMPLITUDE_DEVICE_ID("amplitude_device_id"),
    FIREBASE_APP_INSTANCE_ID("firebase_app_instance_id"),
    ONESIGNAL_PLAYER_ID("onesignal_player_id"),
    ADJUST_ID("adjust_id"),
    APPSFLYER_ID("appsflyer_id"),
    MIXPANEL_DISTINCT_ID("mixpanel_distinct_id")
}

@Serializable
enum class DistributionType {
    /**
     * Has no SerialName, so JSON values must be these exact uppercase names.
     */
    RENEWING_SUBSCRIPTION, NON_RENEWING_SUBSCRIPTION, CONSUMABLE, NON_CONSUMABLE, UNKNOWN
}
