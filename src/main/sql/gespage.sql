-- Gespage database: the tables the eTerminal daemon reads and writes.
-- Every oid comes from one sequence shared by all tables.
CREATE SEQUENCE geps_oid_seq;

-- transac_status: '10' open, '15' monitored, '20' logged out/finished,
-- '25' fail-safe close, '50'/'51' dropped.
CREATE TABLE transactions (
    oid bigint PRIMARY KEY DEFAULT nextval('geps_oid_seq'),
    dev_oid bigint,
    user_oid bigint,
    transac_status varchar(2),
    start_date timestamp DEFAULT now(),
    copy double precision DEFAULT 0,
    scan double precision DEFAULT 0,
    fax double precision DEFAULT 0,
    printed double precision DEFAULT 0,
    billing_oid bigint
);

-- Terminal logins recorded by the Gespage server.
CREATE TABLE geps_tmp_tran (
    oid bigint PRIMARY KEY DEFAULT nextval('geps_oid_seq'),
    dev_oid bigint,
    user_oid bigint
);

CREATE TABLE doc_devices (
    oid bigint PRIMARY KEY DEFAULT nextval('geps_oid_seq'),
    cartadis_oid bigint,
    doc_dev_ip varchar(64),
    doc_dev_id varchar(64),
    comments text
);

-- eTerminals; java_applet names the counter driver of the MFP.
CREATE TABLE cartadis_devices (
    oid bigint PRIMARY KEY DEFAULT nextval('geps_oid_seq'),
    dev varchar(64),
    java_applet varchar(64),
    copy boolean DEFAULT true,
    scan boolean DEFAULT false,
    fax boolean DEFAULT false,
    manage_print boolean DEFAULT false
);

-- create_billing: -1 no billing codes, 0 or more the user picks billing codes.
CREATE TABLE users (
    oid bigint PRIMARY KEY DEFAULT nextval('geps_oid_seq'),
    user_id varchar(64),
    credit numeric(12, 2) DEFAULT 0,
    department_oid bigint,
    fullusername varchar(128),
    limited boolean DEFAULT false,
    create_billing integer DEFAULT -1
);

CREATE TABLE departments (
    oid bigint PRIMARY KEY DEFAULT nextval('geps_oid_seq'),
    department_id varchar(64)
);

CREATE TABLE billing_codes (
    oid bigint PRIMARY KEY DEFAULT nextval('geps_oid_seq'),
    billing_id varchar(64)
);

CREATE TABLE parameters (
    par_name varchar(64) PRIMARY KEY,
    par_value text
);

CREATE TABLE external_parameters (
    par_name varchar(64) PRIMARY KEY,
    par_value text
);

CREATE TABLE accounting (
    oid bigint PRIMARY KEY DEFAULT nextval('geps_oid_seq'),
    acc_date timestamp DEFAULT now(),
    user_id varchar(64),
    department varchar(64),
    project varchar(64),
    printer varchar(64),
    doc_type varchar(8),
    format varchar(8),
    duplex boolean,
    pages_bw real,
    pages_color real,
    price real,
    comments text,
    document_name text
);
