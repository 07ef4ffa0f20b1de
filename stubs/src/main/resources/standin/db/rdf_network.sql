-- Stands in for the database's RDF network: the default network's model, value and link tables
-- (MDSYS.RDF_MODEL$, MDSYS.RDF_VALUE$, MDSYS.RDF_LINK$), with the columns that the SPARQL
-- translator (oracle.spatial.rdf.server) reads model, graph and value IDs from. Seeded with the
-- model EMP_DEPT of employees and departments (namespace http://example.com/ns#), three of its
-- triples in the named graph http://example.com/graph/hr.
CREATE SCHEMA IF NOT EXISTS MDSYS;

CREATE TABLE MDSYS.RDF_MODEL$ (
  MODEL_ID NUMBER PRIMARY KEY,
  MODEL_NAME VARCHAR2(128) NOT NULL UNIQUE
);

-- VALUE_TYPE: UR an IRI, PL a plain literal, PL@ one with a language, TL a typed literal.
-- CANON_ID: the value's canonical form, when another value is.
CREATE TABLE MDSYS.RDF_VALUE$ (
  VALUE_ID NUMBER PRIMARY KEY,
  VALUE_TYPE VARCHAR2(10) NOT NULL,
  VALUE_NAME VARCHAR2(4000) NOT NULL,
  LITERAL_TYPE VARCHAR2(4000),
  LANGUAGE_TYPE VARCHAR2(80),
  CANON_ID NUMBER
);

-- G_ID: the named graph's value ID, NULL in the unnamed graph.
CREATE TABLE MDSYS.RDF_LINK$ (
  MODEL_ID NUMBER NOT NULL,
  START_NODE_ID NUMBER NOT NULL,
  P_VALUE_ID NUMBER NOT NULL,
  CANON_END_NODE_ID NUMBER NOT NULL,
  END_NODE_ID NUMBER NOT NULL,
  G_ID NUMBER
);

INSERT INTO MDSYS.RDF_MODEL$ VALUES (1, 'EMP_DEPT');

INSERT INTO MDSYS.RDF_VALUE$ VALUES (1, 'UR', 'http://example.com/emp/7369', NULL, NULL, NULL);
INSERT INTO MDSYS.RDF_VALUE$ VALUES (2, 'UR', 'http://example.com/dept/20', NULL, NULL, NULL);
INSERT INTO MDSYS.RDF_VALUE$ VALUES (3, 'UR', 'http://example.com/ns#worksFor', NULL, NULL, NULL);
INSERT INTO MDSYS.RDF_VALUE$ VALUES (4, 'UR', 'http://example.com/ns#name', NULL, NULL, NULL);
INSERT INTO MDSYS.RDF_VALUE$ VALUES (5, 'PL', 'SMITH', NULL, NULL, NULL);
INSERT INTO MDSYS.RDF_VALUE$ VALUES (6, 'PL@', 'RESEARCH', NULL, 'en', NULL);
INSERT INTO MDSYS.RDF_VALUE$ VALUES (7, 'UR', 'http://example.com/ns#salary', NULL, NULL, NULL);
INSERT INTO MDSYS.RDF_VALUE$ VALUES (8, 'TL', '800', 'http://www.w3.org/2001/XMLSchema#decimal', NULL, NULL);
INSERT INTO MDSYS.RDF_VALUE$ VALUES (9, 'UR', 'http://www.w3.org/1999/02/22-rdf-syntax-ns#type', NULL, NULL, NULL);
INSERT INTO MDSYS.RDF_VALUE$ VALUES (10, 'UR', 'http://example.com/ns#Employee', NULL, NULL, NULL);
INSERT INTO MDSYS.RDF_VALUE$ VALUES (11, 'UR', 'http://example.com/graph/hr', NULL, NULL, NULL);
INSERT INTO MDSYS.RDF_VALUE$ VALUES (12, 'UR', 'http://example.com/emp/7499', NULL, NULL, NULL);
INSERT INTO MDSYS.RDF_VALUE$ VALUES (13, 'PL', 'ALLEN', NULL, NULL, NULL);
INSERT INTO MDSYS.RDF_VALUE$ VALUES (14, 'TL', '1600', 'http://www.w3.org/2001/XMLSchema#integer', NULL, 15);
INSERT INTO MDSYS.RDF_VALUE$ VALUES (15, 'TL', '1600', 'http://www.w3.org/2001/XMLSchema#decimal', NULL, NULL);

INSERT INTO MDSYS.RDF_LINK$ VALUES (1, 1, 3, 2, 2, NULL);
INSERT INTO MDSYS.RDF_LINK$ VALUES (1, 1, 4, 5, 5, NULL);
INSERT INTO MDSYS.RDF_LINK$ VALUES (1, 1, 7, 8, 8, NULL);
INSERT INTO MDSYS.RDF_LINK$ VALUES (1, 1, 9, 10, 10, NULL);
INSERT INTO MDSYS.RDF_LINK$ VALUES (1, 2, 4, 6, 6, NULL);
INSERT INTO MDSYS.RDF_LINK$ VALUES (1, 12, 3, 2, 2, 11);
INSERT INTO MDSYS.RDF_LINK$ VALUES (1, 12, 7, 15, 14, 11);
INSERT INTO MDSYS.RDF_LINK$ VALUES (1, 12, 4, 13, 13, 11);
