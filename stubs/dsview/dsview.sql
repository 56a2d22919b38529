-- Stand-in for DSView's database: only the tables and columns that the
-- de-register tool reads or writes, with a DSView registered with RPM.
-- Running it again resets the data.
DROP SCHEMA IF EXISTS avocentdatabase CASCADE;
CREATE SCHEMA avocentdatabase;
SET search_path = avocentdatabase;

CREATE TABLE auth_servers (oid numeric PRIMARY KEY, type numeric);
CREATE TABLE users (oid numeric PRIMARY KEY, auth_server_id numeric, virtual numeric);
CREATE TABLE int_authentication (user_id numeric PRIMARY KEY, password_hash varchar(40), expires_next_login numeric);
CREATE TABLE units (oid numeric PRIMARY KEY);
CREATE TABLE certificates (oid numeric PRIMARY KEY, owner_id numeric, public_key_hash varchar(40),
    certificate bytea, certificate_length numeric, private_key_data bytea);
CREATE TABLE mapping_users (did numeric, from_type varchar(16));
CREATE TABLE mapping_certificates (did numeric, from_type varchar(16));

-- 1: internal, 2: LDAP
INSERT INTO auth_servers VALUES (1, 1), (2, 2);
-- 1, 2: internal virtual users from RPM; 3: an LDAP user from RPM; 4: not from RPM
INSERT INTO users VALUES (1, 1, 1), (2, 1, 1), (3, 2, 1), (4, 1, 1);
INSERT INTO int_authentication VALUES
    (1, '1111111111111111111111111111111111111111', 1),
    (2, '2222222222222222222222222222222222222222', 1),
    (3, '3333333333333333333333333333333333333333', 1),
    (4, '4444444444444444444444444444444444444444', 1);
INSERT INTO mapping_users VALUES (1, 'RPM'), (2, 'RPM'), (3, 'RPM');

INSERT INTO units VALUES (10), (11), (12);
-- -1: the DSView server's own certificate; 101, 102: issued by RPM; 103: not from RPM
INSERT INTO certificates VALUES
    (100, -1, '0F3DB755BCB5FC6FDB7A9A15FF29D489C1BB725F', '\x01aa', 1024, '\x00'),
    (101, 10, 'AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA', '\x01bb', 1024, '\x00'),
    (102, 11, 'BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB', '\x01cc', 1024, '\x00'),
    (103, 12, 'CCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCC', '\x01dd', 1024, '\x00');
INSERT INTO mapping_certificates VALUES (101, 'RPM'), (102, 'RPM');
