CREATE TABLE pegawai (
    nip VARCHAR(64) PRIMARY KEY,
    nama_pegawai VARCHAR(255),
    kode_opd VARCHAR(64),
    status_pegawai VARCHAR(64),
    password_hash VARCHAR(100)
);
