/*
 * Loads the client certificate chosen by the type in Servidores, then registers it for HTTPS. An
 * A1 type reads a PKCS12 file, A3 reads a PKCS11 token through a SunPKCS11 provider, and WIN reads
 * the Windows-MY store. Each path yields a key store, an alias and that alias's private key entry.
 * These feed a SocketFactoryDinamico, installed as the "https" Protocol on port 443 for the whole
 * JVM. The state is static, so each construction replaces what the last one loaded. Servidores
 * must be filled in first.
 */
package IxmeRa;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import org.apache.commons.httpclient.protocol.Protocol;

public class ConfigurarSSL {

    /**
     * Shared by all instances; getPrivateKeyEntry returns whatever the latest constructor call
     * stored.
     */
    private static KeyStore keyStore = null;
    private static String senhaCert = null;
    private static String alias = null;
    private static KeyStore.PrivateKeyEntry privateKeyEntry = null;

    public ConfigurarSSL() throws Exception {
        // All loading and protocol registration happen here, so building an instance is how a
        // caller installs or switches the certificate.
        cert();
    }

    private void cert() throws Exception {
        try {

            // The match ignores case. If the type matches none of the three, no branch runs and
            // the fields passed below keep their previous values, null on the first call.
            if (Servidores.getTipoCertificado().equalsIgnoreCase("A1")) {
                senhaCert = Servidores.getSenha();
                keyStore = KeyStore.getInstance("PKCS12");
                // For A1 the certificado setting is the PKCS12 file path; the same password opens
                // both the file and the key entry.
                keyStore.load(new FileInputStream(Servidores.getCertificado()), senhaCert.toCharArray());
                // Only the first alias is used; an empty store makes nextElement throw, which
                // surfaces as the wrapped exception below.
                alias = keyStore.aliases().nextElement();
                privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(senhaCert.toCharArray()));

            } else if (Servidores.getTipoCertificado().equalsIgnoreCase("A3")) {
                System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
                senhaCert = Servidores.getSenha();
                // A config argument starting with "--" is read by SunPKCS11 as inline text rather
                // than a file name; here certificado is the PKCS11 library path.
                Provider p = Security.getProvider("SunPKCS11").configure("--" + defaultConfig("SafeWeb", Servidores.getCertificado()));
                Security.addProvider(p);
                keyStore = KeyStore.getInstance("PKCS11");
                if (keyStore.getProvider() == null) {
                    keyStore = KeyStore.getInstance("PKCS11", p);
                }
                // A token store is loaded with no stream, and the password is given as its PIN.
                keyStore.load(null, senhaCert.toCharArray());
                alias = keyStore.aliases().nextElement();
                privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(senhaCert.toCharArray()));

            } else if (Servidores.getTipoCertificado().equalsIgnoreCase("WIN")) {
                senhaCert = Servidores.getSenha();
                // The Windows store loads without a password, and certificado is the alias itself.
                // The password is still passed when the entry is read.
                keyStore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
                keyStore.load(null, null);
                alias = Servidores.getCertificado();
                privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(senhaCert.toCharArray()));
            }

            SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(keyStore, alias, senhaCert);
            Protocol protocol = new Protocol("https", socketFactoryDinamico, 443);
            // Registration is global, replacing any earlier "https" protocol for every later
            // HttpClient connection in this JVM.
            Protocol.registerProtocol("https", protocol);

        } catch (Exception e) {
            e.printStackTrace();
            // Only the text of the cause is carried into the new message; its stack trace was
            // printed just above.
            throw new Exception("LIB (Não foi Possível Carregar Certificado Digital)" + e.toString());
        }
    }

    /**
     * Builds three lines of config. For example, ("N", "/lib/p.so") yields "name = N", "library =
     * /lib/p.so", "showInfo = false".
     */
    private String defaultConfig(String name, String library) {
        StringBuilder conf = new StringBuilder();
        conf.append("name = ").append(name).append("\n").append("library = ").append(library).append("\n").append("showInfo = false");
        return conf.toString();
    }

    public KeyStore.PrivateKeyEntry getPrivateKeyEntry() {
        return privateKeyEntry;
    }
}
