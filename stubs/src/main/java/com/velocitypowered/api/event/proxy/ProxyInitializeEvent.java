// Stand-in for Velocity's ProxyInitializeEvent (its API is not on Maven Central).
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
