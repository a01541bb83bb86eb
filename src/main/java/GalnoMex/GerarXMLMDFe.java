/*
 * Builds a road-modal MDFe document through the JAXB classes, saves it under pathDefault and
 * returns its data. envio sets nMDFe and cMDFe, derives the access key and then calls the section
 * builders. The builders read those fields, so envio must set them first. The modal block is
 * marshalled separately into a DOM Element and attached as an any element. The result list holds
 * the path, the key, the number and the XML text. Most section values are fixed in the builders.
 */
package GalnoMex;

import IxmeRa.ChaveAcesso;

import br.inf.portalfiscal.mdfe.ObjectFactory;
import br.inf.portalfiscal.mdfe.TEndeEmi;
import br.inf.portalfiscal.mdfe.TMDFe;
import br.inf.portalfiscal.mdfe.TUf;
import br.inf.portalfiscal.mdfeModalRodoviario.Rodo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * MDFe é o Manifesto Eletronico de Documentos Fiscais.
 * No momento esta limitado apenas ao modal Rodoviario.
 * 
 * Essa classe gera o xml do MDFe com os dados definidos na implementaçao
 * 
 */
public class GerarXMLMDFe {

    /**
     * This directory is both created by saveXml and used as the prefix of every output path.
     */
    private String pathDefault = "MDFeArq/envio/geradas/";
    /**
     * yyMM gives a two-digit year followed by a two-digit month, and it feeds AAMM in the access
     * key.
     */
    private SimpleDateFormat formatador = new SimpleDateFormat("yyMM");
    /**
     * No zone is set here. dadosIdentificacao sets the zone before formatting, and the offset is
     * appended by hand.
     */
    private SimpleDateFormat formatadoHora = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * The same instance computes the key in envio, and later supplies getCdv to
     * dadosIdentificacao.
     */
    private ChaveAcesso chA = new ChaveAcesso();
    /**
     * Pads to at least eight digits and never truncates, so larger values print with more digits.
     */
    private DecimalFormat df8 = new DecimalFormat("00000000");

    /**
     * nMDFe and cMDFe are empty until envio assigns them, and the builders read them afterwards.
     */
    private String nMDFe = "";
    private String cUF = "15";
    private String cMDFe = "";
    private String cnpjCpf = "11222333000181";
    /**
     * Evaluated once when the object is built, so an instance kept across a month boundary still
     * uses the earlier month.
     */
    private String AAMM = formatador.format(new Date());
    private String mod = "58";
    private String serie = "1";
    private String tpEmis = "1";

    public GerarXMLMDFe() {
    }

    public ArrayList<String> envio(String numero) throws Exception {
        nMDFe = numero;
        // For example, numero "1" gives 10000001 and "123" gives 10000123. A value of 90000000 or
        // more reaches nine digits, and non-numeric input throws NumberFormatException.
        cMDFe = df8.format(10000000 + Integer.parseInt(nMDFe));
        // The file is named by the number alone, so generating the same number again overwrites
        // the file.
        String pathFile = pathDefault + nMDFe + ".xml";
        // The key is built from the fields. The emitter CNPJ in dadosEmitente uses the same digits
        // as cnpjCpf.
        String chaveAcesso = chA.getChaveAcesso(cUF, AAMM, cnpjCpf, mod, serie, tpEmis, nMDFe, cMDFe);

        TMDFe tMDFe = new TMDFe();
        TMDFe.InfMDFe infMDFe = new TMDFe.InfMDFe();
        // The Id is the access key prefixed with MDFe.
        infMDFe.setId("MDFe" + chaveAcesso);
        infMDFe.setVersao("3.00");

        // Each helper returns a new object. dadosIdentificacao depends on nMDFe, cMDFe and the key
        // computed above.
        infMDFe.setIde(dadosIdentificacao());
        infMDFe.setEmit(dadosEmitente());
        infMDFe.setInfModal(dadosModal());
        infMDFe.setInfDoc(dadosInforDoc());
        infMDFe.setTot(dadosTotal());

        TMDFe.InfMDFeSupl infMDFeSupl = new TMDFe.InfMDFeSupl();
        // The environment in this link is fixed at 2, which matches the tpAmb set in
        // dadosIdentificacao.
        infMDFeSupl.setQrCodMDFe("https://dfe-portal.svrs.rs.gov.br/Mdfe/QrCode?chMDFe=" + chaveAcesso + "&tpAmb=2");
        tMDFe.setInfMDFe(infMDFe);
        tMDFe.setInfMDFeSupl(infMDFeSupl);

        // Marshals the whole MDFe, writes it under pathDefault and returns the text.
        String retorno = strValueOf(tMDFe, pathDefault, pathFile);

        // The order is fixed: path, access key, number, XML text.
        ArrayList<String> ret = new ArrayList<String>();
        ret.add(pathFile);
        ret.add(chaveAcesso);
        ret.add(nMDFe);
        ret.add(retorno);

        return ret;
    }

