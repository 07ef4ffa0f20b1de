-- Part of the database stand-in: the document store's sample database TEST, with the collection
-- "orders" (a collection table whose key is the documents' _id), its catalog row and its change log.
create schema if not exists TEST;
create table TEST."orders" ("ID" varchar2(255) primary key, "DATA" blob, "CREATED_ON" timestamp,
  "LAST_MODIFIED" timestamp, "VERSION" varchar2(255));
insert into USER_SODA_COLLECTIONS values ('orders', 'TABLE', 'TEST', 'orders',
  '{"schemaName":"TEST","tableName":"orders","keyColumn":{"name":"ID","sqlType":"VARCHAR2","assignmentMethod":"EMBEDDED_OID"},"contentColumn":{"name":"DATA","sqlType":"JSON"},"creationTimeColumn":{"name":"CREATED_ON"},"lastModifiedColumn":{"name":"LAST_MODIFIED"},"versionColumn":{"name":"VERSION"}}');
call STANDIN_CHANGE_LOG('TEST', 'orders');
