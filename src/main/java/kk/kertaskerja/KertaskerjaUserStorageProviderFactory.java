/*
 * Keycloak user-storage factory that gives each provider a shared Hikari connection pool for its
 * component. create looks up or builds the pool under the component id, using the jdbcUrl,
 * username and password settings declared in getConfigProperties, so the property names there must
 * match the keys read in create. onUpdate drops and closes the pool of the edited component so the
 * next create builds one from the new settings, and close shuts every pool down.
 */
package kk.kertaskerja;

import com.zaxxer.hikari.HikariDataSource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.provider.ProviderConfigurationBuilder;
import org.keycloak.storage.UserStorageProviderFactory;

public class KertaskerjaUserStorageProviderFactory implements UserStorageProviderFactory<KertaskerjaUserStorageProvider> {
    // One pool per component, keyed by the component's id
    private final Map<String, HikariDataSource> pools = new ConcurrentHashMap<>();

    @Override
    public String getId() {
        return "kertaskerja";
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        return ProviderConfigurationBuilder.create()
                .property().name("jdbcUrl").label("JDBC URL").type(ProviderConfigProperty.STRING_TYPE).required(true).add()
                .property().name("username").label("Username").type(ProviderConfigProperty.STRING_TYPE).add()
                .property().name("password").label("Password").type(ProviderConfigProperty.PASSWORD).secret(true).add()
                .build();
    }

    @Override
    public KertaskerjaUserStorageProvider create(KeycloakSession session, ComponentModel model) {
        // Settings are read only when the pool is first built; a later call with the same id
        // reuses that pool even if the model now holds another URL, until onUpdate or close
        // removes it.
        HikariDataSource pool = pools.computeIfAbsent(model.getId(), id -> {
            HikariDataSource ds = new HikariDataSource();
            ds.setJdbcUrl(model.get("jdbcUrl"));
            ds.setUsername(model.get("username"));
            ds.setPassword(model.get("password"));
            return ds;
        });
        return new KertaskerjaUserStorageProvider(session, model, pool);
    }

    @Override
    public void onUpdate(KeycloakSession session, RealmModel realm, ComponentModel oldModel, ComponentModel newModel) {
        // Only the map entry is dropped here; no new pool is built until the next create for this
        // component id.
        HikariDataSource old = pools.remove(oldModel.getId());
        if (old != null) old.close();
    }

    @Override
    public void close() {
        pools.values().forEach(HikariDataSource::close);
        // Clearing after closing keeps a later create from handing out a closed pool.
        pools.clear();
    }
}
