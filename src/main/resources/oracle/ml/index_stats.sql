with
  function getIndexStats(coll_name varchar2) return varchar2
  is
    statistics   varchar2(4000);
    prefix       varchar2(4000) := '$ora:' || coll_name || '.';
    idx_ml_name  varchar2(4000);
    idx_stats    json_object_t;
    stats        json_array_t := new json_array_t;
  begin
    for idx in (select i."INDEX_NAME"
                  from "USER_SODA_COLLECTIONS" c, "ALL_INDEXES" i
                 where c."URI_NAME" = coll_name
                   and i."TABLE_OWNER" = c."OBJECT_SCHEMA"
                   and i."TABLE_NAME" = c."OBJECT_NAME") loop
      dbms_soda_admin.get_index_statistics(coll_name, idx."INDEX_NAME", false, statistics);
      idx_stats := json_object_t.parse(statistics);
      idx_ml_name := idx_stats.get_string('name');
      if idx_ml_name like prefix || '%' then
        idx_ml_name := substr(idx_ml_name, length(prefix) + 1);
      end if;
      idx_stats.put('name', idx_ml_name);
      stats.append(idx_stats);
    end loop;
    return stats.to_string;
  end;
