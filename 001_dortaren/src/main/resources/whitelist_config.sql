CREATE TABLE whitelist_config (
  service_key VARCHAR(50) NOT NULL,
  service_type VARCHAR(20) NOT NULL,
  cvr CHAR(8) NOT NULL,
  PRIMARY KEY (service_key, service_type, cvr)
);
