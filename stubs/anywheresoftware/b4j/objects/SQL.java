// Stand-in for the B4J runtime, which no registry serves: the B4X SQL object over sqlite-jdbc.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * This stub lacks the B4X SQL transaction calls such as BeginTransaction, so the only transaction
 * here is the one ExecNonQueryBatch opens around its batch.
 */
public class SQL {
    private Connection con;
    private final ArrayList<Object[]> batch = new ArrayList<>();

    /** Opens dir/file; with create false a missing file is an error. */
    public void InitializeSQLite(String dir, String file, boolean create) throws Exception {
        java.io.File f = new java.io.File(dir, file);
        if (!create && !f.exists()) throw new FileNotFoundException(f.toString());
        con = DriverManager.getConnection("jdbc:sqlite:" + f.getPath());
    }

    public boolean IsInitialized() {
        return con != null;
    }

    public void Close() throws SQLException {
        if (con != null) con.close();
        con = null;
    }

    private PreparedStatement prepare(String query, List args) throws SQLException {
        PreparedStatement st = con.prepareStatement(query);
        for (int i = 0; args != null && i < args.getSize(); i++) st.setObject(i + 1, args.Get(i));
        return st;
    }

    public void ExecNonQuery(String query) throws SQLException {
        ExecNonQuery2(query, null);
    }

    public void ExecNonQuery2(String query, List args) throws SQLException {
        try (PreparedStatement st = prepare(query, args)) {
            st.execute();
        }
    }

    public void AddNonQueryToBatch(String query, List args) {
        batch.add(new Object[] {query, args});
    }

    /**
     * Runs the batch in one transaction on a worker thread, then raises
     * event_NonQueryComplete(success) on ba from the loop, with the returned object as sender.
     */
    public Object ExecNonQueryBatch(BA ba, String event) {
        Object sender = new Object();
        ArrayList<Object[]> work = new ArrayList<>(batch);
        batch.clear();
        Connection c = con;
        Thread t = new Thread(() -> {
            boolean success = false;
            try {
                c.setAutoCommit(false);
                try {
                    for (Object[] q : work) ExecNonQuery2((String) q[0], (List) q[1]);
                    c.commit();
                    success = true;
                } finally {
                    if (!success) c.rollback();
                    c.setAutoCommit(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ba.postEvent(sender, event + "_NonQueryComplete", success);
        }, "sql-batch");
        t.setDaemon(true);
        t.start();
        return sender;
    }

    public ResultSetWrapper ExecQuery(String query) throws SQLException {
        return ExecQuery2(query, null);
    }

    public ResultSetWrapper ExecQuery2(String query, List args) throws SQLException {
        ResultSetWrapper w = new ResultSetWrapper();
        w.setObject(prepare(query, args).executeQuery());
        return w;
    }

    public String ExecQuerySingleResult(String query) throws SQLException {
        return ExecQuerySingleResult2(query, null);
    }

    /** The first column of the first row as text; null when there is no row. */
    public String ExecQuerySingleResult2(String query, List args) throws SQLException {
        try (PreparedStatement st = prepare(query, args); ResultSet rs = st.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** A query's rows; columns by name or by 0-based index. */
    public static class ResultSetWrapper extends AbsObjectWrapper<ResultSet> {
        public boolean NextRow() throws SQLException {
            return getObject().next();
        }

        public String GetString(String column) throws SQLException {
            return getObject().getString(column);
        }

        public String GetString2(int index) throws SQLException {
            return getObject().getString(index + 1);
        }

        public int getColumnCount() throws SQLException {
            return getObject().getMetaData().getColumnCount();
        }

        public String GetColumnName(int index) throws SQLException {
            return getObject().getMetaData().getColumnName(index + 1);
        }

        public void Close() throws SQLException {
            getObject().getStatement().close();
        }
    }
}
