/*
 * Resolves one target node and returns the delay in milliseconds before the next resolution.
 */
package com.solrafen.statscollector.discovery;

import com.solrafen.statscollector.config.TargetNodeConfig;

public interface NodeResolver
{
  long resolve(TargetNodeConfig p_TargetNodeConfig);
}
