/*
 * Presents an externally stored user to Keycloak as a read-only model with a fixed id and
 * username. Other user data is left to the federated-storage base class. Role mappings are limited
 * to five fixed role names, and each is created in the realm when first requested.
 */
package kk.kertaskerja;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ModelException;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.storage.adapter.AbstractUserAdapterFederatedStorage;

public class UserAdapter extends AbstractUserAdapterFederatedStorage {
    private final String username;
    private final String id;

    public UserAdapter(KeycloakSession session, RealmModel realm, ComponentModel model, String username, String id) {
        super(session, realm, model);
        this.id = id;
        this.username = username;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        // Any rename is rejected, so the username always stays the nip that the id was built from.
        throw new ModelException("Read-only user");
    }

    // Maps the user to the granted ones of these roles, adding any that the realm lacks
    @Override
    public Stream<RoleModel> getRoleMappingsStream() {
        List<String> roleNames = Arrays.asList("level_1", "level_2", "level_3", "level_4", "admin");

        // Only roles that are also in the federated role mappings pass the filter, so a role
        // granted outside these five names is never returned.
        return roleNames.stream().map(rn -> realm.getRole(rn) != null ? realm.getRole(rn) : realm.addRole(rn)).filter(getFederatedRoleMappings()::contains);
    }

    @Override
    public boolean hasRole(RoleModel role) {
        // Matching is by name only, so this is true just for a granted role among the five names,
        // and composite roles are not expanded.
        return getRoleMappingsStream().anyMatch(rm -> rm.getName().equals(role.getName()));
    }
}
