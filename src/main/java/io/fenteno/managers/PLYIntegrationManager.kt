/*
 * Sends the given integration identifiers to /user/integrations, keyed by each Attribute's key,
 * through PLYManager's background queue.
 */
package io.fenteno.managers

import io.fenteno.ext.Attribute
import java.util.EnumMap

internal object PLYIntegrationManager {

    fun setAttributes(attributes: EnumMap<Attribute, String>) =
        PLYManager.send("/user/integrations", attributes.entries.associate { it.key.key to it.value })
}
