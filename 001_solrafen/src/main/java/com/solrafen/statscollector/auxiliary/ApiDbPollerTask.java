/*
 * Timer task that fetches pending API commands from the datastore and applies them through the
 * configuration API. Each poll takes the next batch from the datastore and runs its commands in
 * array order. Each command is parsed from JSON into a container, dispatched to an add or remove
 * call, and then reported back to the datastore as either completed or failed with a message.
 */
package com.solrafen.statscollector.auxiliary;

import com.solrafen.statscollector.Datastore;
import com.solrafen.statscollector.api.ConfigurationApi;
import com.solrafen.statscollector.api.JsonProcessor;
import com.solrafen.statscollector.api.db.ApiCommandContainer;
import com.solrafen.statscollector.api.model.ApiException;
import com.solrafen.statscollector.config.StatsCollectorConfig;
import com.solrafen.statscollector.data.ApiCommand;
import com.castify.common.slf4j.LogHelper;
import com.google.inject.Inject;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Poll the DB for API commands and perform them.
 */
class ApiDbPollerTask extends TimerTask {
    private static final Logger LOG = LoggerFactory.getLogger(ApiDbPollerTask.class);

    private final StatsCollectorConfig m_Config;
    private final Datastore m_Datastore;
    private final ConfigurationApi m_ConfigurationApi;
    private final JsonProcessor m_JsonProcessor;


    @Inject
    public ApiDbPollerTask(StatsCollectorConfig p_Config, Datastore p_Datastore, ConfigurationApi p_ConfigurationApi, JsonProcessor p_JsonProcessor) {
        m_Config = p_Config;
        m_Datastore = p_Datastore;
        m_ConfigurationApi = p_ConfigurationApi;
        m_JsonProcessor = p_JsonProcessor;
    }

    public void schedule(Timer p_Timer) {
        // Delay 0 starts the first poll at once; later polls run at fixed delay, so each one is
        // timed from the actual start of the previous one.
        p_Timer.schedule(this, 0, m_Config.getApiQueuePollingPeriod().getMillis());
    }

    @Override
    public void run()
    {
        // Catching Throwable keeps the shared timer alive, since an exception escaping a TimerTask
        // ends the timer thread and cancels every other task on it.
        try {
            LOG.debug("Polling API DB queue.");

            ApiCommand[] commands = m_Datastore.getNextApiCommands();
            if (commands == null || commands.length <= 0) {
                LOG.debug("No new api commands found.");
                return;
            }

            for (ApiCommand apiCommand : commands)
                execute(apiCommand);
        } catch (Throwable ex) {
            LogHelper.warn(LOG, "Exception while polling API DB queue", ex);
        }
    }

    private void execute(ApiCommand p_ApiCommand) {
        LOG.debug("Executing "+p_ApiCommand);

        ApiCommandContainer container = null;
        String res;
        try {
            // A parse failure is recorded against the command and nothing is executed, so
            // container is never null past this block.
            container = m_JsonProcessor.deserialize(p_ApiCommand.getCommand(), ApiCommandContainer.class);
            res = null;
        } catch (Exception ex) {
            String msg = "Cannot parse api command ["+p_ApiCommand.getCommand()+"]";
            LogHelper.warn(LOG, msg, ex);
            m_Datastore.apiCommandFailed(p_ApiCommand, msg + ": " + ex);
            return;
        }

        try {
            // An add request wins when both add and remove are set; remove uses the host name when
            // present and the reference UUID otherwise, and a container with neither is reported
            // as failed.
            if (container.getAddNode()!=null) {
                m_ConfigurationApi.addNode(container.getAddNode().getNodeApiConfig());

            } else if (container.getRemoveNode()!=null) {
                if (container.getRemoveNode().getHostName()!=null)
                    m_ConfigurationApi.removeNodeByHostName(container.getRemoveNode().getHostName());
                else
                    m_ConfigurationApi.removeNodeByRefUuid(container.getRemoveNode().getRefUuid());

            } else
                throw new ApiException("No API command specified");
        } catch (Throwable ex) {
            LogHelper.warn(LOG, "Failure executing api command ["+p_ApiCommand.getCommand()+"]", ex);
            m_Datastore.apiCommandFailed(p_ApiCommand, ex.toString());
            return;
        }

        LOG.debug("Command executed successfully, result ["+res+"]");
        // The recorded result is always null here, as res is only ever assigned null.
        m_Datastore.apiCommandCompleted(p_ApiCommand, res);
    }

}
