/*
 * Guides an operator at the console through removing RPM data from the DSView PostgreSQL database,
 * after a Y/N confirmation, on one connection with auto-commit off that every step shares. When a
 * mapping_users table exists and no tempschema schema is present, it first asks for a new password
 * and rewrites the internal password hashes of RPM-mapped users. resetCert then swaps RPM-mapped
 * unit certificates for the global appliance certificate and encrypted private key, and
 * deRegisterDB runs a bundled SQL script and a database function. Most console text comes from
 * messages.properties, which deRegister loads before anything else prints. The work is committed
 * only when both the certificate step and the delete step report success.
 */
import com.avocent.lib.util.StringUtilities;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.security.cert.X509Certificate;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * De-registers DSView from RPM and deletes the related data in DSView.
 */

public class DeRegisterRPMDSView {
    /**
     * Connection settings are read once, when the object is built; the first read initializes
     * GetDSViewDataSourceProperties, which may ask for the properties folder before deRegister
     * prints anything.
     */
    String dburl = GetDSViewDataSourceProperties.getDBUrl();

    int dbport = GetDSViewDataSourceProperties.getPortNumber();

    String dbhost = GetDSViewDataSourceProperties.getHostName();

    String username = GetDSViewDataSourceProperties.getUserName();

    /**
     * getPassword yields the decrypted database password, not the text stored in the file.
     */
    String password = GetDSViewDataSourceProperties.getPassword();

    final String MESSAGE_FILE = "messages.properties";

    /**
     * Stays null until deRegister loads it, so the other methods that print through it must run
     * after that call.
     */
    Properties messages;