    private TMDFe.InfMDFe.Ide dadosIdentificacao() {
        // The zone is pinned to GMT-03:00 so that the local time printed agrees with the fixed
        // -03:00 suffix added to dhEmi.
        formatadoHora.setTimeZone(TimeZone.getTimeZone("GMT-03:00"));
        String format = formatadoHora.format(new Date());

        TMDFe.InfMDFe.Ide ide = new TMDFe.InfMDFe.Ide();
        ide.setCUF("15");
        ide.setTpAmb("2");//Homologacao
        ide.setTpEmit("2");
        ide.setMod("58");
        ide.setSerie("1");
        ide.setNMDF(nMDFe);
        ide.setCMDF(cMDFe);
        // Read after getChaveAcesso has run in envio, so it comes from the key just computed.
        ide.setCDV(chA.getCdv());
        ide.setModal("1");
        ide.setDhEmi(format + "-03:00");
        ide.setTpEmis("1");
        ide.setProcEmi("0");
        ide.setVerProc("0");
        ide.setUFIni(TUf.valueOf("PA"));
        ide.setUFFim(TUf.valueOf("MA"));

        //Municipio de carregamento
        TMDFe.InfMDFe.Ide.InfMunCarrega infMunCarrega = new TMDFe.InfMDFe.Ide.InfMunCarrega();
        infMunCarrega.setCMunCarrega("1504059");
        infMunCarrega.setXMunCarrega("Mae do Rio");
        // Repeated elements are added through the list returned by the getter, as JAXB-generated
        // classes expose them.
        ide.getInfMunCarrega().add(infMunCarrega);

        //Percurso do carro e opcional
        TMDFe.InfMDFe.Ide.InfPercurso infPercurso = new TMDFe.InfMDFe.Ide.InfPercurso();
        infPercurso.setUFPer(TUf.valueOf("PA"));

        return ide;
    }

    /**
     * All emitter data is fixed. The CNPJ repeats cnpjCpf, which goes into the access key.
     */
    private TMDFe.InfMDFe.Emit dadosEmitente() {
        TMDFe.InfMDFe.Emit emit = new TMDFe.InfMDFe.Emit();
        emit.setCNPJ("11222333000181");
        emit.setIE("150000000");
        emit.setXNome("EMPRESA EXEMPLO");
        emit.setXFant("EMPRESA EXEMPLO");

        TEndeEmi tEndeEmi = new TEndeEmi();
        tEndeEmi.setXLgr("RUA EXEMPLO");
        tEndeEmi.setNro("SN");
        tEndeEmi.setXBairro("CENTRO");
        tEndeEmi.setCMun("1504059");
        tEndeEmi.setXMun("Mae do Rio");
        tEndeEmi.setCEP("68675000");
        tEndeEmi.setUF(TUf.valueOf("PA"));

        emit.setEnderEmit(tEndeEmi);

        return emit;
    }

    /**
     * The inner class needs this enclosing instance to be created. Its Rodo object becomes a DOM
     * Element, because the modal element accepts arbitrary content.
     */
    private TMDFe.InfMDFe.InfModal dadosModal() throws Exception {
        TMDFe.InfMDFe.InfModal infModal = new TMDFe.InfMDFe.InfModal();
        MDFePopulacaoRodoviario rodo = new MDFePopulacaoRodoviario();
        infModal.setAny(geraMDFeRodoXml(rodo.dadosRodoviarios()));
        infModal.setVersaoModal("3.00");

        return infModal;
    }

    /**
     * Builds one unloading municipality holding one NFe key. dadosTotal reports a quantity of 1 to
     * match.
     */
    private TMDFe.InfMDFe.InfDoc dadosInforDoc() {
        TMDFe.InfMDFe.InfDoc infDoc = new TMDFe.InfMDFe.InfDoc();
        TMDFe.InfMDFe.InfDoc.InfMunDescarga infMunDescarga = new TMDFe.InfMDFe.InfDoc.InfMunDescarga();
        infMunDescarga.setCMunDescarga("2102903");
        infMunDescarga.setXMunDescarga("Carutapera");

        TMDFe.InfMDFe.InfDoc.InfMunDescarga.InfNFe infNFe = new TMDFe.InfMDFe.InfDoc.InfMunDescarga.InfNFe();
        infNFe.setChNFe("21180500000000000000550010000000441000000000");

        infMunDescarga.getInfNFe().add(infNFe);
        infDoc.getInfMunDescarga().add(infMunDescarga);

        return infDoc;
    }

