CREATE TABLE IF NOT EXISTS NotifycationPays (
    id INTEGER PRIMARY KEY,
    fechaNotificacion TEXT,
    fechaDeposito TEXT,
    Banco TEXT,
    Monto REAL,
    Referencia TEXT,
    Informacion TEXT,
    toack TEXT,
    estado TEXT
);
