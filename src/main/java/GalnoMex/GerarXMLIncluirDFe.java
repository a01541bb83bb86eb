/*
 * Builds the XML for an event that includes a DF-e in an MDFe, writes it to disk and returns it.
 * The text is assembled by plain string concatenation, with caller values appended exactly as
 * given. The environment and UF code come from Servidores. The timestamp uses the JVM default
 * zone. The returned list holds the file path at index 0 and the XML text at index 1.
 */
package GalnoMex;

import IxmeRa.Servidores;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/*
 *  Gera o xml do evento de inclusao de DF-e no MDFe
 */

public class GerarXMLIncluirDFe {

    public GerarXMLIncluirDFe() {
    }

    //Id = "ID" + tpEvento + chMDFe + nSeqEvento
    //nProt - Número do protocolo de autorização do MDFe

    public ArrayList<String> envio(String cnpj, String nSeqEvento, String chaveMDFe, String nProt, String cMunCarrega, String xMunCarrega,
                                   String cMunDescarga, String xMunDescarga, String chNFe) throws Exception {
        // The file name depends only on chaveMDFe, so a later event for the same MDFe overwrites
        // the earlier file.
        String ondegerou = "MDFeArq/dfe/geradas/" + chaveMDFe + "-mdfe.xml";
        // This event type code is written both into the Id attribute and into the tpEvento
        // element, so the two always agree.
        String tpEvento = "110115";
        // nSeqEvento enters the Id padded to three digits; the infEvento attribute below adds the
        // "ID" prefix.
        String id = tpEvento + chaveMDFe + String.format("%03d", Integer.parseInt(nSeqEvento));
        // Both values are read from Servidores on every call. nSeqEvento must already be numeric,
        // because the Id line above throws NumberFormatException otherwise.
        String ambiente = Servidores.getAmbiente();
        String codUf = Servidores.getcUf();
        ArrayList<String> lista = new ArrayList<>();
        // The XXX pattern prints the zone offset with a colon, such as -03:00. A zero offset
        // prints as Z instead.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        dateFormat.setTimeZone(TimeZone.getDefault());

        String data = dateFormat.format(new Date());
        StringBuilder xml = new StringBuilder();
        // nSeqEvento goes into its element unpadded while the Id carries three digits, so "1"
        // becomes nSeqEvento 1 and Id suffix 001.
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<eventoMDFe versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/mdfe\">")
                .append("<infEvento Id=\"ID").append(id).append("\">")
                .append("<cOrgao>").append(codUf).append("</cOrgao>")
                .append("<tpAmb>").append(ambiente).append("</tpAmb>")
                .append("<CNPJ>").append(cnpj).append("</CNPJ>")
                .append("<chMDFe>").append(chaveMDFe).append("</chMDFe>")
                .append("<dhEvento>").append(data).append("</dhEvento>")
                .append("<tpEvento>").append(tpEvento).append("</tpEvento>")
                .append("<nSeqEvento>").append(nSeqEvento).append("</nSeqEvento>")
                .append("<detEvento versaoEvento=\"3.00\">")
                .append("<evIncDFeMDFe>")
                .append("<descEvento>Inclusao DF-e</descEvento>")
                .append("<nProt>").append(nProt).append("</nProt>")
                .append("<cMunCarrega>").append(cMunCarrega).append("</cMunCarrega>")
                .append("<xMunCarrega>").append(xMunCarrega).append("</xMunCarrega>")
                .append("<infDoc>")
                .append("<cMunDescarga>").append(cMunDescarga).append("</cMunDescarga>")
                .append("<xMunDescarga>").append(xMunDescarga).append("</xMunDescarga>")
                .append("<chNFe>").append(chNFe).append("</chNFe>")
                .append("</infDoc>")
                .append("</evIncDFeMDFe>")
                .append("</detEvento>")
                .append("</infEvento>")
                .append("</eventoMDFe>");
        // The file is written before the list is filled, so a write failure propagates and nothing
        // is returned.
        saveXml(xml.toString(), ondegerou);
        lista.add(ondegerou);
        lista.add(xml.toString());
        return lista;
    }

    /**
     * Parent directories are created first so that FileOutputStream can open the path. The text is
     * encoded as UTF-8 to match the declaration written at the top of the XML.
     */
    public static void saveXml(String conteudoXml, String caminhoArquivo) throws Exception {
        new File(caminhoArquivo).getParentFile().mkdirs();
        Writer file = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(caminhoArquivo), "UTF-8"));
        file.write(conteudoXml);
        file.close();
    }
}
