/*
 * Supplies the Guice module that wires the stats collector. It binds the collector, the node
 * pollers, the scheduler, discovery, the HTTP client helpers, the auxiliary scheduler and the
 * configuration API, all as singletons except the exception handler.
 */
package com.solrafen.statscollector;

import com.solrafen.statscollector.api.ConfigurationApi;
import com.solrafen.statscollector.api.impl.ConfigurationApiImpl;
import com.solrafen.statscollector.auxiliary.AuxiliaryTaskScheduler;
import com.solrafen.statscollector.discovery.NodeDiscoveryServiceImpl;
import com.solrafen.statscollector.http.HttpClientAuthenticationRegistry;
import com.solrafen.statscollector.http.HttpClientProvider;
import com.solrafen.statscollector.nodepoller.rest.QueryRestApiNodePoller;
import com.solrafen.statscollector.nodepoller.rest.TransferStatsNodePoller;
import com.solrafen.statscollector.scheduler.DbBasedPollScheduler;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;

public final class StatsCollectorFactory
{
    public static Module createGuiceModule()
    {
        return new GuiceModule();
    }

    public static class GuiceModule extends AbstractModule
    {
        @Override
        protected void configure()
        {
            bind(StatsCollector.class).in(Scopes.SINGLETON);
            // Multibinder gathers both pollers into an injectable Set of NodePoller, so adding a
            // poller means adding one more binding here.
            Multibinder<NodePoller> nodePollerBinder = Multibinder.newSetBinder(binder(), NodePoller.class);
            nodePollerBinder.addBinding().to(QueryRestApiNodePoller.class).in(Scopes.SINGLETON);
            nodePollerBinder.addBinding().to(TransferStatsNodePoller.class).in(Scopes.SINGLETON);
            bind(NodePollerFactory.class).in(Scopes.SINGLETON);
            // Injecting PollScheduler, NodeDiscoveryService or ConfigurationApi yields the single
            // bound implementation named on each line.
            bind(PollScheduler.class).to(DbBasedPollScheduler.class).in(Scopes.SINGLETON);
            bind(NodeDiscoveryService.class).to(NodeDiscoveryServiceImpl.class).in(Scopes.SINGLETON);
            // Left unscoped, so Guice creates a fresh handler at each injection point; it holds
            // only the config.
            bind(PersistenceExceptionHandler.class);
            bind(HttpClientAuthenticationRegistry.class).in(Scopes.SINGLETON);
            bind(HttpClientProvider.class).in(Scopes.SINGLETON);
            bind(AuxiliaryTaskScheduler.class).in(Scopes.SINGLETON);
            bind(ConfigurationApi.class).to(ConfigurationApiImpl.class).in(Scopes.SINGLETON);

        }
    }
}
