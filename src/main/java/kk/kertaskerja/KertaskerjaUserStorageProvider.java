/*
 * Looks up users by nip in the pegawai table through a pooled data source and checks their
 * passwords against stored bcrypt hashes for Keycloak. A found row becomes a read-only UserAdapter
 * with a Keycloak id built from the component and the nip. getUserById strips that id back to the
 * nip and reuses the username lookup. isValid runs its own query for each check, and lookup by
 * email always finds nothing.
 */
package kk.kertaskerja;

import at.favre.lib.crypto.bcrypt.BCrypt;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jboss.logging.Logger;
import org.keycloak.component.ComponentModel;
import org.keycloak.credential.CredentialInput;
import org.keycloak.credential.CredentialInputValidator;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ModelException;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.storage.StorageId;
import org.keycloak.storage.UserStorageProvider;
import org.keycloak.storage.user.UserLookupProvider;

public class KertaskerjaUserStorageProvider implements UserStorageProvider, UserLookupProvider, CredentialInputValidator {
    private static final Logger logger = Logger.getLogger(KertaskerjaUserStorageProviderFactory.class);

    private final KeycloakSession session;
    private final ComponentModel componentModel;
    private final HikariDataSource hikariDataSource;

    public KertaskerjaUserStorageProvider(KeycloakSession session, ComponentModel componentModel, HikariDataSource hikariDataSource) {
        this.session = session;
        this.componentModel = componentModel;
        this.hikariDataSource = hikariDataSource;
    }

    @Override
    public UserModel getUserByUsername(RealmModel realmModel, String username) {
        // Each call borrows a pooled connection, and try-with-resources hands it back on every
        // exit, including the early return of a user.
        try (Connection conn = getConnection()) {
            PreparedStatement stmt = conn.prepareStatement("SELECT * FROM pegawai WHERE nip = ?");
            stmt.setString(1, username);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                // Because the id joins the component id with the nip, getUserById can later
                // recover the nip through StorageId.externalId.
                String keycloakId = StorageId.keycloakId(componentModel, username);
                // A new adapter is built on every lookup and is filled from the current row each
                // time.
                UserAdapter user = new UserAdapter(session, realmModel, componentModel, username, keycloakId);
                user.setFirstName(rs.getString("nama_pegawai"));
                user.setLastName(rs.getString("nama_pegawai"));
                user.setSingleAttribute("nip", rs.getString("nip"));
                user.setSingleAttribute("kode_opd", rs.getString("kode_opd"));
                user.setSingleAttribute("status_pegawai", rs.getString("status_pegawai"));
                user.setEnabled(true);
                return user;
            }
        } catch (SQLException e) {
            logger.error("Database Error: " + username, e);
            // SQL failures during lookup are raised to Keycloak as ModelException, while isValid
            // only logs them and denies the login.
            throw new ModelException("Database Error: " + username, e);
        }
        // When no row matches the nip, the method returns null and Keycloak reports the user as
        // not found.
        return null;
    }

    @Override
    public boolean isValid(RealmModel realm, UserModel user, CredentialInput input) {
        // Any input that is not a password UserCredentialModel fails here, before the database is
        // touched.
        if (!supportsCredentialType(input.getType()) || !(input instanceof UserCredentialModel)) return false;
        String rawPassword = ((UserCredentialModel)input).getValue();
        try (Connection conn = getConnection()) {
            PreparedStatement stmt = conn.prepareStatement("SELECT password_hash FROM pegawai WHERE nip = ?");
            stmt.setString(1, user.getUsername());
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                String hashedPassword = rs.getString("password_hash");
                // The verifier reads the cost and salt from the stored hash string, and verified
                // is true only when the raw password produces that same hash.
                BCrypt.Result result = BCrypt.verifyer().verify(rawPassword.toCharArray(), hashedPassword);
                return result.verified;
            }
        } catch(SQLException e) {
            logger.error("Database Error: ", e);
        }
        // Reached when no row matches the nip or the query failed, so both cases deny the login.
        return false;
    }

    @Override
    public boolean supportsCredentialType(String credentialType) {
        return "password".equals(credentialType);
    }

    @Override
    public boolean isConfiguredFor(RealmModel realm, UserModel user, String credentialType) {
        // Every user counts as having a password, without checking whether a hash exists.
        return supportsCredentialType(credentialType);
    }

    @Override
    public void close() {}

    @Override
    public UserModel getUserById(RealmModel realmModel, String id) {
        // For example, the id "f:abc:1234" yields "1234", which is then looked up as the nip.
        String username = StorageId.externalId(id);
        return getUserByUsername(realmModel, username);
    }

    @Override
    public UserModel getUserByEmail(RealmModel realmModel, String email) {
        return null;
    }

    private Connection getConnection() throws SQLException {
        return hikariDataSource.getConnection();
    }
}
