/*
 * Derives OAuth key and keystore settings for an output property set from general input settings
 * and stored passwords. generateOtherProperties runs in a fixed order. It fills missing signing
 * and encrypting alias, file and type entries from the general ones, and redirects empty signing
 * and encrypting passwords to the general password names. It then builds the TLS keystore entries,
 * falling back to the general keystore when no TLS value at all is set, and turns complete
 * encrypting and signing keyset settings into one XML fragment of keystore elements. Passwords are
 * read only through the supplier's config into PasswordHolder objects that are closed after use,
 * and are passed on by name mapping or as "${name}" references rather than as values.
 */
package com.raltarex.osp.uaconfig;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.CFGOKeyStore;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;

/**
 * Holds no instance state; all tables are static, so one instance can serve any number of calls.
 */
class KeysPropertiesGenerator implements OtherPropertyGenerator {
    /**
     * General key pair and keystore names that serve as defaults for the signing, encrypting and
     * TLS names below; the general alias, file and type names are removed from the output again
     * near the end.
     */
    private static final String PROP_OSP_OAUTH_KEYPAIR_ALIAS = "com.raltarex.idm.osp.oauth-key-alias";
    private static final String PROP_OSP_OAUTH_KEYPAIR_PASSWORD = "com.raltarex.idm.osp.oauth-key.pwd";
    private static final String PROP_OSP_OAUTH_KEYSTORE_PASSWORD = "com.raltarex.idm.osp.oauth-keystore.pwd";
    private static final String PROP_OSP_OAUTH_KEYSTORE_FILE = "com.raltarex.idm.osp.oauth-keystore.file";
    private static final String PROP_OSP_OAUTH_KEYSTORE_TYPE = "com.raltarex.idm.osp.oauth-keystore.type";

    private static final String PROP_OSP_OAUTH_SIGNING_KEYPAIR_ALIAS = "com.raltarex.idm.osp.oauth-signing-key-alias";
    private static final String PROP_OSP_OAUTH_SIGNING_KEYPAIR_PASSWORD = "com.raltarex.idm.osp.oauth-signing-key.pwd";
    private static final String PROP_OSP_OAUTH_SIGNING_KEYSTORE_PASSWORD = "com.raltarex.idm.osp.oauth-signing-keystore.pwd";
    private static final String PROP_OSP_OAUTH_SIGNING_KEYSTORE_FILE = "com.raltarex.idm.osp.oauth-signing-keystore.file";
    private static final String PROP_OSP_OAUTH_SIGNING_KEYSTORE_TYPE = "com.raltarex.idm.osp.oauth-signing-keystore.type";

    private static final String PROP_OSP_OAUTH_ENCRYPTING_KEYPAIR_ALIAS = "com.raltarex.idm.osp.oauth-encrypting-key-alias";
    private static final String PROP_OSP_OAUTH_ENCRYPTING_KEYPAIR_PASSWORD = "com.raltarex.idm.osp.oauth-encrypting-key.pwd";
    private static final String PROP_OSP_OAUTH_ENCRYPTING_KEYSTORE_PASSWORD = "com.raltarex.idm.osp.oauth-encrypting-keystore.pwd";
    private static final String PROP_OSP_OAUTH_ENCRYPTING_KEYSTORE_FILE = "com.raltarex.idm.osp.oauth-encrypting-keystore.file";
    private static final String PROP_OSP_OAUTH_ENCRYPTING_KEYSTORE_TYPE = "com.raltarex.idm.osp.oauth-encrypting-keystore.type";

