CREATE TABLE VMO_Keystore (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    content BYTEA,
    checksum VARCHAR(255)
);
