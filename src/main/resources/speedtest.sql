-- SpeedTest 数据库，以 postgres 超级用户载入：psql -f speedtest.sql（可重复载入）
SELECT 'CREATE ROLE speedtest LOGIN PASSWORD ''speedtest''' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'speedtest')\gexec
SELECT 'CREATE DATABASE speedtest OWNER speedtest' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'speedtest')\gexec
\connect speedtest
SET ROLE speedtest;
CREATE TABLE IF NOT EXISTS speed_result (
	id serial PRIMARY KEY,
	product_name varchar(50),
	network_type varchar(20),
	test_time timestamp,
	download_speed numeric,
	upload_speed numeric,
	group_id varchar(20)
);
