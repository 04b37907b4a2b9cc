-- The stats collector's tables at the current schema version, imported by sc_schema_v7.sql and
-- sc_schema_mig_v-1_to_v6.sql. Times in *_ts columns are epoch milliseconds.

CREATE TABLE `fasp_nodes` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `created_at` DATETIME NULL,
  `updated_at` DATETIME NULL,
  `host_ip` VARCHAR(255) NULL,
  `host_name` VARCHAR(255) NULL,
  `user` VARCHAR(255) NOT NULL DEFAULT '',
  `user_type` VARCHAR(32) NULL,
  `node_id` VARBINARY(255) NULL,
  `cluster_id` VARBINARY(255) NULL,
  `reported_host_name` VARCHAR(255) NULL,
  `reported_os` VARCHAR(255) NULL,
  `reported_os_version` VARCHAR(255) NULL,
  `reported_at` DATETIME NULL,
  `active_sessions` INT NULL,
  `node_status` VARCHAR(32) NOT NULL DEFAULT 'ACTIVE',
  `last_successful_poll` DATETIME NULL,
  `err_desc` VARCHAR(1024) NULL,
  `node_type` VARCHAR(32) NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `fasp_nodes_host_user` (`host_ip`, `host_name`, `user`, `user_type`)
) ENGINE=InnoDB;

CREATE TABLE `sc_nodes_poll_status` (
  `id` BIGINT NOT NULL,
  `locked_by` VARBINARY(64) NULL,
  `keep_alive_ts` BIGINT NOT NULL DEFAULT 0,
  `last_poll_ts` BIGINT NOT NULL DEFAULT 0,
  `poll_status` VARCHAR(32) NOT NULL DEFAULT 'IDLE',
  `iteration_token` VARCHAR(1024) NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB;

CREATE TABLE `fasp_stats` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `seq_created` BIGINT NOT NULL DEFAULT 0,
  `seq_modified` BIGINT NOT NULL DEFAULT 0,
  `status` VARCHAR(32) NULL,
  `started_at` DATETIME(3) NULL,
  `stopped_at` DATETIME(3) NULL,
  `updated_at` DATETIME(3) NULL,
  `transport` VARCHAR(32) NULL,
  `files_complete` INT NOT NULL DEFAULT 0,
  `files_failed` INT NOT NULL DEFAULT 0,
  `files_attempted` INT NOT NULL DEFAULT 0,
  `files_skipped` INT NOT NULL DEFAULT 0,
  `bytes_written` BIGINT NOT NULL DEFAULT 0,
  `bytes_transferred` BIGINT NOT NULL DEFAULT 0,
  `bytes_lost` BIGINT NOT NULL DEFAULT 0,
  `elapsed_usec` BIGINT NOT NULL DEFAULT 0,
  `err_code` INT NOT NULL DEFAULT 0,
  `err_desc` VARCHAR(1024) NULL,
  `bytes_pretransfer` BIGINT NOT NULL DEFAULT 0,
  `files_pretransfer` INT NOT NULL DEFAULT 0,
  `dirs_pretransfer` INT NOT NULL DEFAULT 0,
  `network_delay` INT NOT NULL DEFAULT 0,
  `minimum_rate` BIGINT NOT NULL DEFAULT 0,
  `target_rate` BIGINT NOT NULL DEFAULT 0,
  `policy` VARCHAR(32) NULL,
  PRIMARY KEY (`id`),
  KEY `fasp_stats_stopped_at` (`stopped_at`),
  KEY `fasp_stats_seq_modified` (`seq_modified`)
) ENGINE=InnoDB;

CREATE TABLE `fasp_sessions` (
  `session_id` VARCHAR(64) NOT NULL,
  `stats_id` BIGINT NOT NULL,
  `transfer_id` VARCHAR(64) NULL,
  `server_node_id` VARCHAR(64) NULL,
  `server_ip` VARCHAR(64) NULL,
  `server_ssh_port` INT NOT NULL DEFAULT 0,
  `server_fasp_port` INT NOT NULL DEFAULT 0,
  `client_node_id` VARCHAR(64) NULL,
  `client_ip` VARCHAR(64) NULL,
  `client_fasp_port` INT NOT NULL DEFAULT 0,
  `args_attempted` INT NOT NULL DEFAULT 0,
  `args_completed` INT NOT NULL DEFAULT 0,
  `paths_attempted` INT NOT NULL DEFAULT 0,
  `paths_failed` INT NOT NULL DEFAULT 0,
  `paths_irreg` INT NOT NULL DEFAULT 0,
  `paths_excluded` INT NOT NULL DEFAULT 0,
  `dirscans_completed` INT NOT NULL DEFAULT 0,
  `filescans_completed` INT NOT NULL DEFAULT 0,
  `mkdirs_attempted` INT NOT NULL DEFAULT 0,
  `mkdirs_failed` INT NOT NULL DEFAULT 0,
  `mkdirs_passed` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`session_id`),
  KEY `fasp_sessions_stats_id` (`stats_id`)
) ENGINE=InnoDB;

