-- KKUSER.urlconvert: one row per short link made by urlConvert.Convert (see urlConvert.Url).
CREATE SCHEMA IF NOT EXISTS KKUSER;
CREATE TABLE IF NOT EXISTS KKUSER.urlconvert (
  url VARCHAR(4000),
  url_md5 VARCHAR(32),
  dealtype VARCHAR(64),
  validity VARCHAR(64)
);
