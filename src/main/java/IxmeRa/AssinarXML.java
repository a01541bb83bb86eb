/*
 * Signs a generated MDFe or event file. It loads the key entry from ConfigurarSSL, parses the file
 * with namespaces, registers the Id of the first infMDFe or infEvento as an XML ID, signs it with
 * an enveloped XMLDSig placed under the root element, and serialises the document without
 * declaration. The signed text is saved under MDFeArq/<folder>/assinadas/ and returned with its
 * path, and callers then validate the file and transmit the text.
 */
package IxmeRa;

import java.io.File;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * Assina o MDFe (tipo 1) ou um evento (tipos 2 a 5) com o certificado configurado em Servidores:
 * assinatura envelopada do elemento infMDFe ou infEvento, C14N, RSA-SHA1 e digest SHA1.
 */
public class AssinarXML {

    // Pasta de cada tipo: 1 envio, 2 canceladas, 3 encerradas, 4 condutor, 5 dfe
    private static final String[] PASTAS = {"", "envio", "canceladas", "encerradas", "condutor", "dfe"};

    public AssinarXML() {
    }

    /**
     * Devolve o caminho do arquivo assinado e o xml assinado. Para o tipo 1 a chave e o numero do MDFe.
     */
    public ArrayList<String> setAssinaXML(String localXml, String chave, int tipo) throws Exception {
        // The certificate is loaded again on every call, so a change in the Servidores settings
        // applies to the next signature.
        KeyStore.PrivateKeyEntry keyEntry = new ConfigurarSSL().getPrivateKeyEntry();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new File(localXml));
        // The "*" namespace matches the element in any namespace; if the element is absent,
        // item(0) gives null and the next line throws NullPointerException.
        Element infAssinado = (Element) document.getElementsByTagNameNS("*", tipo == 1 ? "infMDFe" : "infEvento").item(0);
        // The parser does not treat Id as an ID attribute, so without this the "#Id" reference
        // below cannot be resolved when signing.
        infAssinado.setIdAttribute("Id", true);

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        // The reference points at the element's Id, e.g. #ID110111<key>001 for a cancellation, and
        // applies the enveloped transform and then inclusive C14N before the SHA1 digest.
        Reference ref = fac.newReference("#" + infAssinado.getAttribute("Id"), fac.newDigestMethod(DigestMethod.SHA1, null),
                Arrays.asList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null)), null, null);
        SignedInfo signedInfo = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        X509Certificate cert = (X509Certificate) keyEntry.getCertificate();
        // KeyInfo carries only the signing certificate, not the rest of its chain.
        KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert))));
        // The Signature becomes the last child of the root element, which for an MDFe places it
        // after infMDFeSupl and just before </MDFe>.
        fac.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(keyEntry.getPrivateKey(), document.getDocumentElement()));

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Without the declaration, the signed text can be placed inside another document, as
        // GerarProc does when it builds mdfeProc.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter xmlAssinado = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(xmlAssinado));

        // tipo selects the folder from PASTAS: tipo 2 with key K gives
        // MDFeArq/canceladas/assinadas/K-mdfe.xml, and a tipo above 5 throws
        // ArrayIndexOutOfBoundsException.
        String ondeAssinou = "MDFeArq/" + PASTAS[tipo] + "/assinadas/" + chave + "-mdfe.xml";
        MdfeUtils.saveXml(xmlAssinado.toString(), ondeAssinou);

        ArrayList<String> lista = new ArrayList<>();
        lista.add(ondeAssinou);
        lista.add(xmlAssinado.toString());
        return lista;
    }
}
