/*
 * Tests the provider end to end against an in-memory H2 database seeded once with a single
 * employee, NIP 1990, whose password is stored as a BCrypt hash. Each test gets its provider from
 * the real factory, with the Keycloak session, realm and federated storage mocked. The federated
 * mock keeps attributes in a plain map, so values the provider writes can be read back. The
 * component id is fixed at c1, which fixes the employee's storage id, and the factory is closed
 * after every test.
 */
package kk.kertaskerja;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import at.favre.lib.crypto.bcrypt.BCrypt;
import java.sql.*;
import java.util.List;
import org.junit.jupiter.api.*;
import org.keycloak.common.util.MultivaluedHashMap;
import org.keycloak.component.ComponentModel;
import org.keycloak.models.*;
import org.keycloak.storage.StorageId;
import org.keycloak.storage.federated.UserFederatedStorageProvider;

class KertaskerjaUserStorageProviderTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * the rows seeded in schema stay visible to every test.
     */
    static final String URL = "jdbc:h2:mem:pegawai;DB_CLOSE_DELAY=-1";
    final KertaskerjaUserStorageProviderFactory factory = new KertaskerjaUserStorageProviderFactory();
    final KeycloakSession session = mock(KeycloakSession.class);
    final RealmModel realm = mock(RealmModel.class);
    final ComponentModel model = component(URL);
    KertaskerjaUserStorageProvider provider;

    @BeforeAll
    static void schema() throws Exception {
        try (Connection c = DriverManager.getConnection(URL)) {
            c.createStatement().execute(new String(KertaskerjaUserStorageProviderTest.class.getResourceAsStream("/pegawai.sql").readAllBytes()));
            // Values are positional, so their order must follow the column order of the pegawai
            // table in the script.
            PreparedStatement insert = c.prepareStatement("INSERT INTO pegawai VALUES ('1990', 'Budi', 'OPD-1', 'PNS', ?)");
            // Cost 4 keeps hashing cheap while still producing a real BCrypt hash for the provider
            // to verify.
            insert.setString(1, BCrypt.withDefaults().hashToString(4, "rahasia".toCharArray()));
            insert.execute();
        }
    }

    @BeforeEach
    void setUp() {
        UserFederatedStorageProvider federated = mock(UserFederatedStorageProvider.class);
        MultivaluedHashMap<String, String> attributes = new MultivaluedHashMap<>();
        // Arguments 2 and 3 are the attribute name and value, so every written attribute lands in
        // the same map that getAttributes returns.
        doAnswer(i -> { attributes.putSingle(i.getArgument(2), i.getArgument(3)); return null; })
                .when(federated).setSingleAttribute(any(), any(), any(), any());
        when(federated.getAttributes(any(), any())).thenReturn(attributes);
        when(session.getProvider(UserFederatedStorageProvider.class)).thenReturn(federated);
        provider = factory.create(session, model);
    }

    @AfterEach
    void tearDown() {
        factory.close();
    }

    /**
     * Every component gets id c1, so two components made here share one pool key in the factory.
     */
    static ComponentModel component(String url) {
        ComponentModel m = new ComponentModel();
        m.setId("c1");
        m.put("jdbcUrl", url);
        return m;
    }

    /**
     * Only the name is stubbed; role objects compare by identity, so two calls with one name give
     * unequal roles.
     */
    static RoleModel role(String name) {
        RoleModel r = mock(RoleModel.class);
        when(r.getName()).thenReturn(name);
        return r;
    }

    @Test
    void findsEmployeeByNip() {
        UserModel user = provider.getUserByUsername(realm, "1990");
        assertEquals("1990", user.getUsername());
        assertEquals("Budi", user.getFirstName());
        assertEquals("Budi", user.getLastName());
        assertEquals("1990", user.getFirstAttribute("nip"));
        assertEquals("OPD-1", user.getFirstAttribute("kode_opd"));
        assertEquals("PNS", user.getFirstAttribute("status_pegawai"));
        assertTrue(user.isEnabled());
        assertNull(provider.getUserByUsername(realm, "0000"));
    }

    @Test
    void findsEmployeeByStorageId() {
        String id = StorageId.keycloakId(model, "1990");
        UserModel user = provider.getUserById(realm, id);
        assertEquals(id, user.getId());
        assertEquals("1990", user.getUsername());
    }

    @Test
    void checksPassword() {
        UserModel user = provider.getUserByUsername(realm, "1990");
        assertTrue(provider.isValid(realm, user, UserCredentialModel.password("rahasia")));
        assertFalse(provider.isValid(realm, user, UserCredentialModel.password("salah")));
        // A TOTP credential holding the correct password is rejected, so only the password type is
        // checked.
        assertFalse(provider.isValid(realm, user, new UserCredentialModel("x", UserCredentialModel.TOTP, "rahasia")));
    }

    @Test
    void mapsOnlyGrantedRolesAddingMissingOnes() {
        RoleModel level1 = role("level_1");
        when(realm.getRole("level_1")).thenReturn(level1);
        // realm.getRole returns null for any name but level_1, so the provider must add the other
        // roles; each added role is a fresh mock.
        when(realm.addRole(anyString())).thenAnswer(i -> role(i.getArgument(0)));
        when(session.getProvider(UserFederatedStorageProvider.class).getRoleMappingsStream(realm, "f:c1:1990"))
                .thenAnswer(i -> List.of(level1).stream());
        UserModel user = provider.getUserByUsername(realm, "1990");
        assertEquals(List.of("level_1"), user.getRoleMappingsStream().map(RoleModel::getName).toList());
        verify(realm, never()).addRole("level_1");
        verify(realm).addRole("admin");
        assertTrue(user.hasRole(level1));
        assertFalse(user.hasRole(role("admin")));
    }

    @Test
    void savedSettingsGetANewPool() {
        ComponentModel saved = component("jdbc:h2:mem:other;DB_CLOSE_DELAY=-1");
        // This succeeds because saved shares id c1 with model, so the pool built in setUp for the
        // seeded database is reused and the other URL is ignored.
        assertNotNull(factory.create(session, saved).getUserByUsername(realm, "1990"));
        factory.onUpdate(session, realm, model, saved);
        // After onUpdate removes the c1 pool, create builds one for the empty other database, and
        // the lookup is expected to fail there.
        assertThrows(ModelException.class, () -> factory.create(session, saved).getUserByUsername(realm, "1990"));
    }
}
