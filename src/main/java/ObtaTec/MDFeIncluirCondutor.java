/*
 * Adds a driver, given by CPF and name, to an MDF-e through an event sent to the event-reception
 * service. main runs xml, assinar, validar and transmitir in order, feeding element 0 of the
 * generated list to the signer, element 0 of the signed list to validation and element 1 to
 * transmission. Transmission takes the state code and server address from the static Servidores
 * state and saves the raw reply under MDFeArq/condutor/retorno after parsing it into TRetEvento.
 */
package ObtaTec;

import IxmeRa.AssinarXML;
import IxmeRa.MdfeUtils;
import IxmeRa.Servidores;
import IxmeRa.ValidaXml;

import GalnoMex.GerarXMLIncluirCondutor;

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

public class MDFeIncluirCondutor {

    /**
     * nSeqEvento travels as a string, so main's zero-padded "001" reaches the generator already
     * formatted.
     */
    public ArrayList<String> xml(String cnpj, String nSeqEvento, String chaveMdfe, String cpf, String nome) throws Exception {

        GerarXMLIncluirCondutor gerar = new GerarXMLIncluirCondutor();

        return gerar.envio(cnpj, nSeqEvento, chaveMdfe, cpf, nome);

    }

    public ArrayList<String> validar(String localXML) throws Exception {

        ValidaXml validar = new ValidaXml();

        return validar.realizaValidacao(localXML, "5");

    }

    public ArrayList<String> assinar(String localXML, String chaveMDFe) throws Exception {

        AssinarXML assinarXML = new AssinarXML();

        // Selector 4 marks this as the driver-inclusion event for the signer; cancellation passes
        // 2 and closing passes 3.
        return assinarXML.setAssinaXML(localXML, chaveMDFe, 4);

    }

    public TRetEvento transmitir(String xmlAssinado, String chaveMDFe) throws Exception {

        OMElement ome = null;

        try {
            // The signed markup is wrapped unchanged in the SOAP body, so anything the signer put
            // into it is sent as-is.
            ome = AXIOMUtil.stringToOM(xmlAssinado);

            MDFeRecepcaoEventoStub.MdfeDadosMsg mdfeDadosMsg = new MDFeRecepcaoEventoStub.MdfeDadosMsg();

            mdfeDadosMsg.setExtraElement(ome);

            MDFeRecepcaoEventoStub.MdfeCabecMsg mdfeCabecMsg = new MDFeRecepcaoEventoStub.MdfeCabecMsg();
            mdfeCabecMsg.setCUF(Servidores.getcUf());
            mdfeCabecMsg.setVersaoDados("3.00");

            MDFeRecepcaoEventoStub.MdfeCabecMsgE cabecMsgE = new MDFeRecepcaoEventoStub.MdfeCabecMsgE();
            cabecMsgE.setMdfeCabecMsg(mdfeCabecMsg);

            // Endpoint index 3, shared with every event class here; only the status query uses 4.
            MDFeRecepcaoEventoStub stub = new MDFeRecepcaoEventoStub(Servidores.getServidorMDFe(3));

            MDFeRecepcaoEventoStub.MdfeRecepcaoEventoResult result = stub.mdfeRecepcaoEvento(mdfeDadosMsg, cabecMsgE);

            JAXBContext context = JAXBContext.newInstance(TRetEvento.class);

            Unmarshaller unmarshaller = context.createUnmarshaller();

            JAXBElement<TRetEvento> valor = unmarshaller.unmarshal(new StreamSource(new StringReader(result.getExtraElement().toString())), TRetEvento.class);

            TRetEvento evento = valor.getValue();

            // The file name depends only on the key, not on nSeqEvento, so two inclusions for one
            // key target the same path, for main's key
            // MDFeArq/condutor/retorno/15251111222333000181580010000000431100000438-ret.xml.
            MdfeUtils.saveXml(result.getExtraElement().toString(), "MDFeArq/condutor/retorno/" + chaveMDFe + "-ret.xml");

            return evento;

        } catch (Exception e) {
            throw e;
        }

    }


    public static void main(String[] args) {

        // Must run before transmitir, which reads cUF and the server from these static settings.
        Servidores.setAmbiente("2");

        Servidores.setSenha("SENHA_DO_CERTIFICADO");

        //Teste A1
        Servidores.setTipoCertificado("A1");
        Servidores.setcUf("15");
        Servidores.setCertificado("C:\\EMPRESA EXEMPLO LTDA11222333000181.pfx");

        String nSeqEvento = "001";
        String cnpj = "11222333000181";
        String chaveMDFe = "15251111222333000181580010000000431100000438";
        String cpf = "12345678909";
        String nome = "JOAO DA SILVA";

        try {

            MDFeIncluirCondutor incluirCondutor = new MDFeIncluirCondutor();

            //Primeiro Estagio Gera o XML
            ArrayList<String> resultado = incluirCondutor.xml(cnpj, nSeqEvento, chaveMDFe, cpf, nome);

            for (String valor : resultado) {
                System.out.println(valor);
            }

            System.out.println("=======================");

            //Segundo Estagio Assina o XML
            ArrayList<String> resultadoAssinar = incluirCondutor.assinar(resultado.get(0), chaveMDFe);

            // Element 0 of this list goes to validation and element 1 to transmission; the two are
            // not interchangeable.
            for (String valor : resultadoAssinar) {
                System.out.println(valor);
            }

            System.out.println("=======================");

            //Terceiro Estagio Valida o XML
            ArrayList<String> resultadoValidar = incluirCondutor.validar(resultadoAssinar.get(0));

            for (String valor : resultadoValidar) {
                System.out.println(valor);
            }

            System.out.println("=======================");

            //Quarto estagio Transmite o XML ao SEFAZ
            TRetEvento resultadoGravado = incluirCondutor.transmitir(resultadoAssinar.get(1), chaveMDFe);

            // cStat, xMotivo and nProt are read from infEvento; if it is absent, the
            // NullPointerException is logged by the catch below.
            System.out.println(resultadoGravado.getInfEvento().getCStat());

            System.out.println(resultadoGravado.getInfEvento().getXMotivo());

            System.out.println(resultadoGravado.getInfEvento().getNProt());

        } catch (Exception ex) {
            Logger.getLogger(MDFeIncluirCondutor.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

}