    /**
     * run this method, to de-register DSView from RPM
     */
    public void deRegister() {
        // Loaded first because every branch below, including the catch, prints through messages.
        messages = loadProperties();

        Connection conn = null;
        BufferedReader reader = null;
        BufferedReader pwdReader = null;
        try {
            String input = "";
            // Repeats the question until the answer is Y or N in any case; other answers,
            // including an empty line, ask again. A null line means standard input has ended and,
            // like N, returns before any connection is opened.
            while (true) {
                // A new reader is made on each pass, but all of them wrap the same System.in
                // stream.
                reader = waintForUserInput();
                System.out.println(messages
                        .getProperty("linchpin.deregister.tool.warnning"));
                input = reader.readLine();
                if (input == null || "N".equalsIgnoreCase(input)) {

                    return;
                }
                if ("N".equalsIgnoreCase(input) || "Y".equalsIgnoreCase(input)) {
                    // Loads the PostgreSQL JDBC driver class before DriverManager is asked for a
                    // connection.
                    Class.forName("org.postgresql.Driver").newInstance();
                    conn = DriverManager.getConnection(dburl, username,
                            password);
                    // With auto-commit off, the password, certificate and delete steps form one
                    // transaction, and nothing is kept unless the commit below runs.
                    conn.setAutoCommit(false);
                    List mappingTableResult = getSearchResult(
                            conn,
                            "select * from pg_tables where schemaname='avocentdatabase' and tablename='mapping_users'");
                    // getSearchResult returns first-column values, so this list holds the schema
                    // names as strings, which contains can match directly.
                    List schemaResult = getSearchResult(conn,
                            "SELECT nspname FROM pg_namespace");
                    if (!mappingTableResult.isEmpty()
                            && !schemaResult.contains("tempschema")) {
                        // Reset the passwords of the users mapped from RPM.
                        String usersIdSQL = "select did from avocentdatabase.mapping_users where from_type ='RPM'";
                        // Collects the did values of users mapped from RPM; the driver returns
                        // numeric ids as BigDecimal, which is what the loop below casts to.
                        List ldapUsersId = getSearchResult(conn, usersIdSQL);
                        if (!ldapUsersId.isEmpty()) {
                            boolean isValidPassword = true;
                            String newPassword;
                            // Asks until the password has at least three characters: 'ab' sets
                            // isValidPassword to false and asks again, 'abc' passes. End of input
                            // returns, and the finally block rolls back.
                            do {
                                isValidPassword = true;
                                pwdReader = waintForUserInput();
                                System.out
                                        .println(messages
                                                .getProperty("linchpin.deregister.tool.enterPassword.warnnning"));
                                newPassword = pwdReader.readLine();
                                if (newPassword == null) {
                                    return;
                                }
                                if (newPassword.length() < 3) {
                                    isValidPassword = false;
                                }
                            } while ("".equalsIgnoreCase(newPassword)
                                    || !isValidPassword);
                            System.out
                                    .println(messages
                                            .getProperty("linchpin.deregister.tool.resettingPassword"));
                            String updateSQL = "";
                            for (BigDecimal userId : (List<BigDecimal>) ldapUsersId) {
                                // Only users linked to an auth server of type 1 and with a
                                // non-zero virtual flag get a new hash; this set is queried again
                                // for each id.
                                String validUserIdSQL = "select u.oid from avocentdatabase.users u, avocentdatabase.auth_servers auths where u.auth_server_id=auths.oid and auths.type=1 and u.virtual<>0";
                                List validIds = getSearchResult(conn,
                                        validUserIdSQL);
                                if (validIds.contains(userId)) {
                                    Long id = userId.longValue();
                                    // The hash is the SHA hex of the id text followed by the
                                    // password, so id 42 with password 'abc' hashes the string
                                    // '42abc'.
                                    String hash = StringUtilities.getShaHashAsHexString(id
                                            + newPassword);
                                    updateSQL = "update avocentdatabase.int_authentication set password_hash ='"
                                            + hash
                                            + "', expires_next_login=0 where user_id=" + id;
                                    // The update stays inside the uncommitted transaction until
                                    // the commit below.
                                    executeUpdate(conn, updateSQL);
                                }
                            }
                            System.out
                                    .println(messages
                                            .getProperty("linchpin.deregister.tool.resetPassword.complete"));
                        }
                    }

                    // Reset the local device's certificate
                    boolean success = resetCert(conn);

                    // Delete the RPM related data
                    success = success && deRegisterDB(conn);
                    // On failure nothing is committed; control falls through to break, and the
                    // rollback in finally discards every update made above.
                    if (success) {
                        conn.commit();
                        System.out
                                .println(messages
                                        .getProperty("linchpin.deregister.tool.deRegister.success"));
                    } else {
                        System.out
                                .println(messages
                                        .getProperty("linchpin.deregister.tool.deRegister.fail"));
                    }
                    // Leaves the prompt loop after one attempt, successful or not.
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception, such as a failed connection or password update, ends here with the
            // failure message, and the rollback below follows.
            System.out
                    .println(messages
                            .getProperty("linchpin.deregister.tool.deRegister.fail"));
        } finally {
            try {
                if (conn != null) {
                    // The rollback always runs: after a commit there is nothing left to undo,
                    // otherwise it discards the partial work. Close errors are ignored.
                    conn.rollback();
                    conn.close();
                }
                if (reader != null)
                    reader.close();
                if (pwdReader != null)
                    pwdReader.close();
            } catch (Exception e1) {

            }
        }
    }

    /**
     * Runs DeRegisterDSView.sql and then the deregisterRPMDSView() function.
     * 
     * @param conn
     * @return true on success
     */
    public boolean deRegisterDB(Connection conn) {
        Statement stmt = null;
        CallableStatement cstmt = null;
        try {
            // The script is flattened into one string. Lines whose trimmed text starts with -- are
            // dropped and the rest are joined with spaces, so the statements must be separated by
            // semicolons, and an inline -- comment after code would comment out the rest of the
            // joined text.
            StringBuffer sqlBuffer = new StringBuffer();
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        getClass().getResourceAsStream("DeRegisterDSView.sql")));
                String sTemp;
                while ((sTemp = br.readLine()) != null) {
                    if (sTemp.trim().startsWith("--"))
                        continue;
                    sqlBuffer.append(sTemp + " ");
                }

                br.close();
            } catch (Exception e) {
                // A read failure is only printed; whatever was read up to that point is still
                // executed below.
                e.printStackTrace();
            }
            String sql = sqlBuffer.toString();
            stmt = conn.createStatement();
            stmt.executeUpdate(sql);

            System.out
                    .println(messages
                            .getProperty("linchpin.deregister.tool.deletingData"));
            // Called through a SELECT on the same connection after the script; committing is left
            // to deRegister.
            String callSql = "select deregisterRPMDSView()";
            cstmt = conn.prepareCall(callSql);
            cstmt.execute();
            System.out
                    .println(messages
                            .getProperty("linchpin.deregister.tool.deletingData.complete"));
            return true;
        } catch (Exception e) {
            System.out.println("Error occurred at deleting data."
                    + e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (cstmt != null)
                    cstmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * run the select sql and return the result.
     * 
     * @param conn
     * @param sql
     * @return List
     */

    public List getSearchResult(Connection conn, String sql)
            throws SQLException {
        // Only the first column of each row is returned, in result order, as the driver's Java
        // object: BigDecimal for numeric ids, Long for count(*), String for text. An empty result
        // gives an empty list.
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List result = new ArrayList();
        try {
            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getObject(1));
            }
        } finally {
            // Close failures are only printed, so an exception from the query itself still reaches
            // the caller.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * run the update sql.
     * 
     * @param conn
     * @param sql
     */
    public void executeUpdate(Connection conn, String sql) throws SQLException {
        // SQL errors from the update go to the caller; only a failing close is swallowed.
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            stmt.executeUpdate(sql);

        } finally {
            try {
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Building the instance reads the connection settings; deRegister then runs the interactive
     * steps.
     */
    public static void main(String[] args) {
        new DeRegisterRPMDSView().deRegister();
    }

    /**
     * Reads the message texts from the classpath next to this class. An IOException prints a
     * failure line and returns null.
     */
    public Properties loadProperties() {
        try {
            Properties pro = new Properties();
            pro.load(getClass().getResourceAsStream(MESSAGE_FILE));

            return pro;
        } catch (IOException e) {
            System.out.println("De-Register DSView from RPM failed.");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each call wraps System.in in new reader objects, and closing any of them closes System.in
     * itself.
     */
    public BufferedReader waintForUserInput() {
        InputStreamReader objInputStreamReader = new InputStreamReader(
                System.in);
        return new BufferedReader(objInputStreamReader);
    }

    /**
     * reset local device's certificate
     * 
     * @param conn
     * @return
     */
    public boolean resetCert(Connection conn) {
        PreparedStatement stmt = null;
        try {
            // count(*) comes back as Long. Zero means no mapping_ tables exist, so there is
            // nothing to reset and the step reports success.
            Long count = (Long) getSearchResult(conn,
                    "select count(*) from pg_tables where schemaname='avocentdatabase' and tablename like 'mapping_%'").get(0);
            if (count <= 0) {
                System.out
                        .println(messages
                                .getProperty("linchpin.deregister.tool.reset.certificate.noMapping"));
                return true;
            }
            // Selects certificates owned by a unit, listed in mapping_certificates with from_type
            // 'RPM', whose public key hash differs from the fixed value in the query; their oids
            // arrive as BigDecimal.
            List resultList = getSearchResult(conn, "select cert.oid from "
                    + "avocentdatabase.certificates cert, avocentdatabase.mapping_certificates mc "
                    + "where cert.oid=mc.did and cert.oid in ("
                    + "select c.oid from avocentdatabase.units u, avocentdatabase.certificates c "
                    + "where u.oid=c.owner_id and c.public_key_hash<>'D82904872BD13C6D95F0691B06E2E82FF367176F'"
                    + ") and mc.from_type='RPM'");
            if (resultList != null && !resultList.isEmpty()) {
                // analyseCert returns, in order, the encoded certificate bytes, the public key
                // hash and the key length, which the setters below rely on. If it failed and
                // returned an empty list, the first get throws and the catch returns false.
                List certList = analyseCert();
                System.out
                        .println(messages
                                .getProperty("linchpin.deregister.tool.resetting.certificate"));
                // The same encrypted private key is written to every selected row.
                byte[] privateKeyData = encryptPrivateKey(conn);
                String updateSQL = "update avocentdatabase.certificates "
                        + " set  public_key_hash= ?, certificate= ?,certificate_length=?"
                        + ",private_key_data= ? " + " where oid= ?";

                // Prints only the first element, the encoded certificate bytes.
                for (int index = 0; index < 1; index++) {
                    System.out
                            .println("common certificate : "
                                    + Arrays.toString((byte[]) certList
                                            .get(index)));
                }

                stmt = conn.prepareStatement(updateSQL);
                // Every selected certificate row gets identical values, and all the updates stay
                // in the caller's transaction.
                for (int i = 0; i < resultList.size(); i++) {
                    BigDecimal certId = (BigDecimal) resultList.get(i);

                    stmt.setString(1, (String) certList.get(1));
                    stmt.setBytes(2, (byte[]) certList.get(0));
                    // Unboxes the Integer that analyseCert stored, for example 2048.
                    stmt.setInt(3, (Integer) certList.get(2));
                    stmt.setBytes(4, privateKeyData);
                    stmt.setBigDecimal(5, certId);
                    stmt.executeUpdate();
                }
                System.out
                        .println(messages
                                .getProperty("linchpin.deregister.tool.reset.certificate.complete"));
            }
            return true;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            System.out
                    .println(messages
                            .getProperty("linchpin.deregister.tool.resetCert.fail"));
            return false;
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                System.out
                        .println(messages
                                .getProperty("linchpin.deregister.tool.resetCert.fail"));
            }
        }
    }

    public List analyseCert() {
        List certList = new ArrayList();
        ByteArrayOutputStream baos = null;
        String hash = "";
        int len = -1;
        try {
            X509Certificate[] certs = {DSViewGlobalCertificates.getGlobalDSViewApplianceCertificate()};

            // The byte array starts with one byte holding the certificate count (1 here), followed
            // by each certificate's DER encoding.
            baos = new ByteArrayOutputStream();
            baos.write(certs.length);
            for (int i = 0; i < certs.length; i++) {
                baos.write(certs[i].getEncoded());
            }
            // The hash is the SHA hex of the encoded public key of the single certificate.
            hash = StringUtilities.getShaHashAsHexStringFromByteArray(certs[0].getPublicKey().getEncoded());
            byte[] certByte = baos.toByteArray();
            String pubKey = certs[0].getPublicKey().toString();
            // The key size is taken from the public key's toString text. Text without '2048 bits'
            // gives 1024, text with 2048 and without 1024 gives 2048, and text with both leaves
            // -1.
            if (pubKey.indexOf("2048 bits") == -1) {
                len = 1024;
            } else if (pubKey.indexOf("1024 bits") == -1) {
                len = 2048;
            }
            certList.add(certByte);
            certList.add(hash);
            certList.add(len);
        } catch (Exception e) {
            // After a failure the list may be empty or only partly filled, and resetCert then
            // fails on its gets.
            System.out
                    .println(messages
                            .getProperty("linchpin.deregister.tool.anlyseCert.fail")
                            + e.getMessage());
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException e1) {
                System.out.println(messages
                        .getProperty("linchpin.deregister.tool.anlyseCert.fail")
                        + e1.getMessage());
            }
        }
        return certList;
    }

    private byte[] encryptPrivateKey(Connection conn) throws SQLException {
        // The appliance private key's encoded bytes are encrypted with the key held by
        // TriDESHelper.
        byte[] vnc_cert_private_key_bytes = DSViewGlobalCertificates
                .getGlobalDSViewAppliancePrivateKey().getEncoded();

        String md5File = TriDESHelper.getInstance().getKeyBase64();
        // When no key is cached, the first 32 characters of the public_key_hash of the 1024-length
        // certificate with owner_id -1 are used and cached for later calls. If no such row exists,
        // get(0) throws.
        if (md5File == null) {
            String certHashSqL = "select substr(public_key_hash,1,32) from avocentdatabase.certificates where owner_id=-1 and certificate_length=1024";
            List md5Result = getSearchResult(conn, certHashSqL);
            md5File = (String) md5Result.get(0);
            TriDESHelper.getInstance().setKeyBase64(md5File);
        }
        byte[] encryptedPrivateKey = TriDESHelper.encrypt(
                vnc_cert_private_key_bytes, md5File);
        System.out.println("encrypted key: "
                + Arrays.toString(encryptedPrivateKey));
        return encryptedPrivateKey;
    }
}
