package ObtaTec;

import IxmeRa.ConfigurarSSL;
import IxmeRa.Servidores;

import GalnoMex.GerarXMLStatusServico;

import br.inf.portalfiscal.mdfeStatusServico.TRetConsStatServ;
import br.inf.portalfiscal.www.mdfe.wsdl.mdfestatusservico.MDFeStatusServicoStub;

import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBElement;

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
        ConfigurarSSL sslMDFe = new ConfigurarSSL();

        GerarXMLStatusServico miMdfeStatusServico = new GerarXMLStatusServico();

        OMElement ome = AXIOMUtil.stringToOM(miMdfeStatusServico.envio());

        MDFeStatusServicoStub.MdfeDadosMsg dadosCompactados = new MDFeStatusServicoStub.MdfeDadosMsg();
        // The request goes as a plain XML element, while transmitir sends a GZip and Base64
        // string.
        dadosCompactados.setExtraElement(ome);

        MDFeStatusServicoStub.MdfeCabecMsg cabecalho = new MDFeStatusServicoStub.MdfeCabecMsg();
        cabecalho.setCUF(Servidores.getcUf());
        // The version is fixed here and does not follow any configured value.
        cabecalho.setVersaoDados("3.00");

        MDFeStatusServicoStub.MdfeCabecMsgE cabecE = new MDFeStatusServicoStub.MdfeCabecMsgE();
        cabecE.setMdfeCabecMsg(cabecalho);

        // 5 selects the status service address for the current ambiente.
        MDFeStatusServicoStub stub = new MDFeStatusServicoStub(Servidores.getServidorMDFe(5));
        MDFeStatusServicoStub.MdfeStatusServicoMDFResult result = stub.mdfeStatusServicoMDF(dadosCompactados, cabecE);

        javax.xml.bind.JAXBContext jaxbContext = javax.xml.bind.JAXBContext.newInstance(br.inf.portalfiscal.mdfeStatusServico.TRetConsStatServ.class);
        javax.xml.bind.Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        // The reply element is turned back into text and parsed again; a reply with no extra
        // element throws NullPointerException.
        JAXBElement<br.inf.portalfiscal.mdfeStatusServico.TRetConsStatServ> jaxbElement = unmarshaller.unmarshal(new javax.xml.transform.stream.StreamSource(new StringReader(result.getExtraElement().toString())),
                br.inf.portalfiscal.mdfeStatusServico.TRetConsStatServ.class);
        br.inf.portalfiscal.mdfeStatusServico.TRetConsStatServ retConsStatServ = jaxbElement.getValue();

        return retConsStatServ;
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
            MDFeStatusServico miMdfeStatusServico = new MDFeStatusServico();

            //RECUPERANDO O CODIGO DE RESPOSTA
            TRetConsStatServ retConsStatServ = miMdfeStatusServico.statusServico();

            System.out.println(retConsStatServ.getCStat());
            System.out.println(retConsStatServ.getXMotivo());
            System.out.println(retConsStatServ.getXObs());

        } catch (Exception ex) {
            Logger.getLogger(MDFeStatusServico.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

}
