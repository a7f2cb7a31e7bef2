-- nemo results database, schema version 152 (InnoDB).
-- Safe to run again on an existing database: tables are created only if missing.

CREATE TABLE IF NOT EXISTS properties (
  name VARCHAR(64) NOT NULL,
  value VARCHAR(255) NOT NULL,
  PRIMARY KEY (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS nucleus (
  id INT NOT NULL AUTO_INCREMENT,
  name VARCHAR(191) NOT NULL,
  absolute_path VARCHAR(1024) NOT NULL,
  field VARCHAR(191) NOT NULL,
  manual_cut INT NOT NULL DEFAULT 0,
  status INT NOT NULL DEFAULT -2,
  warning INT NOT NULL DEFAULT 0,
  creation_date DATE NULL,
  update_date DATE NULL,
  comment VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (id),
  UNIQUE KEY nucleus_name (name),
  KEY nucleus_field (field)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS channel (
  id INT NOT NULL AUTO_INCREMENT,
  id_nucleus INT NOT NULL,
  index_val INT NOT NULL,
  name VARCHAR(255) NOT NULL,
  snr INT NULL,
  snr_min DOUBLE NULL,
  snr_max DOUBLE NULL,
  status_snr INT NULL,
  nb_obj INT NULL,
  nb_obj_min INT NULL,
  nb_obj_max INT NULL,
  status_nb_obj INT NULL,
  vol_min DOUBLE NULL,
  vol_max DOUBLE NULL,
  vol_2obj DOUBLE NULL,
  status_vol INT NULL,
  status_edition INT NULL,
  PRIMARY KEY (id),
  CONSTRAINT channel_nucleus FOREIGN KEY (id_nucleus) REFERENCES nucleus (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS object (
  id INT NOT NULL AUTO_INCREMENT,
  id_channel INT NOT NULL,
  name VARCHAR(255) NOT NULL,
  rank INT NOT NULL,
  x DOUBLE NOT NULL,
  y DOUBLE NOT NULL,
  z DOUBLE NOT NULL,
  volume DOUBLE NOT NULL,
  area DOUBLE NOT NULL,
  compacite DOUBLE NOT NULL,
  rejected INT NOT NULL DEFAULT 0,
  localray DOUBLE NOT NULL,
  feret DOUBLE NOT NULL,
  intIntensity BIGINT NULL,
  PRIMARY KEY (id),
  CONSTRAINT object_channel FOREIGN KEY (id_channel) REFERENCES channel (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS distance (
  id INT NOT NULL AUTO_INCREMENT,
  id_nucleus INT NOT NULL,
  id_object1 INT NULL,
  id_object2 INT NULL,
  distance_center DOUBLE NULL,
  distance_border DOUBLE NULL,
  distance_center1toborder2 DOUBLE NULL,
  distance_center2toborder1 DOUBLE NULL,
  angle DOUBLE NULL,
  percent_coloc INT NOT NULL DEFAULT -1,
  type INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  CONSTRAINT distance_nucleus FOREIGN KEY (id_nucleus) REFERENCES nucleus (id) ON DELETE CASCADE,
  CONSTRAINT distance_object1 FOREIGN KEY (id_object1) REFERENCES object (id) ON DELETE CASCADE,
  CONSTRAINT distance_object2 FOREIGN KEY (id_object2) REFERENCES object (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO properties (name, value) VALUES ('schema_version', '152')
  ON DUPLICATE KEY UPDATE value = VALUES(value);
