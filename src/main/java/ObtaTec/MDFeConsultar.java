/*
 * Queries the status of an MDF-e by its access key: consultar builds the query XML, wraps it in a
 * SOAP body with a header naming the state code and data version, posts it to the status endpoint
 * and unmarshals the reply into TRetConsSitMDFe. Unlike the event classes here, nothing is signed,
 * validated or saved to disk. Apart from the key, the only input is the static Servidores
 * configuration that main fills first.
 */
package ObtaTec;

import IxmeRa.ConfigurarSSL;
import IxmeRa.Servidores;

import GalnoMex.GerarXMLConsulta;

import br.inf.portalfiscal.mdfeConsulta.TRetConsSitMDFe;
import br.inf.portalfiscal.www.mdfe.wsdl.mdfeconsulta.MDFeConsultaStub;

import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;

public class MDFeConsultar {

    public TRetConsSitMDFe consultar(String chaveMDFe) throws Exception {
        TRetConsSitMDFe resultado = null;

        OMElement ome = null;

        // The SSL setup object is created and then discarded, so only the effects of its
        // constructor matter, and they take place before the stub below is built.
        try {
            //CONFIGURAÇÕES DE SSL
            new ConfigurarSSL();

            //CLASSE RESPONSÁVEL PELA GERAÇÃO DO XML DE CONSULTA
            GerarXMLConsulta gerarXMLConsulta = new GerarXMLConsulta();

            //GERANDO O XML
            String xml = gerarXMLConsulta.envio(chaveMDFe);

            //CRIA UM ELEMENTO PARA GERAR O XML
            ome = AXIOMUtil.stringToOM(xml);

            //"ENVELOPA" O ELEMENTO
            MDFeConsultaStub.MdfeDadosMsg mdfeDadosMsg = new MDFeConsultaStub.MdfeDadosMsg();
            // The generated query goes into the body as a raw Axiom element, so the string from
            // envio must be well-formed markup or stringToOM throws.
            mdfeDadosMsg.setExtraElement(ome);

            //CABEÇALHO DA MENSAGEM
            MDFeConsultaStub.MdfeCabecMsg mdfeCabecMsg = new MDFeConsultaStub.MdfeCabecMsg();
            mdfeCabecMsg.setCUF(Servidores.getcUf());
            mdfeCabecMsg.setVersaoDados("3.00");

            MDFeConsultaStub.MdfeCabecMsgE mdfeCabecMsgE = new MDFeConsultaStub.MdfeCabecMsgE();

            mdfeCabecMsgE.setMdfeCabecMsg(mdfeCabecMsg);

            // CRIA UMA INSTANCIA DO SERVIDOR E PASSA A URL DO Servidor (URL -> Servidores)
            MDFeConsultaStub stub = new MDFeConsultaStub(Servidores.getServidorMDFe(4));

            // PASSANDO O ELEMENTO PARA O Servidor
            MDFeConsultaStub.MdfeConsultaMDFResult result = stub.mdfeConsultaMDF(mdfeDadosMsg, mdfeCabecMsgE);

            // The stub above was built from endpoint index 4, not the 3 used for events; the JAXB
            // context is created on every call.
            JAXBContext context = JAXBContext.newInstance(TRetConsSitMDFe.class);

            // PEGAR RETONO
            Unmarshaller unmarshaller = context.createUnmarshaller();

            JAXBElement<TRetConsSitMDFe> valor = unmarshaller.unmarshal(new StreamSource(new StringReader(result.getExtraElement().toString())), TRetConsSitMDFe.class);

            resultado = valor.getValue();

        } catch (Exception e) {
            throw e;
        }

        // Because the catch rethrows, this return is reached only after the reply has been
        // unmarshalled.
        return resultado;

    }

    public static void main(String[] args) {

        try {

            Servidores.setAmbiente("2");
            Servidores.setSenha("SENHA_DO_CERTIFICADO");

            //Teste A1
            Servidores.setTipoCertificado("A1");
            Servidores.setcUf("15");
            Servidores.setCertificado("C:\\EMPRESA EXEMPLO LTDA11222333000181.pfx");

            MDFeConsultar consulta = new MDFeConsultar();

            //RETONO COM RESULTADOS DA CONSULTA
            String chaveMDFe = "15251111222333000181580010000000131100000137";

            // Any failure in configuration, connection or parsing surfaces here and is logged by
            // the catch below instead of printing cStat.
            TRetConsSitMDFe retMDFe = consulta.consultar(chaveMDFe);

            System.out.println(retMDFe.getCStat());
            System.out.println(retMDFe.getXMotivo());

        } catch (Exception ex) {
            Logger.getLogger(MDFeConsultar.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

}