    private TMDFe.InfMDFe.Seg dadosSeguro() {
        TMDFe.InfMDFe.Seg seg = new TMDFe.InfMDFe.Seg();
        TMDFe.InfMDFe.Seg.InfResp infResp = new TMDFe.InfMDFe.Seg.InfResp();
        infResp.setRespSeg("1");
        infResp.setCNPJ("00000000000000");

        TMDFe.InfMDFe.Seg.InfSeg infSeg = new TMDFe.InfMDFe.Seg.InfSeg();
        infSeg.setXSeg("PORTO SEGURO");
        infSeg.setCNPJ("00000000000000");

        seg.setInfResp(infResp);
        seg.setInfSeg(null);

        return seg;
    }

    /**
     * The quantity and value fields are fixed strings with the decimal places already set.
     */
    private TMDFe.InfMDFe.Tot dadosTotal() {
        TMDFe.InfMDFe.Tot tot = new TMDFe.InfMDFe.Tot();
        tot.setQNFe("1");
        tot.setVCarga("150.00");
        tot.setCUnid("01");
        tot.setQCarga("150.0000");
        return tot;
    }

    private String strValueOf(TMDFe enviMDFe, String dir, String path) throws Exception {
        // The ObjectFactory wraps the object in its root element name, which a plain TMDFe would
        // lack when marshalled.
        JAXBElement<TMDFe> element = new ObjectFactory().createMDFe(enviMDFe);
        JAXBContext context = JAXBContext.newInstance(TMDFe.class);
        Marshaller marshaller = context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
        // Fragment mode omits the XML declaration, and unformatted output keeps the text on one
        // line.
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
        StringWriter sw = new StringWriter();
        marshaller.marshal(element, sw);
        String xml = sw.toString();

        // Remove a declaracao do namespace xmldsig
        xml = xml.replaceAll("xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\"", "");

        // Agora salva o XML limpo
        saveXml(xml, dir, path);
        // Returns the same text that was written to the file.
        return xml;
    }

    /**
     * Marshalling into an empty DOMResult creates a new Document, and its root element is the rodo
     * node returned.
     */
    private Element geraMDFeRodoXml(Rodo rodo) throws JAXBException {

        // Passa o objeto para um JAXBElement
        JAXBElement<Rodo> element = new br.inf.portalfiscal.mdfeModalRodoviario.ObjectFactory()
                .createRodo(rodo);

        // Resultado do marshal em DOM
        DOMResult res = new DOMResult();

        // Cria o Contexto JAXB
        JAXBContext jc = JAXBContext.newInstance(Rodo.class);

        // Cria o Marshaller
        Marshaller marshaller = jc.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);

        // Marshall do objeto 
        marshaller.marshal(element, res);

        // Pega o Elemento Raiz do XML e retorna o mesmo.
        return ((Document) res.getNode()).getDocumentElement();
    }

    /**
     * Only dirSave is created. caminhoArquivo must lie inside it, as the paths built in envio do.
     */
    private void saveXml(String conteudoXml, String dirSave, String caminhoArquivo) throws IOException {
        File diretorio = new File(dirSave);
        if (!diretorio.exists()) {
            diretorio.mkdirs();
        }

        // The text has no XML declaration, so it is written in UTF-8, the encoding its readers assume.
        Writer file = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(caminhoArquivo), "UTF-8"));
        file.write(conteudoXml);
        file.close();
    }

    /**
     * Not static, so instances exist only inside a GerarXMLMDFe, as dadosModal creates them.
     */
    public class MDFePopulacaoRodoviario {

        /**
         * @return o objeto Rodo com infANTT e veicTracao
         */
        public Rodo dadosRodoviarios() {
            // All road data is fixed: one RNTRC, one traction vehicle and one driver.
            Rodo.InfANTT infANTT = new Rodo.InfANTT();
            ///Registro Nacional de Transportadores Rodoviários de Carga
            infANTT.setRNTRC("00000000");

            Rodo.VeicTracao veicTracao = new Rodo.VeicTracao();
            veicTracao.setPlaca("ABC1234");
            veicTracao.setTara("10000");

            Rodo.VeicTracao.Condutor condutor = new Rodo.VeicTracao.Condutor();
            condutor.setCPF("12345678909");
            condutor.setXNome("Fulano de Tal");
            // The driver is attached through the list getter, like the other repeated elements.
            veicTracao.getCondutor().add(condutor);

            veicTracao.setTpRod("06");
            veicTracao.setTpCar("02");
            veicTracao.setUF(br.inf.portalfiscal.mdfeModalRodoviario.TUf.valueOf("PA"));

            Rodo rodo = new Rodo();
            rodo.setInfANTT(infANTT);
            rodo.setVeicTracao(veicTracao);

            return rodo;
        }
    }

    /**
     * Generates MDFe number 1 and prints the four returned entries. Any exception is logged at
     * SEVERE.
     */
    public static void main(String[] args) {
        try {
            ArrayList<String> envio = new GerarXMLMDFe().envio("1");
            for (String s : envio) {
                System.out.println(s);
            }
        } catch (Exception ex) {
            Logger.getLogger(GerarXMLMDFe.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
