// Substituto (stand-in) dos web services MDF-e da SEFAZ, usado porque os servidores reais nao podem ser
// alcancados aqui. Nenhuma resposta e fixa: cada uma e calculada da requisicao e do estado em memoria.
// Uso, na raiz do projeto, apos bash stubs/certificados.sh: java stubs/SefazMDFe.java (README)
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.security.cert.*;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.zip.*;
import javax.net.ssl.*;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.*;
import javax.xml.parsers.*;
import org.w3c.dom.*;

public class SefazMDFe {

    static final String MDFE = "http://www.portalfiscal.inf.br/mdfe";
    static final String VER_APLIC = "SUBSTITUTO-1.0";
    static final Map<String, String> MOTIVOS = Map.of("100", "Autorizado o uso do MDF-e",
            "101", "Cancelamento de MDF-e homologado", "132", "Encerramento de MDF-e homologado",
            "135", "Evento registrado e vinculado a MDF-e", "217", "Rejeicao: MDF-e nao consta na base de dados da SEFAZ",
            "218", "Rejeicao: MDF-e ja esta cancelado", "253", "Rejeicao: Digito verificador da chave de acesso invalido",
            "297", "Rejeicao: Assinatura difere do calculado", "609", "Rejeicao: MDF-e ja esta encerrado");
    static final Map<String, String> OPERACOES = Map.of("MDFeStatusServico", "mdfeStatusServicoMDF",
            "MDFeRecepcaoSinc", "mdfeRecepcao", "MDFeRecepcaoEvento", "mdfeRecepcaoEvento", "MDFeConsulta", "mdfeConsultaMDF");

    static final Map<String, String> estados = new HashMap<>(); // "100" autorizado, "101" cancelado, "132" encerrado
    static long contador;