    /**
     * TLS names are absent from the mapping tables; generateOtherProperties handles them as one
     * group, reading enabled from the input and writing it as "true" only when the group is
     * complete.
     */
    private static final String PROP_OSP_OAUTH_TLS_KEYSTORE_ENABLED = "com.raltarex.idm.osp.oauth-tls-keystore.enabled";
    private static final String PROP_OSP_OAUTH_TLS_KEYPAIR_ALIAS = "com.raltarex.idm.osp.oauth-tls-key-alias";
    private static final String PROP_OSP_OAUTH_TLS_KEYPAIR_PASSWORD = "com.raltarex.idm.osp.oauth-tls-key.pwd";
    private static final String PROP_OSP_OAUTH_TLS_KEYSTORE_PASSWORD = "com.raltarex.idm.osp.oauth-tls-keystore.pwd";
    private static final String PROP_OSP_OAUTH_TLS_KEYSTORE_FILE = "com.raltarex.idm.osp.oauth-tls-keystore.file";
    private static final String PROP_OSP_OAUTH_TLS_KEYSTORE_TYPE = "com.raltarex.idm.osp.oauth-tls-keystore.type";

    /**
     * Client keyset names for the encrypting and signing keystores; their values are folded into
     * one XML fragment stored under the keystores name, and the eight single names are then
     * removed from the output.
     */
    private static final String PROP_OAUTH_KEYSET_ENC_KEYSTORE = "com.raltarex.idm.osp.oauth.keyset.enc.keystore";
    private static final String PROP_OAUTH_KEYSET_ENC_STORETYPE = "com.raltarex.idm.osp.oauth.keyset.enc.keystore-type";
    private static final String PROP_OAUTH_KEYSET_ENC_STOREPASS = "com.raltarex.idm.osp.oauth.keyset.enc.keystore-pwd";
    private static final String PROP_OAUTH_KEYSET_ENC_KEY_ALIAS = "com.raltarex.idm.osp.oauth.keyset.enc.keystore.key-alias";
    private static final String PROP_OAUTH_KEYSET_SIG_KEYSTORE = "com.raltarex.idm.osp.oauth.keyset.sig.keystore";
    private static final String PROP_OAUTH_KEYSET_SIG_STORETYPE = "com.raltarex.idm.osp.oauth.keyset.sig.keystore-type";
    private static final String PROP_OAUTH_KEYSET_SIG_STOREPASS = "com.raltarex.idm.osp.oauth.keyset.sig.keystore-pwd";
    private static final String PROP_OAUTH_KEYSET_SIG_KEY_ALIAS = "com.raltarex.idm.osp.oauth.keyset.sig.keystore.key-alias";
    private static final String PROP_OAUTH_CLIENT_KEYSET_KEYSTORES = "com.raltarex.idm.osp.oauth.keyset.keystores";

    /**
     * Arguments follow the constructor order: use, keystore, store type, store password, alias.
     */
    private static final Collection<? extends KeyStoreProperties> CLIENT_KEYSTORE_PROPS = CollectionUtil.finalCollection(
            new KeyStoreProperties(CFGOKeyStore.KeyStoreUse.ENCRYPTING, PROP_OAUTH_KEYSET_ENC_KEYSTORE, PROP_OAUTH_KEYSET_ENC_STORETYPE, PROP_OAUTH_KEYSET_ENC_STOREPASS, PROP_OAUTH_KEYSET_ENC_KEY_ALIAS),
            new KeyStoreProperties(CFGOKeyStore.KeyStoreUse.SIGNING, PROP_OAUTH_KEYSET_SIG_KEYSTORE, PROP_OAUTH_KEYSET_SIG_STORETYPE, PROP_OAUTH_KEYSET_SIG_STOREPASS, PROP_OAUTH_KEYSET_SIG_KEY_ALIAS)
    );

