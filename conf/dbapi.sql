-- The database API's sample data (the database stand-in's APEX and Data Pump tables).
-- APEX 26.1 with the workspace DEMO (id 100234), its schema DEMO, a session of its user ADMIN
-- (APEX session id 4711, the session cookie's value) and the application 100 with two pages.
insert into APEX_RELEASE (VERSION_NO) values ('26.1.0');
insert into APEX_WORKSPACES (WORKSPACE_ID, WORKSPACE) values (100234, 'DEMO');
insert into APEX_WORKSPACE_SCHEMAS (WORKSPACE_ID, WORKSPACE_NAME, SCHEMA) values (100234, 'DEMO', 'DEMO');
insert into APEX_WORKSPACE_SESSIONS (APEX_SESSION_ID, WORKSPACE_ID, USER_NAME) values (4711, 100234, 'ADMIN');
insert into APEX_APPLICATIONS (APPLICATION_ID, WORKSPACE_ID, WORKSPACE, APPLICATION_NAME, ALIAS, OWNER, BUILD_STATUS, PAGES, LAST_UPDATED_ON)
  values (100, 100234, 'DEMO', 'Sample Application', 'SAMPLE', 'DEMO', 'RUN_AND_BUILD', 2, current_timestamp);
insert into APEX_APPLICATION_PAGES (APPLICATION_ID, PAGE_ID, PAGE_NAME) values (100, 1, 'Home');
insert into APEX_APPLICATION_PAGES (APPLICATION_ID, PAGE_ID, PAGE_NAME) values (100, 2, 'Employees');
-- An uploaded APEXlang file waiting for its import (PUT /_/apexlang/import with file_uuid demo-apex).
insert into TEMP_FILES (FILE_ID, FILE_NAME, MIME_TYPE, DATA) values ('demo-apex', 'demo.apex', 'application/apex', FILE_READ('conf/demo.apex'));
-- Data Pump: the directory DATA_PUMP_DIR and the credential OBJ_STORE_CRED.
insert into ALL_DIRECTORIES (OWNER, DIRECTORY_NAME, DIRECTORY_PATH) values ('SYS', 'DATA_PUMP_DIR', '/u01/app/datapump');
insert into USER_CREDENTIALS (CREDENTIAL_NAME, USERNAME, ENABLED) values ('OBJ_STORE_CRED', 'objectstore', 'TRUE');
