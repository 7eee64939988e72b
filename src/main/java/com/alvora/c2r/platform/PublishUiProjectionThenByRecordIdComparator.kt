/*
 * Takes a delivery fact's previous hop from its intended recipient, yielding null unless that
 * recipient is a node endpoint.
 */
package com.alvora.c2r.platform

import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint

internal fun previousHopFromFact(fact: DeliveryFact): NodeId? {
    return (fact.intendedRecipient as? OperationalEndpoint.Node)?.nodeId
}
