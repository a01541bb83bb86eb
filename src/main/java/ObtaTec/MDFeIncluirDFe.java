/*
 * Includes a fiscal document, identified by its NF-e key together with the loading and unloading
 * municipality codes and names, into an MDF-e through an event. main runs xml, assinar, validar
 * and transmitir in order, passing list elements between steps by index. Transmission builds a
 * SOAP header from the state code held in Servidores, posts to the event-reception endpoint,
 * unmarshals the reply into TRetEvento and saves the raw reply under MDFeArq/dfe/retorno.
 */
package ObtaTec;

import IxmeRa.AssinarXML;
import IxmeRa.MdfeUtils;
import IxmeRa.Servidores;
import IxmeRa.ValidaXml;

import GalnoMex.GerarXMLIncluirDFe;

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

public class MDFeIncluirDFe {

    /**
     * All nine strings are forwarded in the same order; codes and names come in pairs, cMunCarrega
     * with xMunCarrega and cMunDescarga with xMunDescarga, and main uses the same pair for both
     * ends.
     */
    public ArrayList<String> xml(String cnpj, String nSeqEvento, String chaveMdfe, String nProt, String cMunCarrega, String xMunCarrega, String cMunDescarga, String xMunDescarga, String chNFe) throws Exception {

        GerarXMLIncluirDFe gerar = new GerarXMLIncluirDFe();

        return gerar.envio(cnpj, nSeqEvento, chaveMdfe, nProt, cMunCarrega, xMunCarrega, cMunDescarga, xMunDescarga, chNFe);

    }

    public ArrayList<String> validar(String localXML) throws Exception {

        ValidaXml validar = new ValidaXml();

        return validar.realizaValidacao(localXML, "5");

    }

    public ArrayList<String> assinar(String localXML, String chaveMDFe) throws Exception {

        AssinarXML assinarXML = new AssinarXML();

        // Selector 5 marks the document-inclusion event; the other event classes pass 2, 3 and 4.
        return assinarXML.setAssinaXML(localXML, chaveMDFe, 5);

    }

    public TRetEvento transmitir(String xmlAssinado, String chaveMDFe) throws Exception {

        OMElement ome = null;

        try {
            // Fails here with a parse exception if the signed text is not well-formed XML.
            ome = AXIOMUtil.stringToOM(xmlAssinado);

            MDFeRecepcaoEventoStub.MdfeDadosMsg mdfeDadosMsg = new MDFeRecepcaoEventoStub.MdfeDadosMsg();

            mdfeDadosMsg.setExtraElement(ome);

            MDFeRecepcaoEventoStub.MdfeCabecMsg mdfeCabecMsg = new MDFeRecepcaoEventoStub.MdfeCabecMsg();
            mdfeCabecMsg.setCUF(Servidores.getcUf());
            mdfeCabecMsg.setVersaoDados("3.00");

            MDFeRecepcaoEventoStub.MdfeCabecMsgE cabecMsgE = new MDFeRecepcaoEventoStub.MdfeCabecMsgE();
            cabecMsgE.setMdfeCabecMsg(mdfeCabecMsg);

            // Index 3 gives the same event-reception URL that the cancellation, closing and driver
            // classes use.
            MDFeRecepcaoEventoStub stub = new MDFeRecepcaoEventoStub(Servidores.getServidorMDFe(3));

            MDFeRecepcaoEventoStub.MdfeRecepcaoEventoResult result = stub.mdfeRecepcaoEvento(mdfeDadosMsg, cabecMsgE);

            JAXBContext context = JAXBContext.newInstance(TRetEvento.class);

            Unmarshaller unmarshaller = context.createUnmarshaller();

            JAXBElement<TRetEvento> valor = unmarshaller.unmarshal(new StreamSource(new StringReader(result.getExtraElement().toString())), TRetEvento.class);

            TRetEvento evento = valor.getValue();

            // Saved only after a successful unmarshal, under a name built from the key alone, for
            // main's key MDFeArq/dfe/retorno/15251111222333000181580010000000461100000464-ret.xml.
            MdfeUtils.saveXml(result.getExtraElement().toString(), "MDFeArq/dfe/retorno/" + chaveMDFe + "-ret.xml");

            return evento;

        } catch (Exception e) {
            throw e;
        }

    }


    public static void main(String[] args) {

        // Here the Servidores setup sits inside the try, so an exception from it is logged rather
        // than thrown out of main.
        try {

            Servidores.setAmbiente("2");

            Servidores.setSenha("SENHA_DO_CERTIFICADO");

            //Teste A1
            Servidores.setTipoCertificado("A1");
            Servidores.setcUf("15");
            Servidores.setCertificado("C:\\EMPRESA EXEMPLO LTDA11222333000181.pfx");

            String nSeqEvento = "001";
            String cnpj = "11222333000181";
            String chaveMDFe = "15251111222333000181580010000000461100000464";
            String nProt = "915250000003856";
            String cMunCarrega = "5100102";
            String xMunCarrega = "Acorizal";
            String cMunDescarga = "5100102";
            String xMunDescarga = "Acorizal";
            String chaveNFe = "15251011222333000181550010000003391100003398";

            MDFeIncluirDFe incluirDFe = new MDFeIncluirDFe();

            //Primeiro Estagio Gera o XML
            ArrayList<String> resultado = incluirDFe.xml(cnpj, nSeqEvento, chaveMDFe, nProt, cMunCarrega, xMunCarrega, cMunDescarga, xMunDescarga, chaveNFe);

            // The generated list is not printed; only its element 0 is used, as the input to
            // assinar.
            System.out.println("=======================");

            //Segundo Estagio Assina o XML
            ArrayList<String> resultadoAssinar = incluirDFe.assinar(resultado.get(0), chaveMDFe);

            for (String valor : resultadoAssinar) {
                System.out.println(valor);
            }

            System.out.println("=======================");

            //Terceiro Estagio Valida o XML
            ArrayList<String> resultadoValidar = incluirDFe.validar(resultadoAssinar.get(0));

            for (String valor : resultadoValidar) {
                System.out.println(valor);
            }

            System.out.println("=======================");

            //Quarto estagio Transmite o XML ao SEFAZ
            TRetEvento resultadoGravado = incluirDFe.transmitir(resultadoAssinar.get(1), chaveMDFe);

            // A reply without infEvento triggers a NullPointerException, which the catch below
            // logs at SEVERE.
            System.out.println(resultadoGravado.getInfEvento().getCStat());

            System.out.println(resultadoGravado.getInfEvento().getXMotivo());

            System.out.println(resultadoGravado.getInfEvento().getNProt());

        } catch (Exception ex) {
            Logger.getLogger(MDFeIncluirDFe.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

}
