/*
 * Sends a cancellation event for an MDF-e in four steps that main runs in order: xml builds the
 * request from the CNPJ, key, protocol and justification, assinar signs it, validar checks the
 * signed output, and transmissao posts it to the event-reception service. The lists returned by
 * xml and assinar carry each step's output to the next by index. Transmission reads the state code
 * and server address from the static Servidores settings, so those must be set first.
 */
package ObtaTec;

import IxmeRa.AssinarXML;
import IxmeRa.MdfeUtils;
import IxmeRa.Servidores;
import IxmeRa.ValidaXml;

import GalnoMex.GerarXMLCancelamento;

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

public class MDFeCancelar {

    /**
     * Delegates entirely to GerarXMLCancelamento.envio; main hands element 0 of the returned list
     * to assinar, so that slot must hold what the signer takes as localXML.
     */
    public ArrayList<String> xml(String cnpj, String chaveMdfe, String numeroProtocolo, String justificativa) throws Exception {

        GerarXMLCancelamento gerar = new GerarXMLCancelamento();

        return gerar.envio(cnpj, chaveMdfe, numeroProtocolo, justificativa);

    }

    public ArrayList<String> validar(String localXML) throws Exception {

        ValidaXml validar = new ValidaXml();

        return validar.realizaValidacao(localXML, "5");

    }

    public ArrayList<String> assinar(String localXML, String chaveMDFe) throws Exception {

        AssinarXML assinarXML = new AssinarXML();

        // The third argument is 2 here, while the closing and inclusion classes pass 3, 4 and 5 to
        // the same signer; main sends element 0 of the result to validar and element 1 to
        // transmissao.
        return assinarXML.setAssinaXML(localXML, chaveMDFe, 2);

    }

    public TRetEvento transmissao(String xmlAssinado, String chaveMDFe) throws Exception {

        OMElement ome = null;

        try {
            // Parses the signed text into an Axiom element, so xmlAssinado must be the XML markup
            // itself; a parse error propagates to the caller.
            ome = AXIOMUtil.stringToOM(xmlAssinado);

            MDFeRecepcaoEventoStub.MdfeDadosMsg mdfeDadosMsg = new MDFeRecepcaoEventoStub.MdfeDadosMsg();

            mdfeDadosMsg.setExtraElement(ome);

            MDFeRecepcaoEventoStub.MdfeCabecMsg mdfeCabecMsg = new MDFeRecepcaoEventoStub.MdfeCabecMsg();
            // cUF in the SOAP header comes from the global Servidores state rather than from an
            // argument; main sets it to "15" before calling.
            mdfeCabecMsg.setCUF(Servidores.getcUf());
            mdfeCabecMsg.setVersaoDados("3.00");

            MDFeRecepcaoEventoStub.MdfeCabecMsgE cabecMsgE = new MDFeRecepcaoEventoStub.MdfeCabecMsgE();
            cabecMsgE.setMdfeCabecMsg(mdfeCabecMsg);

            // getServidorMDFe(3) supplies the URL for the event-reception stub; every event class
            // in this package passes 3, while the status query passes 4.
            MDFeRecepcaoEventoStub stub = new MDFeRecepcaoEventoStub(Servidores.getServidorMDFe(3));

            MDFeRecepcaoEventoStub.MdfeRecepcaoEventoResult result = stub.mdfeRecepcaoEvento(mdfeDadosMsg, cabecMsgE);

            JAXBContext context = JAXBContext.newInstance(TRetEvento.class);

            Unmarshaller unmarshaller = context.createUnmarshaller();

            // The reply payload is turned into a string and unmarshalled by declared type, so a
            // root element without a matching annotation still maps onto TRetEvento.
            JAXBElement<TRetEvento> valor = unmarshaller.unmarshal(new StreamSource(new StringReader(result.getExtraElement().toString())), TRetEvento.class);

            TRetEvento evento = valor.getValue();

            // Runs only after unmarshalling succeeded, so an unparsable reply is not saved; for
            // the key in main the path is
            // MDFeArq/canceladas/retorno/15251111222333000181580010000000131100000137-ret.xml.
            MdfeUtils.saveXml(result.getExtraElement().toString(), "MDFeArq/canceladas/retorno/" + chaveMDFe + "-ret.xml");

            return evento;

        } catch (Exception e) {
            throw e;
        }

    }

    public static void main(String[] args) {

        // Transmission reads cUF and the server address from Servidores, and the certificate type,
        // path and password are kept there too, so these calls must precede every step.
        Servidores.setAmbiente("2");

        Servidores.setSenha("SENHA_DO_CERTIFICADO");

        //Teste A1
        Servidores.setTipoCertificado("A1");
        Servidores.setcUf("15");
        Servidores.setCertificado("C:\\EMPRESA EXEMPLO LTDA11222333000181.pfx");

        String cnpj = "11222333000181";
        String chaveMDFe = "15251111222333000181580010000000131100000137";
        String numeroProtocolo = "915250000003843";
        String justificativa = "TESTE CANCELAMENTO MDFE";

        try {

            MDFeCancelar cancelar = new MDFeCancelar();

            //CRIA XML PARA CANCELAMENTO DA MDFE
            ArrayList<String> resultadoXml = cancelar.xml(cnpj, chaveMDFe, numeroProtocolo, justificativa);

            for (String valor : resultadoXml) {
                System.out.println(valor);
            }

            System.out.println("=======================");

            //ASSINA O XML
            ArrayList<String> resultadoXmlAssinado = cancelar.assinar(resultadoXml.get(0), chaveMDFe);

            for (String valor : resultadoXmlAssinado) {
                System.out.println(valor);
            }

            System.out.println("=======================");

            //VALIDA XML ASSINADO
            ArrayList<String> resultadoXmlValido = cancelar.validar(resultadoXmlAssinado.get(0));

            for (String valor : resultadoXmlValido) {
                System.out.println(valor);
            }

            System.out.println("=======================");

            // Sends element 1 of the signing result; element 0 went to validar above.
            TRetEvento retMDFe = cancelar.transmissao(resultadoXmlAssinado.get(1), chaveMDFe);

            // If the reply carries no infEvento, the NullPointerException lands in the catch below
            // and is logged at SEVERE.
            System.out.println(retMDFe.getInfEvento().getNProt());
            System.out.println(retMDFe.getInfEvento().getXEvento());
            System.out.println(retMDFe.getInfEvento().getCStat());
            System.out.println(retMDFe.getInfEvento().getXMotivo());

        } catch (Exception ex) {
            Logger.getLogger(MDFeCancelar.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

}
