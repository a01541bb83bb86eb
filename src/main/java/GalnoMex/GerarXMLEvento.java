/*
 * Wraps an event detail built by the cancellation, closing and driver-inclusion generators in the
 * common eventoMDFe envelope, filling state and environment from Servidores and the current time,
 * then writes it to disk before returning it. The event type, access key and sequence passed by
 * the caller form the infEvento Id that AssinarXML later signs by reference.
 */
package GalnoMex;

import IxmeRa.MdfeUtils;
import IxmeRa.Servidores;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/*
 *  Parte comum dos xml de evento do MDFe (cancelamento, encerramento e inclusao de condutor)
 */

class GerarXMLEvento {

    /**
     * Monta o eventoMDFe com o detalhe dado, grava em MDFeArq/pasta/geradas/ e devolve o caminho
     * e o xml.
     */
    static ArrayList<String> envio(String pasta, String cnpj, String nSeqEvento, String chaveMDFe, String tpEvento, String detalhe) throws Exception {
        // The file is named only by access key, so a second event of the same kind for the same
        // MDFe overwrites the earlier file in that folder.
        String ondegerou = "MDFeArq/" + pasta + "/geradas/" + chaveMDFe + "-mdfe.xml";
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<eventoMDFe versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/mdfe\">")
                .append("<infEvento Id=\"ID").append(tpEvento).append(chaveMDFe).append(String.format("%03d", Integer.parseInt(nSeqEvento))).append("\">")
                .append("<cOrgao>").append(Servidores.getcUf()).append("</cOrgao>")
                .append("<tpAmb>").append(Servidores.getAmbiente()).append("</tpAmb>")
                .append("<CNPJ>").append(cnpj).append("</CNPJ>")
                .append("<chMDFe>").append(chaveMDFe).append("</chMDFe>")
                .append("<dhEvento>").append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date())).append("</dhEvento>")
                .append("<tpEvento>").append(tpEvento).append("</tpEvento>")
                .append("<nSeqEvento>").append(nSeqEvento).append("</nSeqEvento>")
                .append("<detEvento versaoEvento=\"3.00\">").append(detalhe).append("</detEvento>")
                .append("</infEvento>")
                .append("</eventoMDFe>");
        // Saved before returning because signing reads the event back from this path, not from the
        // returned text.
        MdfeUtils.saveXml(xml.toString(), ondegerou);
        // Index 0 is the path and index 1 the xml text, the order every caller reads.
        ArrayList<String> lista = new ArrayList<>();
        lista.add(ondegerou);
        lista.add(xml.toString());
        return lista;
    }
}