    public static void main(String[] args) throws Exception {
        char[] senha = "changeit".toCharArray();
        var chaves = KeyStore.getInstance("PKCS12");
        chaves.load(new FileInputStream("stubs/servidor.p12"), senha);
        var kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(chaves, senha);
        // SEFAZ endpoints require an ICP-Brasil client certificate; here any certificate is
        // accepted as long as one is presented.
        TrustManager aceitaTodos = new X509TrustManager() { // aceita qualquer certificado de cliente
            public void checkClientTrusted(X509Certificate[] c, String t) {}
            public void checkServerTrusted(X509Certificate[] c, String t) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        var ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), new TrustManager[] { aceitaTodos }, null);
        var servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            public void configure(HttpsParameters parametros) {
                var p = getSSLContext().getDefaultSSLParameters();
                p.setNeedClientAuth(true);
                parametros.setSSLParameters(p);
            }
        });
        servidor.createContext("/", SefazMDFe::responder);
        servidor.start();
        System.out.println("Substituto da SEFAZ MDF-e ouvindo em https://127.0.0.1:443");
    }

    static void responder(HttpExchange troca) throws IOException {
        String servico = OPERACOES.keySet().stream().filter(troca.getRequestURI().getPath()::contains).findFirst().orElse(null);
        if (servico == null) {
            troca.sendResponseHeaders(404, -1);
            troca.close();
            return;
        }
        int codigo = 200;
        String corpo;
        try {
            Element envelope = lerXml(troca.getRequestBody()).getDocumentElement();
            Element dados = primeiroFilho(filho(envelope, "Body"));
            String cUF = texto(filho(filho(envelope, "Header"), "mdfeCabecMsg"), "cUF");
            String retorno = switch (servico) {
                case "MDFeStatusServico" -> status(primeiroFilho(dados), cUF);
                case "MDFeRecepcaoSinc" -> recepcao(dados.getTextContent());
                case "MDFeRecepcaoEvento" -> evento(primeiroFilho(dados));
                default -> consulta(primeiroFilho(dados), cUF);
            };
            String resultado = OPERACOES.get(servico) + "Result";
            corpo = "<" + resultado + " xmlns=\"" + MDFE + "/wsdl/" + servico + "\">" + retorno + "</" + resultado + ">";
        } catch (Exception e) {
            codigo = 500;
            corpo = "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason>"
                    + "<soap:Text xml:lang=\"pt\">" + esc(e.toString()) + "</soap:Text></soap:Reason></soap:Fault>";
        }
        byte[] resposta = ("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>" + corpo
                + "</soap:Body></soap:Envelope>").getBytes("UTF-8");
        troca.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        troca.sendResponseHeaders(codigo, resposta.length);
        troca.getResponseBody().write(resposta);
        troca.close();
    }

    static String status(Element cons, String cUF) {
        // Always answers 107 with tMed 1, whatever the load, where SEFAZ reports the service's
        // actual status.
        return raiz("retConsStatServMDFe", campos("tpAmb", texto(cons, "tpAmb"), "verAplic", VER_APLIC, "cStat", "107",
                "xMotivo", "Servico em Operacao", "cUF", cUF, "dhRecbto", agora(), "tMed", "1"));
    }

    /**
     * Only the signature and the key's check digit are examined; unlike SEFAZ, there is no schema
     * validation and no check of the issuer, certificate or fields.
     */
    static String recepcao(String base64) throws Exception {
        Document mdfe = lerXml(new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64))));
        Element inf = filho(mdfe.getDocumentElement(), "infMDFe");
        String tpAmb = texto(filho(inf, "ide"), "tpAmb"), cUF = texto(filho(inf, "ide"), "cUF");
        String chave = inf.getAttribute("Id").replaceFirst("^MDFe", "");
        String cStat = !verificarAssinatura(inf) ? "297" : !digitoCorreto(chave) ? "253" : "100", protocolo = "";
        if (cStat.equals("100")) {
            estados.put(chave, "100");
            String digVal = mdfe.getElementsByTagNameNS(XMLSignature.XMLNS, "DigestValue").item(0).getTextContent().trim();
            protocolo = "<protMDFe versao=\"3.00\"><infProt>" + campos("tpAmb", tpAmb, "verAplic", VER_APLIC, "chMDFe", chave,
                    "dhRecbto", agora(), "nProt", novoProtocolo(cUF), "digVal", digVal, "cStat", "100", "xMotivo", MOTIVOS.get("100"))
                    + "</infProt></protMDFe>";
        }
        return raiz("retMDFe", campos("tpAmb", tpAmb, "cUF", cUF, "verAplic", VER_APLIC, "cStat", cStat,
                "xMotivo", MOTIVOS.get(cStat)) + protocolo);
    }

    static String evento(Element recebido) throws Exception {
        // Num documento proprio, o C14N nao ve os namespaces do envelope SOAP.
        var doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.importNode(recebido, true));
        Element inf = filho(doc.getDocumentElement(), "infEvento");
        String chave = texto(inf, "chMDFe"), tpEvento = texto(inf, "tpEvento"), cOrgao = texto(inf, "cOrgao");
        String estado = estados.get(chave);
        // Only the signature and the stored state decide the answer; the event's protocol number,
        // sequence and detail are not checked as SEFAZ does.
        String cStat = !verificarAssinatura(inf) ? "297"
                : estado == null ? "217"
                : estado.equals("101") ? "218"
                : estado.equals("132") ? "609" : "135";
        String resposta = campos("tpAmb", texto(inf, "tpAmb"), "verAplic", VER_APLIC, "cOrgao", cOrgao, "cStat", cStat,
                "xMotivo", MOTIVOS.get(cStat));
        if (cStat.equals("135")) {
            String xEvento = Map.of("110111", "Cancelamento", "110112", "Encerramento", "110114", "Inclusao Condutor",
                    "110115", "Inclusao DF-e").getOrDefault(tpEvento, texto(filho(filho(inf, "detEvento"), null), "descEvento"));
            estados.put(chave, Map.of("110111", "101", "110112", "132").getOrDefault(tpEvento, estado));
            resposta += campos("chMDFe", chave, "tpEvento", tpEvento, "xEvento", xEvento, "nSeqEvento", texto(inf, "nSeqEvento"),
                    "dhRegEvento", agora(), "nProt", novoProtocolo(cOrgao));
        }
        return raiz("retEventoMDFe", "<infEvento>" + resposta + "</infEvento>");
    }

    static String consulta(Element cons, String cUF) {
        // The state lives only in memory, so after a restart every key answers 217.
        String cStat = estados.getOrDefault(texto(cons, "chMDFe"), "217");
        return raiz("retConsSitMDFe", campos("tpAmb", texto(cons, "tpAmb"), "verAplic", VER_APLIC, "cStat", cStat,
                "xMotivo", MOTIVOS.get(cStat), "cUF", cUF));
    }

    /** XMLDSig envelopada, que referencia "#Id" do elemento dado e traz o certificado no KeyInfo. */
    static boolean verificarAssinatura(Element assinado) {
        try {
            assinado.setIdAttributeNS(null, "Id", true);
            Element assinatura = filho((Element) assinado.getParentNode(), "Signature");
            String certificado = assinatura.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
            var cert = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificado)));
            var contexto = new DOMValidateContext(cert.getPublicKey(), assinatura);
            contexto.setProperty("org.jcp.xml.dsig.secureValidation", false); // o JDK 17 recusa RSA-SHA1 sem isso
            var xml = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto);
            String uri = "#" + assinado.getAttribute("Id");
            return xml.getSignedInfo().getReferences().stream().anyMatch(r -> uri.equals(r.getURI()))
                    && xml.validate(contexto);
        } catch (Exception e) { // inclusive sem Signature
            return false;
        }
    }

    /** Modulo 11 sobre os 43 primeiros digitos, pesos 2..9 a partir da direita. */
    static boolean digitoCorreto(String chave) {
        if (!chave.matches("\\d{44}")) return false;
        int soma = 0;
        for (int i = 42, peso = 2; i >= 0; i--, peso = peso == 9 ? 2 : peso + 1) soma += (chave.charAt(i) - '0') * peso;
        int resto = soma % 11;
        return (resto < 2 ? 0 : 11 - resto) == chave.charAt(43) - '0';
    }

    static String novoProtocolo(String cUF) {
        return "9" + cUF + agora().substring(2, 4) + String.format("%010d", ++contador);
    }

    static String agora() {
        return OffsetDateTime.now(ZoneOffset.ofHours(-3)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"));
    }

    static Document lerXml(InputStream in) throws Exception {
        var fabrica = DocumentBuilderFactory.newInstance();
        fabrica.setNamespaceAware(true);
        return fabrica.newDocumentBuilder().parse(in);
    }

    /** O primeiro elemento filho com esse nome local (ou o primeiro de todos, se nome for null). */
    static Element filho(Element pai, String nome) {
        for (Node n = pai == null ? null : pai.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (nome == null || nome.equals(n.getLocalName()))) return (Element) n;
        }
        return null;
    }

    static Element primeiroFilho(Element pai) {
        return Objects.requireNonNull(filho(pai, null), "Falta um elemento na requisicao");
    }

    static String texto(Element pai, String nome) {
        var e = filho(pai, nome);
        return e == null ? "" : e.getTextContent().trim();
    }

    static String raiz(String nome, String conteudo) {
        return "<" + nome + " versao=\"3.00\" xmlns=\"" + MDFE + "\">" + conteudo + "</" + nome + ">";
    }

    /** Pares nome, valor viram elementos simples, na ordem dada. */
    static String campos(String... pares) {
        var sb = new StringBuilder();
        for (int i = 0; i < pares.length; i += 2) {
            sb.append('<').append(pares[i]).append('>').append(esc(pares[i + 1])).append("</").append(pares[i]).append('>');
        }
        return sb.toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