CREATE TABLE `fasp_transfers` (
  `transfer_id` VARCHAR(64) NOT NULL,
  `stats_id` BIGINT NOT NULL,
  `reported_by` VARCHAR(32) NULL,
  `last_session_id` VARCHAR(64) NULL,
  `session_count` INT NOT NULL DEFAULT 0,
  `retry_timeout` BIGINT NOT NULL DEFAULT 0,
  `client_cluster_id` VARCHAR(64) NULL,
  `server_cluster_id` VARCHAR(64) NULL,
  `server_host_name` VARCHAR(255) NULL,
  `user` VARCHAR(255) NULL,
  `operation` VARCHAR(32) NOT NULL DEFAULT 'UNKNOWN',
  `cipher` VARCHAR(32) NULL,
  `source_paths` VARCHAR(1024) NULL,
  `dest_paths` VARCHAR(1024) NULL,
  `cookie` VARCHAR(1024) NULL,
  `tags` VARCHAR(1024) NULL,
  `token` VARCHAR(1024) NULL,
  `server_docroot` VARCHAR(1024) NULL,
  `client_docroot` VARCHAR(1024) NULL,
  PRIMARY KEY (`transfer_id`),
  KEY `fasp_transfers_stats_id` (`stats_id`)
) ENGINE=InnoDB;

CREATE TABLE `fasp_files` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `seq_created` BIGINT NOT NULL DEFAULT 0,
  `seq_modified` BIGINT NOT NULL DEFAULT 0,
  `file_id` VARCHAR(255) NOT NULL,
  `transfer_id` VARCHAR(64) NOT NULL,
  `session_id` VARCHAR(64) NULL,
  `session_count` INT NOT NULL DEFAULT 0,
  `status` VARCHAR(32) NULL,
  `started_at` DATETIME(3) NULL,
  `stopped_at` DATETIME(3) NULL,
  `updated_at` DATETIME(3) NULL,
  `client_path` VARCHAR(1024) NULL,
  `server_path` VARCHAR(1024) NULL,
  `size` BIGINT NOT NULL DEFAULT 0,
  `start_byte` BIGINT NOT NULL DEFAULT 0,
  `bytes_written` BIGINT NOT NULL DEFAULT 0,
  `bytes_contig` BIGINT NOT NULL DEFAULT 0,
  `bytes_lost` BIGINT NOT NULL DEFAULT 0,
  `elapsed_usec` BIGINT NOT NULL DEFAULT 0,
  `err_code` INT NOT NULL DEFAULT 0,
  `err_desc` VARCHAR(1024) NULL,
  `checksum` VARCHAR(255) NULL,
  `checksum_type` VARCHAR(32) NULL,
  `bytes_processed` BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  UNIQUE KEY `fasp_files_transfer_file` (`transfer_id`, `file_id`)
) ENGINE=InnoDB;

CREATE TABLE `api_commands` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `created_at` DATETIME NULL,
  `updated_at` DATETIME NULL,
  `command` TEXT NOT NULL,
  `removal` VARCHAR(32) NOT NULL DEFAULT 'NEVER',
  `status` VARCHAR(32) NOT NULL DEFAULT 'PENDING',
  `locked_by` VARCHAR(64) NULL,
  `result` TEXT NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB;

CREATE TABLE `configuration` (
  `name` VARCHAR(255) NOT NULL,
  `value` TEXT NULL,
  PRIMARY KEY (`name`)
) ENGINE=InnoDB;

CREATE TABLE `sc_iterator_sequence` (
  `next` BIGINT NOT NULL
) ENGINE=InnoDB;

INSERT INTO `sc_iterator_sequence` (`next`) VALUES (1);

CREATE TABLE `sc_version` (
  `schema_version` BIGINT NOT NULL,
  `created_at` DATETIME NULL,
  `updated_at` DATETIME NULL,
  `app_version` VARCHAR(255) NULL
) ENGINE=InnoDB;

CREATE TABLE `sc_nodes_poll_config` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `ref_uuid` VARCHAR(36) NULL,
  `host_name` VARCHAR(255) NOT NULL,
  `user_name` VARCHAR(255) NULL,
  `encrypted_password` VARCHAR(2048) NULL,
  `port` INT NOT NULL DEFAULT 0,
  `use_https` INT NOT NULL DEFAULT 0,
  `user_type` VARCHAR(32) NULL,
  `node_type` VARCHAR(32) NULL,
  `created_at` DATETIME NULL,
  `updated_at` DATETIME NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `sc_nodes_poll_config_ref_uuid` (`ref_uuid`)
) ENGINE=InnoDB;
