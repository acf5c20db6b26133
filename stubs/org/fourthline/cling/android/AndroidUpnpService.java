/*
 * Stand-in for Cling's Android layer, which jUPnP does not have: the binder interface that
 * AndroidUpnpServiceImpl hands to the app, giving its jUPnP registry and control point.
 */
package org.fourthline.cling.android;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

/**
 * Cling's interface also has get() and getConfiguration(); this one offers only the registry and
 * the control point.
 */
public interface AndroidUpnpService {

    Registry getRegistry();

    ControlPoint getControlPoint();
}
