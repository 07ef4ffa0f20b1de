-- The sample REST module hr of the alias demo, in the metadata schema of the pool baas (seeded after
-- standin/db/ords_metadata.sql and conf/oauth.sql), over the table EMP:
create table EMP (EMPNO number primary key, ENAME varchar2(10), JOB varchar2(9), SAL number(7,2));
insert into EMP values (7369, 'SMITH', 'CLERK', 800), (7499, 'ALLEN', 'SALESMAN', 1600), (7566, 'JONES', 'MANAGER', 2975);
-- GET hr/employees/ the employees, two a page (?job=<job> those of one job); GET hr/employees/<empno>
-- one; POST hr/payroll/<empno> {"amount": <n>} raises the salary by the database package PAYROLL
-- and answers the new one ({"sal": ...}).
insert into ORDS_METADATA.USER_ORDS_SERVICES (MODULE_ID, NAME, BASE_PATH, STATUS, TEMPLATE_ID, PATTERN, HANDLER_ID,
  METHOD, SOURCE_TYPE, ITEMS_PER_PAGE, SOURCE) values
  (1, 'hr', '/hr/', 'PUBLISHED', 1, 'employees/', 1, 'GET', 'json/collection', 2,
   'select empno, ename, job, sal from EMP where job = nvl(:job, job) order by empno'),
  (1, 'hr', '/hr/', 'PUBLISHED', 2, 'employees/:id', 2, 'GET', 'json/item', null,
   'select empno, ename, job, sal from EMP where empno = :id'),
  (1, 'hr', '/hr/', 'PUBLISHED', 3, 'payroll/:id', 3, 'POST', 'plsql/block', null,
   'begin payroll.raise_salary(p_empno => :id, p_amount => :amount, p_sal => :sal); end;');
-- The payroll is demo.privilege's (conf/oauth.sql): only a user in the role Demo User raises salaries.
insert into ORDS_METADATA.USER_ORDS_PRIVILEGE_MAPPINGS (PRIVILEGE_ID, PATTERN) values (2, '/hr/payroll/*');
