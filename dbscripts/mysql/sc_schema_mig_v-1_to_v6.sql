-- From a 1.x database (c_configurations, nodes) to version 6: the tables are created, and the
-- installer copies the polled 1.x nodes into sc_nodes_poll_config right after it is created.
USE /*DBNAME*/`solrafen_stats_collector`/*DBNAME*/;
SolrafenImport sc_schema_tables.sql;
