-- Documents of the sample collection test.orders (stubs/src/main/resources/standin/ml.sql), for the
-- wire-protocol listener: each keyed by its _id.
insert into TEST."orders" ("ID", "DATA") values
  ('o1', STANDIN_JSON('{"_id": "o1", "item": "pen", "qty": 5, "status": "A"}')),
  ('o2', STANDIN_JSON('{"_id": "o2", "item": "ink", "qty": 2, "status": "B"}')),
  ('o3', STANDIN_JSON('{"_id": "o3", "item": "pad", "qty": 8, "status": "A"}'));
