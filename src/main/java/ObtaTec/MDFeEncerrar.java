/*
 * Sends a closing event for an MDF-e, giving the state and IBGE municipality code where the trip
 * ends along with the CNPJ, key and protocol. As in the other event classes, main runs xml,
 * assinar, validar and transmitir in that order and passes list elements between them by index.
 * Transmission builds a SOAP header from the state code in Servidores, posts to the
 * event-reception endpoint, unmarshals the reply into TRetEvento and saves the raw reply under
 * MDFeArq/encerradas/retorno.
 */
package ObtaTec;

import IxmeRa.AssinarXML;
import IxmeRa.MdfeUtils;
import IxmeRa.Servidores;
import IxmeRa.ValidaXml;

import GalnoMex.GerarXMLEncerramento;

import br.inf.portalfiscal.mdfeRecepcaoEvento.TRetEvento;
import br.inf.portalfiscal.www.mdfe.wsdl.mdferecepcaoevento.MDFeRecepcaoEventoStub;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;

public class MDFeEncerrar {

    /**
     * cUfEncerra and cMunEncerra are passed through unchanged; main supplies the codes "15" and
     * "1508001", not names.
     */
    public ArrayList<String> xml(String cnpj, String chaveMdfe, String protocolo, String cUfEncerra, String cMunEncerra) throws Exception {

        GerarXMLEncerramento gerarXMLEncerramento = new GerarXMLEncerramento();

        return gerarXMLEncerramento.envio(cnpj, chaveMdfe, protocolo, cUfEncerra, cMunEncerra);

    }

    public ArrayList<String> validar(String localXML) throws Exception {

        ValidaXml validar = new ValidaXml();

        return validar.realizaValidacao(localXML, "5");

    }

    public ArrayList<String> assinar(String localXML, String chaveMDFe) throws Exception {

        AssinarXML assinarXML = new AssinarXML();

        // Signer selector 3 sets this event apart from cancellation (2) and the two inclusion
        // events (4 and 5); element 1 of the result is the text that transmitir parses.
        return assinarXML.setAssinaXML(localXML, chaveMDFe, 3);

    }

    public TRetEvento transmitir(String xmlAssinado, String chaveMDFe) throws Exception {

        OMElement ome = null;

        try {
            // xmlAssinado must be markup, not a path; invalid XML throws here before any request
            // is built.
            ome = AXIOMUtil.stringToOM(xmlAssinado);

            MDFeRecepcaoEventoStub.MdfeDadosMsg mdfeDadosMsg = new MDFeRecepcaoEventoStub.MdfeDadosMsg();

            mdfeDadosMsg.setExtraElement(ome);

            MDFeRecepcaoEventoStub.MdfeCabecMsg mdfeCabecMsg = new MDFeRecepcaoEventoStub.MdfeCabecMsg();
            mdfeCabecMsg.setCUF(Servidores.getcUf());
            mdfeCabecMsg.setVersaoDados("3.00");

            MDFeRecepcaoEventoStub.MdfeCabecMsgE cabecMsgE = new MDFeRecepcaoEventoStub.MdfeCabecMsgE();
            cabecMsgE.setMdfeCabecMsg(mdfeCabecMsg);

            // Same endpoint index as the other event classes, since all of them post through
            // MDFeRecepcaoEventoStub.
            MDFeRecepcaoEventoStub stub = new MDFeRecepcaoEventoStub(Servidores.getServidorMDFe(3));

            MDFeRecepcaoEventoStub.MdfeRecepcaoEventoResult result = stub.mdfeRecepcaoEvento(mdfeDadosMsg, cabecMsgE);

            JAXBContext context = JAXBContext.newInstance(TRetEvento.class);

            Unmarshaller unmarshaller = context.createUnmarshaller();

            JAXBElement<TRetEvento> valor = unmarshaller.unmarshal(new StreamSource(new StringReader(result.getExtraElement().toString())), TRetEvento.class);

            TRetEvento evento = valor.getValue();

            // Written after a successful unmarshal; with main's key the file is
            // MDFeArq/encerradas/retorno/15251111222333000181580010000000191100000190-ret.xml.
            MdfeUtils.saveXml(result.getExtraElement().toString(), "MDFeArq/encerradas/retorno/" + chaveMDFe + "-ret.xml");

            return evento;

        } catch (Exception e) {
            throw e;
        }

    }


    public static void main(String[] args) {

        // The Servidores settings are static and shared, so they must be set before transmitir
        // reads cUF and the server address.
        Servidores.setAmbiente("2");

        Servidores.setSenha("SENHA_DO_CERTIFICADO");

        //Teste A1
        Servidores.setTipoCertificado("A1");
        Servidores.setcUf("15");
        Servidores.setCertificado("C:\\EMPRESA EXEMPLO LTDA11222333000181.pfx");

        String cnpj = "11222333000181";
        String chaveMDFe = "15251111222333000181580010000000191100000190";
        String numeroProtocolo = "915250000003856";
        String codigoEstado = "15"; //Codigo Estado Encerramento
        String codigoCidade = "1508001"; //Codigo Cidade Encerramento IBGE

        try {

            MDFeEncerrar mdfeEncerrar = new MDFeEncerrar();

            //Gera o XML
            ArrayList<String> resultadoXML = mdfeEncerrar.xml(cnpj, chaveMDFe, numeroProtocolo, codigoEstado, codigoCidade);

            for (String valor : resultadoXML) {
                System.out.println(valor);
            }

            System.out.println("=======================");

            ArrayList<String> resultadoAssinar = mdfeEncerrar.assinar(resultadoXML.get(0), chaveMDFe);

            for (String valor : resultadoAssinar) {
                System.out.println(valor);
            }

            System.out.println("=======================");

            // Validates element 0 of the signing result, while element 1 is what gets transmitted
            // below.
            ArrayList<String> resultadoValidar = mdfeEncerrar.validar(resultadoAssinar.get(0));

            for (String valor : resultadoValidar) {
                System.out.println(valor);
            }

            System.out.println("=======================");

            //Grava na SEFAZ
            TRetEvento transmitir = mdfeEncerrar.transmitir(resultadoAssinar.get(1), chaveMDFe);

            // A reply without infEvento causes a NullPointerException here, which the catch below
            // logs instead of printing.
            System.out.println(transmitir.getInfEvento().getCStat());

            System.out.println(transmitir.getInfEvento().getXMotivo());

            System.out.println(transmitir.getInfEvento().getXEvento());

            System.out.println(transmitir.getInfEvento().getNProt());

        } catch (Exception ex) {
            Logger.getLogger(MDFeEncerrar.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
    
}
