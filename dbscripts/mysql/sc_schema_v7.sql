-- Schema version 7. The installer connects without a database, so the first statement picks it.
USE /*DBNAME*/`solrafen_stats_collector`/*DBNAME*/;
SolrafenImport sc_schema_tables.sql;
