package b4j.udxlog_win;

import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.objects.SQL;

// Stand-in for the DBUtils library module, which no registry serves: only the sub the program calls.
public class dbutils {

    // the first row of the query as a Map (column names lower-cased, values as text);
    // an uninitialized Map when there is no row
    public static Map _executemap(SQL sql, String query, String[] args) throws Exception {
        Map res = new Map();
        SQL.ResultSetWrapper cur = sql.ExecQuery2(query, Common.ArrayToList(args));
        try {
            if (cur.NextRow()) {
                res.Initialize();
                for (int i = 0; i < cur.getColumnCount(); i++)
                    res.Put(cur.GetColumnName(i).toLowerCase(), cur.GetString2(i));
            }
        } finally {
            cur.Close();
        }
        return res;
    }
}
