/*
 * Stores and retrieves one keystore blob per row of VMO_Keystore, using the row selected by the
 * keystoreId and keystoreName fields. The constructor sets these fields to the default constants,
 * and setSelector replaces them. Every method prepares a statement through the datasource
 * connection, commits after it succeeds or rolls back on failure, and closes its ResultSet and
 * statement in a finally block through the two close helpers. Most lookups log a failure and
 * return a default (false, null or a partial list). loadKeyStore and saveKeyStore throw
 * IOException instead. A save inserts a row when no row has the id; otherwise it updates the row,
 * and a non-null original checksum makes that update conditional.
 */
package ch.dunes.crypto.jdbc;

import ch.dunes.crypto.ChecksumMismatchException;
import ch.dunes.crypto.KeyStoreDatasource;
import ch.dunes.log.IgnoredException;
import ch.dunes.util.jdbc.DatasourceConnection;
import ch.dunes.util.jdbc.DatasourceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcKeystore implements KeyStoreDatasource {

    private final Logger log = LoggerFactory.getLogger(JdbcKeystore.class);

    /**
     * Default id and name used until setSelector replaces them; every query filters on one of the
     * two.
     */
    public static final String PACKAGE_SIGNING_KEYSTORE_ID = "keystore-id";
    public static final String PACKAGE_SIGNING_KEYSTORE_NAME = "Dunes";

    private DatasourceConnection dsConnection = null;
    /**
     * Key for all id-based queries; keystoreName is used only by keystoreNameExists, the insert
     * and log messages.
     */
    private String keystoreId = null;
    private String keystoreName = null;

    /**
     * No query runs here; the connection is used only when a method is called.
     */
    public JdbcKeystore(DatasourceConnection aDsConnection) {
        dsConnection = aDsConnection;
        keystoreId = PACKAGE_SIGNING_KEYSTORE_ID;
        keystoreName = PACKAGE_SIGNING_KEYSTORE_NAME;
    }

    /**
     * Any failure is rolled back and logged, not thrown.
     */
    @Override
    public void deleteKeystore() {
        PreparedStatement statement = null;
        try {
            // Deletes by id only, so a row that merely shares the name is kept.
            statement = dsConnection.getConnection().prepareStatement("DELETE FROM VMO_Keystore where id = ?");
            statement.setString(1, keystoreId);
            statement.executeUpdate();
            // Commits even when no row matched, so deleting a missing keystore passes silently.
            dsConnection.getConnection().commit();
        } catch (Exception ex) {
            try {
                // Rollback failures go to IgnoredException so that the warning below reports the
                // original failure.
                dsConnection.getConnection().rollback();
            } catch (Exception exIgnore) {
                IgnoredException.ignore(exIgnore);
            }
            log.warn("Unable to delete keystore", ex);
        } finally {
            closeStatement(statement);
        }
    }

    @Override
    public boolean keystoreNameExists() {
        // Counts by name rather than id, so it answers whether any row, under any id, already uses
        // the name.
        return keystoreExists("SELECT COUNT(*) FROM VMO_Keystore where name = ?", keystoreName);
    }

    /**
     * Never throws: on failure it logs the error and returns the rows read before it, which may be
     * none.
     */
    @Override
    public List<KeyStoreDatasource.Metadata> listKeystores() {
        PreparedStatement statement = null;
        ResultSet rs = null;
        List<KeyStoreDatasource.Metadata> ret = new ArrayList<KeyStoreDatasource.Metadata>();
        try {
            statement = dsConnection.getConnection().prepareStatement("SELECT id, name FROM VMO_Keystore");
            // execute() returns true only when a result set is produced; otherwise the list stays
            // empty.
            boolean result = statement.execute();
            if (result) {
                rs = statement.getResultSet();
                while (rs.next()) {
                    // Metadata takes id then name, matching the SELECT column order.
                    ret.add(new KeyStoreDatasource.Metadata(rs.getString(1), rs.getString(2)));
                }
            }
            dsConnection.getConnection().commit();
        } catch (Exception ex) {
            try {
                dsConnection.getConnection().rollback();
            } catch (Exception exIgnore) {
                IgnoredException.ignore(exIgnore);
            }
            log.warn("Unable to list keystores", ex);
        } finally {
            closeResultSet(rs);
            closeStatement(statement);
        }
        return ret;
    }

    @Override
    public void setSelector(final String... selector) {
        // Checks run in order so the caller gets the most specific message: setSelector("a")
        // passes the first three and fails the length check, while setSelector("a", null) fails at
        // noNullElements.
        Validate.notNull(selector, "Must provide keystore id and name. Parameter is null");
        Validate.notEmpty(selector, "Must provide keystore id and name. Parameter is empty");
        Validate.noNullElements(selector, "Must provide keystore id and name. null element in array");
        Validate.isTrue(selector.length == 2, "Must provide exactly two parameters");
        // Index 0 is the id, index 1 the name; later calls use these until the next setSelector.
        keystoreId = selector[0];
        keystoreName = selector[1];
    }

    @Override
    public KeyStoreDatasource.Keystore loadKeyStore() throws IOException {
        // Stays null when no row has the id, so a missing keystore yields null rather than an
        // exception.
        KeyStoreDatasource.Keystore ret = null;

        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = dsConnection.getConnection().prepareStatement("SELECT content, checksum FROM VMO_Keystore where id = ?");
            statement.setString(1, keystoreId);
            boolean result = statement.execute();
            if (result) {
                rs = statement.getResultSet();
                // Only the first matching row is read; any further rows with the same id are
                // ignored.
                if (rs.next()) {
                    // The content column is copied fully into memory by getBytes, and the checksum
                    // is read as a string.
                    ret = new KeyStoreDatasource.Keystore(getBytes(rs, 1), rs.getString(2));
                }
            }
            dsConnection.getConnection().commit();
        } catch (Exception ex) {
            try {
                dsConnection.getConnection().rollback();
            } catch (Exception exIgnore) {
                IgnoredException.ignore(exIgnore);
            }
            ret = null;
            log.warn("Unable to load keystore", ex);
            // Any failure, including one inside getBytes, ends here after a rollback, so no
            // partial Keystore is returned.
            throw new IOException("Unable to load keystore");
        } finally {
            closeResultSet(rs);
            closeStatement(statement);
        }
        return ret;
    }

    /**
     * Copies the column's binary stream into a byte array in chunks of up to 10240 bytes until
     * read returns -1; for example, 25000 bytes take at least three reads (10240, 10240, 4520), or
     * more if a read returns fewer.
     */
    private byte[] getBytes(ResultSet rs, int idx) throws SQLException, IOException {
        InputStream in = rs.getBinaryStream(idx);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[10240];
        int b = -1;

        while((b = in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, b);
        }
        return out.toByteArray();
    }

    @Override
    public void saveKeyStore(byte[] data) throws IOException {
        try {
            // A null original checksum selects the unconditional update branch, so no checksum
            // comparison happens; the null current checksum also stores null in the checksum
            // column.
            saveKeyStore(data, null, null);
        } catch (ChecksumMismatchException e) {
            // this should never happen in the sense that original checksum is always null
            log.error("System error. This exception should not be thrown here", e);
        }
    }

    @Override
    public void saveKeyStore(byte[] data, String originalChecksum, String currentChecksum) throws IOException, ChecksumMismatchException {
        // Decides the finally block: commit when true, rollback otherwise, so every exit path ends
        // the transaction.
        boolean success = false;
        PreparedStatement statement = null;
        try {
            int result = -1;
            // The existence check runs and commits its own query before the write; when that check
            // fails it returns false, so an insert is attempted.
            if (!keyStoreExists()) {
                statement = dsConnection.getConnection().prepareStatement("INSERT INTO VMO_Keystore (id, name, content, checksum) VALUES (?, ?, ?, ?)");
                statement.setString(1, keystoreId);
                statement.setString(2, keystoreName);
                // The stream length comes from data.length, so null data raises a
                // NullPointerException that the RuntimeException catch turns into IOException.
                statement.setBinaryStream(3, new ByteArrayInputStream(data), data.length);
                statement.setString(4, currentChecksum);
                result = statement.executeUpdate();
            } else {
                // Without an expected checksum the stored row is overwritten whatever checksum it
                // holds.
                if (originalChecksum == null) {
                    statement = dsConnection.getConnection().prepareStatement("UPDATE VMO_Keystore SET content = ?, checksum = ? WHERE id = ?");
                    statement.setBinaryStream(1, new ByteArrayInputStream(data), data.length);
                    statement.setString(2, currentChecksum);
                    statement.setString(3, keystoreId);
                    result = statement.executeUpdate();
                } else {
                    // Optimistic update: the row only matches while its stored checksum still
                    // equals originalChecksum; if another writer changed it, 0 rows are affected,
                    // the mismatch exception is thrown and the finally block rolls back.
                    statement = dsConnection.getConnection().prepareStatement("UPDATE VMO_Keystore SET content = ?, checksum = ? WHERE id = ? and checksum = ?");
                    statement.setBinaryStream(1, new ByteArrayInputStream(data), data.length);
                    statement.setString(2, currentChecksum);
                    statement.setString(3, keystoreId);
                    statement.setString(4, originalChecksum);
                    result = statement.executeUpdate();
                    if (result != 1) {
                        success = false;
                        throw new ChecksumMismatchException(String.format(
                                "Can not update keystore %s with id %s and expected checksum %s%nAffected %d records, expected 1",
                                keystoreName,
                                keystoreId,
                                originalChecksum,
                                result
                                ));
                    }
                }
            }
            success = true;
            // An insert or unconditional update that affects a number of rows other than 1 is
            // logged and rolled back, and the method then returns normally.
            if(result != 1) {
                success = false;
                log.error(String.format("Can not save/update keystore %s with id %s", keystoreName, keystoreId));
            }
        } catch (SQLException | DatasourceException | RuntimeException ex) {
            success = false;
            log.warn("Unable to save keystore", ex);
            // Wraps database, datasource and runtime failures in IOException, with the cause
            // attached.
            throw new IOException("Unable to save keystore", ex);
        } finally {
            // The statement is closed before the commit or rollback runs.
            closeStatement(statement);
            boolean failed = false;
            if (success) {
                try {
                    dsConnection.getConnection().commit();
                } catch(Exception ex) {
                    log.warn("Unable to save keystore (commit failed)", ex);
                    failed = true;
                }
            } else {
                try {
                    dsConnection.getConnection().rollback();
                } catch(Exception ex) {
                    log.debug("Unable to rollback keystore changes", ex);
                }
            }
            // A failed commit is thrown only after cleanup; a failed rollback is only logged at
            // debug level.
            if (failed) {
                throw new IOException("Unable to save keystore (commit failed)");
            }
        }
    }

    @Override
    public boolean keyStoreExists() {
        // Counts by id; also returns false when the query fails, which saveKeyStore treats as
        // "insert".
        return keystoreExists("SELECT COUNT(*) FROM VMO_Keystore where id = ?", keystoreId);
    }

    @Override
    public String getKeyStoreName() {
        PreparedStatement statement = null;
        ResultSet rs = null;
        // Stays null when no row matches or the query fails.
        String name = null;
        try {
            statement = dsConnection.getConnection().prepareStatement("SELECT name FROM VMO_Keystore where id = ?");
            statement.setString(1, keystoreId);
            boolean result = statement.execute();
            if (result) {
                rs = statement.getResultSet();
                if (rs.next()) {
                    name = rs.getString(1);
                }
            }
            dsConnection.getConnection().commit();
        } catch (Exception ex) {
            try {
                dsConnection.getConnection().rollback();
            } catch (Exception exIgnore) {
                IgnoredException.ignore(exIgnore);
            }
            log.warn("Unable to get keystore name", ex);
        } finally {
            closeResultSet(rs);
            closeStatement(statement);
        }
        return name;
    }

    @Override
    public String getKeyStoreVersion() throws IOException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        // The checksum serves as the version; it is null when no row matches, when the column is
        // null or when the query fails, since errors are logged here rather than thrown.
        String checksum = null;
        try {
            statement = dsConnection.getConnection().prepareStatement("SELECT checksum FROM VMO_Keystore where id = ?");
            statement.setString(1, keystoreId);
            boolean result = statement.execute();
            if (result) {
                rs = statement.getResultSet();
                if (rs.next()) {
                    checksum = rs.getString(1);
                }
            }
            dsConnection.getConnection().commit();
        } catch (Exception ex) {
            try {
                dsConnection.getConnection().rollback();
            } catch (Exception exIgnore) {
                IgnoredException.ignore(exIgnore);
            }
            log.warn("Unable to get keystore name", ex);
        } finally {
            closeResultSet(rs);
            closeStatement(statement);
        }
        return checksum;
    }


    /**
     * Runs a COUNT(*) query with one string parameter and returns true only for a count above
     * zero; any error yields false after a rollback, so callers cannot tell a missing row from a
     * failed query.
     */
    private boolean keystoreExists(String sql, String param) {
        PreparedStatement statement = null;
        ResultSet rs = null;
        boolean keystoreExists = false;
        try {
            statement = dsConnection.getConnection().prepareStatement(sql);
            statement.setString(1, param);
            boolean result = statement.execute();
            if (result) {
                rs = statement.getResultSet();
                if (rs.next()) {
                    int count = rs.getInt(1);
                    keystoreExists = (count>0);
                }
            }
            dsConnection.getConnection().commit();
        } catch (Exception ex) {
            try {
                dsConnection.getConnection().rollback();
            } catch (Exception exIgnore) {
                IgnoredException.ignore(exIgnore);
            }
            keystoreExists = false;
            log.warn("Unable to check keystore existence", ex);
        } finally {
            closeResultSet(rs);
            closeStatement(statement);
        }
        return keystoreExists;

    }

    /**
     * Accepts null so that finally blocks can call it even when the query failed before the
     * variable was assigned.
     */
    private void closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception ex) {
                IgnoredException.ignore(ex);
            }
        }
    }

    private void closeStatement(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (Exception ex) {
                IgnoredException.ignore(ex);
            }
        }
    }
}