    /**
     * Each entry maps a specific name (key) to the general name (value) it defaults to; the
     * general alias, file and type names each appear twice, once for signing and once for
     * encrypting.
     */
    private static final Collection<? extends Map.Entry<? extends String, ? extends String>> SPECIFIC_TO_GENERAL = CollectionUtil.finalCollection(
            CollectionUtil.newEntry(PROP_OSP_OAUTH_SIGNING_KEYPAIR_ALIAS, PROP_OSP_OAUTH_KEYPAIR_ALIAS),
            CollectionUtil.newEntry(PROP_OSP_OAUTH_SIGNING_KEYSTORE_FILE, PROP_OSP_OAUTH_KEYSTORE_FILE),
            CollectionUtil.newEntry(PROP_OSP_OAUTH_SIGNING_KEYSTORE_TYPE, PROP_OSP_OAUTH_KEYSTORE_TYPE),
            CollectionUtil.newEntry(PROP_OSP_OAUTH_ENCRYPTING_KEYPAIR_ALIAS, PROP_OSP_OAUTH_KEYPAIR_ALIAS),
            CollectionUtil.newEntry(PROP_OSP_OAUTH_ENCRYPTING_KEYSTORE_FILE, PROP_OSP_OAUTH_KEYSTORE_FILE),
            CollectionUtil.newEntry(PROP_OSP_OAUTH_ENCRYPTING_KEYSTORE_TYPE, PROP_OSP_OAUTH_KEYSTORE_TYPE)
    );

    /**
     * Same key-to-value direction as above, for password names; these are never copied as values
     * but registered through mapPasswordName when the specific password is empty.
     */
    private static final Collection<? extends Map.Entry<? extends String, ? extends String>> PASSWORD_SPECIFIC_TO_GENERAL = CollectionUtil.finalCollection(
            CollectionUtil.newEntry(PROP_OSP_OAUTH_SIGNING_KEYPAIR_PASSWORD, PROP_OSP_OAUTH_KEYPAIR_PASSWORD),
            CollectionUtil.newEntry(PROP_OSP_OAUTH_SIGNING_KEYSTORE_PASSWORD, PROP_OSP_OAUTH_KEYSTORE_PASSWORD),
            CollectionUtil.newEntry(PROP_OSP_OAUTH_ENCRYPTING_KEYPAIR_PASSWORD, PROP_OSP_OAUTH_KEYPAIR_PASSWORD),
            CollectionUtil.newEntry(PROP_OSP_OAUTH_ENCRYPTING_KEYSTORE_PASSWORD, PROP_OSP_OAUTH_KEYSTORE_PASSWORD)
    );

    /**
     * Every alias, file, type and enabled name plus the keystores name; no password name appears
     * here.
     */
    private static final Collection<? extends String> NON_SENSITIVE_PROPERTIES = CollectionUtil.finalCollection(
            PROP_OSP_OAUTH_KEYPAIR_ALIAS,
            PROP_OSP_OAUTH_KEYSTORE_FILE,
            PROP_OSP_OAUTH_KEYSTORE_TYPE,
            PROP_OSP_OAUTH_SIGNING_KEYPAIR_ALIAS,
            PROP_OSP_OAUTH_SIGNING_KEYSTORE_FILE,
            PROP_OSP_OAUTH_SIGNING_KEYSTORE_TYPE,
            PROP_OSP_OAUTH_ENCRYPTING_KEYPAIR_ALIAS,
            PROP_OSP_OAUTH_ENCRYPTING_KEYSTORE_FILE,
            PROP_OSP_OAUTH_ENCRYPTING_KEYSTORE_TYPE,
            PROP_OSP_OAUTH_TLS_KEYSTORE_ENABLED,
            PROP_OSP_OAUTH_TLS_KEYPAIR_ALIAS,
            PROP_OSP_OAUTH_TLS_KEYSTORE_FILE,
            PROP_OSP_OAUTH_TLS_KEYSTORE_TYPE,
            PROP_OAUTH_CLIENT_KEYSET_KEYSTORES
    );

    /**
     * Returns the shared static table itself; no copy is made here.
     */
    static Collection<? extends String> getNonSensitivePropertyNames() {
        return NON_SENSITIVE_PROPERTIES;
    }

