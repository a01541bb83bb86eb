package ObtaTec;

import IxmeRa.ConfigurarSSL;
import IxmeRa.Servidores;

import GalnoMex.GerarXMLStatusServico;

import br.inf.portalfiscal.mdfeStatusServico.TRetConsStatServ;
import br.inf.portalfiscal.www.mdfe.wsdl.mdfestatusservico.MDFeStatusServicoStub;

import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;

public class MDFeStatusServico {

    public MDFeStatusServico() {
    }

    /**
     * Builds the status request, sends it to service 5 and returns the parsed reply. Servidores
     * ambiente and cUf must be set first; a null ambiente throws NullPointerException when the
     * address is looked up.
     */
    public TRetConsStatServ statusServico() throws Exception {

        // Constructing this loads the certificate and registers the https handler, so it must run
        // before the stub connects.
        new ConfigurarSSL();

        GerarXMLStatusServico gerarXMLStatusServico = new GerarXMLStatusServico();

        OMElement ome = AXIOMUtil.stringToOM(gerarXMLStatusServico.envio());

        MDFeStatusServicoStub.MdfeDadosMsg mdfeDadosMsg = new MDFeStatusServicoStub.MdfeDadosMsg();
        // The request goes as a plain XML element, while transmitir sends a GZip and Base64
        // string.
        mdfeDadosMsg.setExtraElement(ome);

        MDFeStatusServicoStub.MdfeCabecMsg cabecalho = new MDFeStatusServicoStub.MdfeCabecMsg();
        cabecalho.setCUF(Servidores.getcUf());
        // The version is fixed here and does not follow any configured value.
        cabecalho.setVersaoDados("3.00");

        MDFeStatusServicoStub.MdfeCabecMsgE cabecE = new MDFeStatusServicoStub.MdfeCabecMsgE();
        cabecE.setMdfeCabecMsg(cabecalho);

        // 5 selects the status service address for the current ambiente.
        MDFeStatusServicoStub stub = new MDFeStatusServicoStub(Servidores.getServidorMDFe(5));
        MDFeStatusServicoStub.MdfeStatusServicoMDFResult result = stub.mdfeStatusServicoMDF(mdfeDadosMsg, cabecE);

        JAXBContext jaxbContext = JAXBContext.newInstance(TRetConsStatServ.class);
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        // The reply element is turned back into text and parsed again; a reply with no extra
        // element throws NullPointerException.
        JAXBElement<TRetConsStatServ> jaxbElement = unmarshaller.unmarshal(new StreamSource(new StringReader(result.getExtraElement().toString())),
                TRetConsStatServ.class);

        return jaxbElement.getValue();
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
            Servidores.setTipoCertificado("A1");
            //SE A OPÇÃO FOR WIN O CERTIFICADO É O ALIAS NO REPOSITÓRIO WINDOWS-MY.
            //SE A OPÇÃO FOR A3 O CERTIFICADO É O CAMINHO DA BIBLIOTECA PKCS11.
            Servidores.setcUf("15");
            Servidores.setCertificado("C:\\EMPRESA EXEMPLO LTDA00000000000000.pfx");

            //INICIANDO A CONSULTA DE STATUS DO SERVIÇO
            MDFeStatusServico mdfeStatusServico = new MDFeStatusServico();

            //RECUPERANDO O CODIGO DE RESPOSTA
            TRetConsStatServ retConsStatServ = mdfeStatusServico.statusServico();

            System.out.println(retConsStatServ.getCStat());
            System.out.println(retConsStatServ.getXMotivo());
            System.out.println(retConsStatServ.getXObs());

        } catch (Exception ex) {
            Logger.getLogger(MDFeStatusServico.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

}
