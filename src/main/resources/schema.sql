create table clientsession (
    mac varchar(64) primary key,
    public_ip varchar(15),
    server_url varchar(255),
    registered boolean
);
