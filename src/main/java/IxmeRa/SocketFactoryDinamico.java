/*
 * Builds one TLS context whose key manager always offers the given alias, so every socket opened
 * through the commons-httpclient ProtocolSocketFactory methods presents that certificate chain as
 * client certificate. Trust managers are passed as null, so the JVM's default trust store judges
 * the server certificate. All three createSocket variants draw from the context created in the
 * constructor.
 */
package IxmeRa;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509KeyManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/**
 * Fabrica de sockets https do commons-httpclient que apresenta o certificado do alias como
 * certificado de cliente e confia na loja de confianca padrao da JVM.
 */
public class SocketFactoryDinamico implements ProtocolSocketFactory {

    private final SSLContext ssl;

    public SocketFactoryDinamico(KeyStore keyStore, String alias, String senha) throws Exception {
        // A wrong password makes getKey throw, so construction fails before any socket exists.
        PrivateKey chave = (PrivateKey) keyStore.getKey(alias, senha.toCharArray());
        Certificate[] certificados = keyStore.getCertificateChain(alias);
        // Copied into an X509Certificate array because the key manager must return that type; a
        // non-X.509 entry throws ArrayStoreException.
        X509Certificate[] cadeia = Arrays.copyOf(certificados, certificados.length, X509Certificate[].class);
        // Key types and issuers are ignored, so the server's requested issuers never change which
        // certificate is sent.
        X509KeyManager keyManager = new X509KeyManager() {
            public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                return alias;
            }

            // Null here and in getServerAliases because the context is only used on the client
            // side.
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return null;
            }

            // The alias argument is ignored; the one chain and key read above are always returned.
            public X509Certificate[] getCertificateChain(String a) {
                return cadeia;
            }

            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return new String[]{alias};
            }

            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return null;
            }

            public PrivateKey getPrivateKey(String a) {
                return chave;
            }
        };
        // With null trust managers and random source, SSLContext.init uses the platform defaults
        // for both.
        ssl = SSLContext.getInstance("TLS");
        ssl.init(new KeyManager[]{keyManager}, null, null);
    }

    public Socket createSocket(String host, int port) throws java.io.IOException {
        return ssl.getSocketFactory().createSocket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws java.io.IOException {
        return ssl.getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    /**
     * The socket is created unconnected so it can be bound to the local address first and then
     * connected with the timeout from params; a timeout of 0 waits without limit.
     */
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws java.io.IOException {
        Socket socket = ssl.getSocketFactory().createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
        return socket;
    }
}
