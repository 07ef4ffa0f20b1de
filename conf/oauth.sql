-- OAuth in the metadata schema of the pool baas (seeded after standin/db/ords_metadata.sql):
-- the privilege demo.privilege, held by the role Demo User (the user demo of conf/credentials is in it);
insert into ORDS_METADATA.USER_ORDS_ROLES (ID, NAME) values (2, 'Demo User');
insert into ORDS_METADATA.USER_ORDS_PRIVILEGES (ID, NAME, LABEL) values (2, 'demo.privilege', 'Demo');
insert into ORDS_METADATA.USER_ORDS_PRIVILEGE_ROLES (PRIVILEGE_ID, ROLE_ID) values (2, 2);
-- the client demo-client (secret demo-secret), which gets tokens for itself (client_credentials) or
-- for a user by the user's password;
insert into ORDS_METADATA.USER_ORDS_CLIENTS (ID, CLIENT_ID, NAME, SECRET_HASH, AUTH_FLOW)
  values (1, 'demo-client', 'Demo client', HASH('SHA-256', 'demo-secret'), 'CLIENT_CRED');
insert into ORDS_METADATA.USER_ORDS_CLIENT_ROLES (CLIENT_ID, ROLE_ID) values (1, 1);
-- the client demo-web (secret web-secret), of the authorization code grant, whose users must hold
-- demo.privilege; and one authorization code that the user demo gave it, demo-code (this server
-- has no authorization endpoint that issues codes).
insert into ORDS_METADATA.USER_ORDS_CLIENTS (ID, CLIENT_ID, NAME, SECRET_HASH, AUTH_FLOW, REDIRECT_URI)
  values (2, 'demo-web', 'Demo web application', HASH('SHA-256', 'web-secret'), 'AUTH_CODE', 'http://localhost/callback');
insert into ORDS_METADATA.USER_ORDS_CLIENT_ROLES (CLIENT_ID, ROLE_ID) values (2, 1);
insert into ORDS_METADATA.USER_ORDS_CLIENT_PRIVILEGES (CLIENT_ID, PRIVILEGE_ID) values (2, 2);
insert into ORDS_METADATA.USER_ORDS_APPROVALS (CLIENT_ID, USER_NAME, STATUS) values (2, 'demo', 'APPROVED');
insert into ORDS_METADATA.USER_ORDS_SESSIONS (APPROVAL_ID, STATE, REDIRECT_URI, AUTH_CODE)
  select max(ID), '{"name":"demo","roles":["Demo User"]}', 'http://localhost/callback', 'demo-code'
  from ORDS_METADATA.USER_ORDS_APPROVALS;