    /**
     * Reads settings from inputProperties and passwords from propertiesSupplier.getConfig(), and
     * writes results into outputProperties and password name mappings into the supplier. The TLS
     * and keyset steps read only inputProperties, so the removals from outputProperties between
     * stages do not change what later steps see.
     */
    @Override
    public void generateOtherProperties(
            final Properties outputProperties,
            final Properties inputProperties,
            final PropertiesSupplier propertiesSupplier
    ) {
        // The specific name is checked in the output, not the input. Example: the input has the
        // general keystore file "a.jks" and the output lacks the signing file name, so the output
        // gets the signing file name set to "a.jks". A signing value already in the output is
        // kept, and an undefined general value adds nothing.
        for (final Map.Entry<? extends String, ? extends String> propertyPairs : SPECIFIC_TO_GENERAL) {
            if (!outputProperties.containsKey(propertyPairs.getKey())) {
                final String inputValue = inputProperties.getProperty(propertyPairs.getValue());
                if (StringUtil.isDefined(inputValue)) {
                    outputProperties.put(propertyPairs.getKey(), inputValue);
                }
            }
        }

        // An empty specific password, such as the signing keystore password, makes the supplier
        // resolve that name to the general password name; a set specific password keeps its own
        // value. Try-with-resources closes each holder right after its check.
        for (final Map.Entry<? extends String, ? extends String> passwordPropertyPairs : PASSWORD_SPECIFIC_TO_GENERAL) {
            try (final PasswordHolder password = new PasswordHolder(propertiesSupplier.getConfig().getPassword(passwordPropertyPairs.getKey()))) {
                if (ArrayUtil.isEmpty(password.getPassword())) {
                    propertiesSupplier.mapPasswordName(passwordPropertyPairs.getKey(), passwordPropertyPairs.getValue());
                }
            }
        }

        //Check TLS keystore configuration
        final String inputEnabled = inputProperties.getProperty(PROP_OSP_OAUTH_TLS_KEYSTORE_ENABLED);
        // Boolean.parseBoolean accepts "true" in any case, and an undefined value also enters. Any
        // other value, such as "yes" or "false", skips the whole TLS step, so the output is left
        // untouched by it.
        if (!StringUtil.isDefined(inputEnabled) || Boolean.parseBoolean(inputEnabled)) {
            //TLS keystore is enabled or not set
            String tlsKeystoreFile = inputProperties.getProperty(PROP_OSP_OAUTH_TLS_KEYSTORE_FILE);
            String tlsKeyAlias = inputProperties.getProperty(PROP_OSP_OAUTH_TLS_KEYPAIR_ALIAS);
            String tlsKeystoreType = inputProperties.getProperty(PROP_OSP_OAUTH_TLS_KEYSTORE_TYPE);
            // Password names are tracked next to their holders so that a fallback can be detected
            // later by comparing them with the TLS names.
            String tlsKeystorePasswordName = PROP_OSP_OAUTH_TLS_KEYSTORE_PASSWORD;
            PasswordHolder tlsKeystorePassword = new PasswordHolder(propertiesSupplier.getConfig().getPassword(tlsKeystorePasswordName));
            String tlsKeyPasswordName = PROP_OSP_OAUTH_TLS_KEYPAIR_PASSWORD;
            PasswordHolder tlsKeyPassword = new PasswordHolder(propertiesSupplier.getConfig().getPassword(tlsKeyPasswordName));

            try {
                // Fallback applies only when all five TLS values, type included, are empty. A
                // single set TLS value disables it, and the TLS group must then be complete on its
                // own.
                if (!StringUtil.isDefined(tlsKeystoreFile) && ArrayUtil.isEmpty(tlsKeystorePassword.getPassword())
                        && !StringUtil.isDefined(tlsKeyAlias) && ArrayUtil.isEmpty(tlsKeyPassword.getPassword())
                        && !StringUtil.isDefined(tlsKeystoreType)) {
                    //TLS keystore is missing - use single keystore instead
                    tlsKeystoreFile = inputProperties.getProperty(PROP_OSP_OAUTH_KEYSTORE_FILE);
                    // Each holder is closed before its variable is replaced, because the finally
                    // block only closes the holders current at its end.
                    tlsKeystorePassword.close();
                    tlsKeystorePasswordName = PROP_OSP_OAUTH_KEYSTORE_PASSWORD;
                    tlsKeystorePassword = new PasswordHolder(propertiesSupplier.getConfig().getPassword(tlsKeystorePasswordName));
                    tlsKeyAlias = inputProperties.getProperty(PROP_OSP_OAUTH_KEYPAIR_ALIAS);
                    tlsKeyPassword.close();
                    tlsKeyPasswordName = PROP_OSP_OAUTH_KEYPAIR_PASSWORD;
                    tlsKeyPassword = new PasswordHolder(propertiesSupplier.getConfig().getPassword(tlsKeyPasswordName));
                    tlsKeystoreType = inputProperties.getProperty(PROP_OSP_OAUTH_KEYSTORE_TYPE);
                }
                // File, alias and both non-empty passwords are required; the type is not. Example:
                // after fallback to a general keystore with file, alias and both passwords set,
                // this passes, writes enabled "true", and maps both TLS password names to the
                // general ones.
                if (StringUtil.isDefined(tlsKeystoreFile) && !ArrayUtil.isEmpty(tlsKeystorePassword.getPassword())
                        && StringUtil.isDefined(tlsKeyAlias) && !ArrayUtil.isEmpty(tlsKeyPassword.getPassword())) {
                    //TLS keystore is complete - enable it
                    outputProperties.put(PROP_OSP_OAUTH_TLS_KEYSTORE_ENABLED, Boolean.TRUE.toString());
                    outputProperties.put(PROP_OSP_OAUTH_TLS_KEYSTORE_FILE, tlsKeystoreFile);
                    outputProperties.put(PROP_OSP_OAUTH_TLS_KEYPAIR_ALIAS, tlsKeyAlias);
                    // The names differ only after fallback; the TLS password name is then resolved
                    // to the general one instead of being copied as a value.
                    if (!PROP_OSP_OAUTH_TLS_KEYSTORE_PASSWORD.equals(tlsKeystorePasswordName)) {
                        propertiesSupplier.mapPasswordName(PROP_OSP_OAUTH_TLS_KEYSTORE_PASSWORD, tlsKeystorePasswordName);
                    }
                    if (!PROP_OSP_OAUTH_TLS_KEYPAIR_PASSWORD.equals(tlsKeyPasswordName)) {
                        propertiesSupplier.mapPasswordName(PROP_OSP_OAUTH_TLS_KEYPAIR_PASSWORD, tlsKeyPasswordName);
                    }
                    if (StringUtil.isDefined(tlsKeystoreType)) {
                        outputProperties.put(PROP_OSP_OAUTH_TLS_KEYSTORE_TYPE, tlsKeystoreType);
                    }
                }
            } finally {
                // Runs on both normal and exceptional exit, closing whichever holders are current
                // at that point.
                tlsKeystorePassword.close();
                tlsKeyPassword.close();
            }
        }
        //Remove auxiliary properties again
        for (final Map.Entry<? extends String, ? extends String> propertyPairs : SPECIFIC_TO_GENERAL) {
            // The general alias, file and type names leave the output, and the second removal of
            // each duplicated name is a no-op. The earlier steps read these names from
            // inputProperties, so removing them here does not affect those steps.
            outputProperties.remove(propertyPairs.getValue());
        }

        // The document and fragment are created lazily on the first complete keyset keystore, so
        // both stay null when none is complete.
        Document doc = null;
        DocumentFragment keyStoresFragment = null;
        for (final KeyStoreProperties keysetKeystore : CLIENT_KEYSTORE_PROPS) {
            final String inputPropKStore = inputProperties.getProperty(keysetKeystore.getKeyStoreProperty());
            // This is a property name, not a value; it serves both as the config password key and
            // as the text of the reference below.
            final String inputPropKStorePass = keysetKeystore.getStorePassProperty();
            final String inputPropKStoreType = inputProperties.getProperty(keysetKeystore.getStoreTypeProperty());
            final String inputPropKAlias = inputProperties.getProperty(keysetKeystore.getKeyAliasProperty());
            try (final PasswordHolder keysetKeystorePassword = new PasswordHolder(propertiesSupplier.getConfig().getPassword(inputPropKStorePass))) {
                // Requires the keystore, a non-empty password and the alias; the type is optional.
                // An incomplete keystore is skipped without error.
                if (StringUtil.isDefined(inputPropKStore) && !ArrayUtil.isEmpty(keysetKeystorePassword.getPassword()) && StringUtil.isDefined(inputPropKAlias)) {
                    if (doc == null) {
                        doc = XMLUtil.newDocument();
                        keyStoresFragment = doc.createDocumentFragment();
                    }

                    // The store password goes in as a "${name}" reference, not as its value. For
                    // example, it becomes "${com.raltarex.idm.osp.oauth.keyset.enc.keystore-pwd}".
                    // The value itself is only checked for being non-empty.
                    final CFGOKeyStore keyStore = new CFGOKeyStore(keysetKeystore.getUse(), "${" + inputPropKStorePass + "}");
                    keyStore.setKeyStore(inputPropKStore);
                    keyStore.setKeyPairAlias(inputPropKAlias);
                    if (StringUtil.isDefined(inputPropKStoreType)) {
                        keyStore.setType(inputPropKStoreType);
                    }
                    keyStore.append(keyStoresFragment);
                }
            }
        }

        // Properties accepts the DocumentFragment as a value because it is a Hashtable of objects.
        // getProperty returns null for a non-String value, so readers of this entry must use get.
        if (keyStoresFragment != null) {
            outputProperties.put(PROP_OAUTH_CLIENT_KEYSET_KEYSTORES, keyStoresFragment);
        }

        // Runs whether or not a fragment was built, so incomplete keyset settings, including the
        // store password name, are dropped from the output too.
        for (final KeyStoreProperties keystoreProps : CLIENT_KEYSTORE_PROPS) {
            outputProperties.remove(keystoreProps.getKeyStoreProperty());
            outputProperties.remove(keystoreProps.getStorePassProperty());
            outputProperties.remove(keystoreProps.getStoreTypeProperty());
            outputProperties.remove(keystoreProps.getKeyAliasProperty());
        }
    }

