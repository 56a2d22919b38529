import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * Runs the tool against the stand-in DSView in stubs/dsview (its database set up
 * by stubs/dsview/setup.sh), typing as a user does. The first test answers the
 * folder question, which the tool asks once.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DeRegisterRPMDSViewTest {
    static final String DB_PASSWORD = "dsview-db";
    static Connection db;
    static Properties messages = new Properties();

    @BeforeAll
    static void connect() throws Exception {
        db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/dsview", "dsview", DB_PASSWORD);
        messages.load(DeRegisterRPMDSViewTest.class.getResourceAsStream("messages.properties"));
    }

    @BeforeEach
    void loadStandIn() throws Exception {
        // Runs dsview.sql before every test so each one starts from the same rows.
        db.createStatement().execute(Files.readString(Paths.get("stubs/dsview/dsview.sql")));
    }

    @Test
    @Order(1)
    void deRegisterResetsMappedUsersAndCertificatesAndDropsTheMapping() throws Exception {
        // The first line answers the folder question, which is asked only once. The other tests
        // have no @Order, so they run after this one.
        String printed = run("stubs/dsview/bin", "", "Y", "ab", "n3wpass");
        assertTrue(printed.contains(message("deRegister.success")), printed);

        // Mapped users 1 and 2 get the SHA-1 of their id followed by the new password, e.g.
        // "1n3wpass", and no forced change. Users 3 and 4 stay as loaded.
        assertEquals(List.of("1:" + sha1("1n3wpass".getBytes()) + ":0", "2:" + sha1("2n3wpass".getBytes()) + ":0",
                "3:3333333333333333333333333333333333333333:1", "4:4444444444444444444444444444444444444444:1"),
                rows("select user_id || ':' || password_hash || ':' || expires_next_login"
                        + " from avocentdatabase.int_authentication order by user_id"));

        X509Certificate cert = DSViewGlobalCertificates.getGlobalDSViewApplianceCertificate();
        String publicKeyHash = sha1(cert.getPublicKey().getEncoded());
        byte[] key = DSViewGlobalCertificates.getGlobalDSViewAppliancePrivateKey().getEncoded();
        ResultSet rs = db.createStatement().executeQuery("select certificate, public_key_hash,"
                + " certificate_length, private_key_data from avocentdatabase.certificates where oid in (101, 102)");
        for (int i = 0; i < 2; i++) {
            assertTrue(rs.next());
            byte[] stored = rs.getBytes(1);
            // A stored certificate is a 1 byte followed by the DER encoding.
            assertEquals(1, stored[0]);
            assertArrayEquals(cert.getEncoded(), Arrays.copyOfRange(stored, 1, stored.length));
            assertEquals(publicKeyHash, rs.getString(2));
            assertEquals(2048, rs.getInt(3));
            // The key comes back zero-filled to whole 8-byte blocks, e.g. 1217 bytes become 1224.
            assertArrayEquals(Arrays.copyOf(key, (key.length + 7) / 8 * 8),
                    TriDESHelper.decrypt(rs.getBytes(4), "0F3DB755BCB5FC6FDB7A9A15FF29D489"));
        }
        // Certificates other than 101 and 102 keep their hashes.
        assertEquals(List.of("100:0F3DB755BCB5FC6FDB7A9A15FF29D489C1BB725F", "103:CCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCC"),
                rows("select oid || ':' || public_key_hash from avocentdatabase.certificates"
                        + " where oid not in (101, 102) order by oid"));
        // The mapping tables must be gone, not just emptied.
        assertEquals(List.of("0"), rows("select count(*) from pg_tables"
                + " where schemaname='avocentdatabase' and tablename like 'mapping%'"));
    }

    /**
     * A tool left waiting for input fails after 20 seconds instead of hanging. run() with no lines
     * ends the input at the first read.
     */
    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void answeringNOrEndingTheInputChangesNothing() throws Exception {
        String before = dump();
        run("N");
        run();
        run("Y");
        assertEquals(before, dump());
    }

    @Test
    void aFailingStepIsReportedAndChangesNothing() throws Exception {
        // Each pair holds SQL that breaks the loaded data and a message that must then not be
        // printed.
        String[][] faults = {
                // no 1024-bit server certificate to take the private key's 3DES key from
                {"update avocentdatabase.certificates set certificate_length=2048 where oid=100", "deRegister.success"},
                // the password update of the one user mapped fails
                {"delete from avocentdatabase.mapping_users where did<>1;"
                        + " alter table avocentdatabase.int_authentication add check (expires_next_login<>0)",
                        "resetPassword.complete"},
                // a query fails
                {"alter table avocentdatabase.auth_servers rename to auth_servers_old", "resetPassword.complete"}};
        for (String[] fault : faults) {
            // Reloaded for each fault, so every fault starts from dsview.sql.
            loadStandIn();
            db.createStatement().execute(fault[0]);
            TriDESHelper.getInstance().setKeyBase64(null);
            // Taken after the fault is applied, so only the tool's own writes can make the dumps
            // differ.
            String before = dump();
            String printed = run("Y", "n3wpass");
            assertTrue(printed.contains(message("deRegister.fail")), fault[0] + printed);
            assertFalse(printed.contains(message(fault[1])), fault[0] + printed);
            assertEquals(before, dump(), fault[0]);
        }
    }

    @Test
    void secondRunFindsNoMapping() {
        // The first run drops the mapping. The second must report that there is none and still
        // succeed.
        run("Y", "n3wpass");
        String printed = run("Y");
        assertTrue(printed.contains(message("reset.certificate.noMapping")), printed);
        assertTrue(printed.contains(message("deRegister.success")), printed);
    }

    @Test
    void dataSourcePropertiesComeFromTheInstall() {
        assertEquals("localhost", GetDSViewDataSourceProperties.getHostName());
        assertEquals(5432, GetDSViewDataSourceProperties.getPortNumber());
        assertEquals("dsview", GetDSViewDataSourceProperties.getDBName());
        assertEquals(DB_PASSWORD, GetDSViewDataSourceProperties.getPassword());

        // With no properties folder and input that ends at once, loadFiles must keep the given
        // location. This static change stays for later tests.
        GetDSViewDataSourceProperties.PROPERTIES_FILE_Location = "missing/";
        System.setIn(new Terminal());
        GetDSViewDataSourceProperties.loadFiles();
        assertEquals("missing/", GetDSViewDataSourceProperties.PROPERTIES_FILE_Location);
    }

    /** Runs the tool with these lines typed; returns what it printed. */
    static String run(String... lines) {
        // System.out is put back even if the tool throws. System.in is not restored, because each
        // run sets its own.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new Terminal(lines));
        System.setOut(new PrintStream(printed, true));
        try {
            new DeRegisterRPMDSView().deRegister();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    static String message(String key) {
        return messages.getProperty("linchpin.deregister.tool." + key);
    }

    static String sha1(byte[] data) throws Exception {
        // Upper-case hex, the form the tables hold.
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
    }

    static List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        ResultSet rs = db.createStatement().executeQuery(sql);
        while (rs.next()) {
            rows.add(rs.getString(1));
        }
        return rows;
    }

    static String dump() throws Exception {
        String dump = "";
        for (String table : List.of("int_authentication", "certificates", "mapping_users", "mapping_certificates")) {
            // Rows are joined in text order, so physical row order never matters. An empty table
            // adds [null].
            dump += rows("select string_agg(t::text, ';' order by t::text) from avocentdatabase." + table + " t");
        }
        return dump;
    }

    /** System.in at a terminal: one line a read, then the end of input; closed for good once closed. */
    static class Terminal extends InputStream {
        /**
         * Lines are handed out in order. An empty list means end of input from the first read.
         */
        final LinkedList<String> lines;
        boolean closed;

        Terminal(String... lines) {
            this.lines = new LinkedList<>(Arrays.asList(lines));
        }

        /**
         * Only bulk reads are served, so a caller that reads byte by byte fails here.
         */
        public int read() {
            throw new UnsupportedOperationException();
        }

        /**
         * Precondition: len must fit the whole line plus its newline. Each call returns exactly
         * one line.
         */
        public int read(byte[] b, int off, int len) throws IOException {
            // Once closed, reads throw, as with a closed System.in. A tool that closes it before
            // its next prompt fails.
            if (closed) {
                throw new IOException("closed");
            }
            if (lines.isEmpty()) {
                return -1;
            }
            byte[] line = (lines.remove() + "\n").getBytes();
            System.arraycopy(line, 0, b, off, line.length);
            return line.length;
        }

        public void close() {
            closed = true;
        }
    }
}
