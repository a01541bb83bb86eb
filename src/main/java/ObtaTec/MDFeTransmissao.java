/*
 * Drives the issuing of one MDF-e. GerarXMLMDFe writes the XML; assinar signs it and valida checks
 * it. transmitir then sends the signed text, compressed, to the synchronous reception service and
 * parses the reply. On status 100, GerarProc builds the processed document, which is kept in
 * xmlMdfeProc. transmitir does not load the certificate itself, so main constructs ConfigurarSSL
 * before any other step.
 */
package ObtaTec;

import IxmeRa.AssinarXML;
import IxmeRa.ConfigurarSSL;
import IxmeRa.GerarProc;
import IxmeRa.MdfeUtils;
import IxmeRa.Servidores;
import IxmeRa.ValidaXml;

import GalnoMex.GerarXMLMDFe;

import br.inf.portalfiscal.mdfe.TRetMDFe;
import br.inf.portalfiscal.www.mdfe.wsdl.mdferecepcaosinc.MDFeRecepcaoSincStub;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

public class MDFeTransmissao {

    /**
     * Null until a transmitir call gets status 100. It is only ever assigned on success, so a
     * later rejected send leaves the earlier value in place.
     */
    private String xmlMdfeProc = null;

    public List<String> valida(String localXmlAssinado) throws Exception {
        ValidaXml validacao = new ValidaXml();

        // Returns the validation messages, which main only prints.
        return validacao.realizaValidacao(localXmlAssinado, "1");
    }

    public List<String> assinar(String localXml, String numeroMDFe) throws Exception {

        AssinarXML assinar = new AssinarXML();

        // main uses element 0 of the result as the file to validate and element 1 as the signed
        // text sent by transmitir.
        return assinar.setAssinaXML(localXml, numeroMDFe, 1);
    }

    /**
     * numeroMDFe names the saved reply file, and chaveMDFe is handed to GerarProc.
     */
    public TRetMDFe transmitir(String xmlAssinado, String numeroMDFe, String chaveMDFe) throws Exception {

        MDFeRecepcaoSincStub.MdfeDadosMsg dadosCompactados = new MDFeRecepcaoSincStub.MdfeDadosMsg();

        // The signed XML goes out GZip-compressed and Base64-encoded as the message body.
        String stEnvioCompactado = MdfeUtils.GZipBase64(xmlAssinado);

        dadosCompactados.setMdfeDadosMsg(stEnvioCompactado);

        // Service 1, on the host picked by Servidores.ambiente.
        MDFeRecepcaoSincStub stub = new MDFeRecepcaoSincStub(Servidores.getServidorMDFe(1));
        MDFeRecepcaoSincStub.MdfeRecepcaoResult result = stub.mdfeRecepcao(dadosCompactados);

        JAXBContext jaxbContext = JAXBContext.newInstance(TRetMDFe.class);
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        JAXBElement<TRetMDFe> jaxbElement = unmarshaller.unmarshal(new StreamSource(new StringReader(result.getExtraElement().toString())), TRetMDFe.class);
        TRetMDFe retMDFe = jaxbElement.getValue();

        // Runs only after parsing succeeds, and whatever the status. For example, numeroMDFe "1"
        // writes MDFeArq/envio/retorno/1-mdfe.xml.
        MdfeUtils.saveXml(result.getExtraElement().toString(), "MDFeArq/envio/retorno/" + numeroMDFe + "-mdfe.xml");

        // Only status code "100" builds the processed document; a null status makes this call
        // throw.
        if (retMDFe.getCStat().equals("100")) {
            GerarProc gerarProc = new GerarProc();
            this.xmlMdfeProc = gerarProc.GerarProtMDFe(numeroMDFe, chaveMDFe);
        }

        return retMDFe;
    }

    public String getXmlMdfeProc() {
        return this.xmlMdfeProc;
    }

    public static void main(String[] args) {

        try {
            //SETANDO OS DADOS DO CERTIFICADO
            //AMBIENTE:
            // 2=HOMOLOGAÇÃO
            // QUALQUER OUTRO=PRODUÇÃO
            Servidores.setAmbiente("2");
            //SE O TIPO DO CERTIFICADO FOR A1:
            // A1
            //SE O TIPO DO CERTIFICADO FOR A3:
            // A3
            //SE FOR REPOSITÓRIO DO WINDOWS
            // WIN
            Servidores.setSenha("SENHA_DO_CERTIFICADO");
            // Must be one of A1, A3 or WIN, or ConfigurarSSL loads nothing.
            Servidores.setTipoCertificado("A1");
            //SE A OPÇÃO FOR WIN O CERTIFICADO É O ALIAS NO REPOSITÓRIO WINDOWS-MY.
            //SE A OPÇÃO FOR A3 O CERTIFICADO É O CAMINHO DA BIBLIOTECA PKCS11.
            Servidores.setcUf("15");
            // With A1, this is the path of the PKCS12 file.
            Servidores.setCertificado("C:/EMPRESA EXEMPLO LTDA00000000000000.pfx");

            //INICIANDO A PRIMEIRA PARTE DO ENVIO, GERANDO XML
            String localXml = "1";
            // Registers the certificate-backed https protocol before any XML is generated or sent.
            new ConfigurarSSL();// INICIA CERTIFICADO DIGITAL

            GerarXMLMDFe xmlMDFe = new GerarXMLMDFe();
            // Element 0 is the file that gets signed; element 1 is passed to transmitir as
            // chaveMDFe.
            ArrayList<String> arquivosXMLCriados = xmlMDFe.envio(localXml);

            for (String arquivosXMLCriado : arquivosXMLCriados) {
                System.out.println(arquivosXMLCriado);
            }

            System.out.println("======================");

            MDFeTransmissao mdfeTransmissao = new MDFeTransmissao();
            // localXml "1" also serves as the MDF-e number for signing and for the reply file
            // name.
            List<String> arquivosXMLAssinados = mdfeTransmissao.assinar(arquivosXMLCriados.get(0), localXml);

            for (String arquivosXMLAssinado : arquivosXMLAssinados) {
                System.out.println(arquivosXMLAssinado);
            }

            System.out.println("======================");

            // The messages are only printed; transmission below goes ahead whatever they report.
            List<String> validacaoXml = mdfeTransmissao.valida(arquivosXMLAssinados.get(0));
            for (String listaValidacao : validacaoXml) {
                System.out.println(listaValidacao);
            }

            System.out.println("======================");

            // Sends element 1 of the signed list, which is the signed XML text.
            TRetMDFe transmitir = mdfeTransmissao.transmitir(arquivosXMLAssinados.get(1), localXml, arquivosXMLCriados.get(1));

            System.out.println(transmitir.getCStat());
            System.out.println(transmitir.getXMotivo());

        } catch (Exception ex) {
            // Any failure in the chain, including the wrapped certificate error, ends here and is
            // only logged.
            Logger.getLogger(MDFeTransmissao.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
}