    /**
     * Holds one keyset keystore's use and its four property names; it stores names only, never
     * their values.
     */
    static class KeyStoreProperties {
        private final CFGOKeyStore.KeyStoreUse m_use;
        private final String m_keyStoreProperty;
        private final String m_storeTypeProperty;
        private final String m_storePassProperty;
        private final String m_keyAliasProperty;

        /**
         * The store type comes before the store password, matching the calls in
         * CLIENT_KEYSTORE_PROPS; swapping two String arguments still compiles but mixes the names.
         */
        KeyStoreProperties(final CFGOKeyStore.KeyStoreUse use, final String keyStoreProperty, final String storeTypeProperty, final String storePassProperty, final String keyAliasProperty) {
            m_use = use;
            m_keyStoreProperty = keyStoreProperty;
            m_storeTypeProperty = storeTypeProperty;
            m_storePassProperty = storePassProperty;
            m_keyAliasProperty = keyAliasProperty;
        }

        public CFGOKeyStore.KeyStoreUse getUse() {
            return m_use;
        }

        public String getKeyStoreProperty() {
            return m_keyStoreProperty;
        }

        public String getStoreTypeProperty() {
            return m_storeTypeProperty;
        }

        /**
         * The returned name is used both to look up the password in the config and to build the
         * "${...}" reference in the fragment.
         */
        public String getStorePassProperty() {
            return m_storePassProperty;
        }

        public String getKeyAliasProperty() {
            return m_keyAliasProperty;
        }
    }
}
