-- The projects of the backend-as-a-service schema (the database stand-in's OBAAS_PROJECTS).
insert into OBAAS_PROJECTS (PROJECT_ID) values ('demo-project');
