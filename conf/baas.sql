-- The projects of the backend-as-a-service schema (the database stand-in's OBAAS_PROJECTS).
insert into OBAAS_PROJECTS (PROJECT_ID) values ('demo-project');

-- The project's app in the identity service (the stand-in that conf/identity.properties
-- configures, on http://localhost:8090): plain for its users' social sign-in, and as the
-- credential "idcs" of the console's endpoints in the key store form (clientID and clientSecret
-- encrypted with the baas.secret.encKey of conf/settings.properties).
insert into OBAAS_IDCS_APPS (PROJECT_ID, CLIENT_ID, CLIENT_SECRET, DOMAIN_URL)
  values ('demo-project', 'demo-app', 'demo-app-secret', 'http://localhost:8090');
insert into OBAAS_CREDENTIALS (PROJECT_ID, NAME, CREDENTIAL) values ('demo-project', 'idcs',
  '{"clientID":"+8VFY5ETI/rc6NcWXjePImH5EzbZpGKgED/aSbssqus=","clientSecret":"4K8HX1DFjx7vtCqCfZcNDkJDANU6YieUtbXMjn+bQS8=","domainURL":"http://localhost:8090"}');
