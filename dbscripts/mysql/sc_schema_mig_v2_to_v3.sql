-- Version 2 to 3: node configurations get a reference UUID; the installer fills it for every row
-- right after the column is added.
USE /*DBNAME*/`solrafen_stats_collector`/*DBNAME*/;
ALTER TABLE `sc_nodes_poll_config` ADD COLUMN `ref_uuid` VARCHAR(36) NULL AFTER `id`;
ALTER TABLE `sc_nodes_poll_config` ADD UNIQUE KEY `sc_nodes_poll_config_ref_uuid` (`ref_uuid`);
