/*
 * Builds the request for the MDFe service status query, taking the environment from Servidores and
 * a fixed STATUS service. The text is returned without an XML declaration or file write.
 */
package GalnoMex;

import IxmeRa.Servidores;

/*
 *  Gera um xml de conulta do servidor da SEFAZ
 */ 

public class GerarXMLStatusServico {

    public GerarXMLStatusServico() {
    }

    public String envio() {
        StringBuilder xml = new StringBuilder();
        xml.append("<consStatServMDFe  versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/mdfe\">");
        xml.append("<tpAmb>").append(Servidores.getAmbiente()).append("</tpAmb>");
        xml.append("<xServ>STATUS</xServ>");
        xml.append("</consStatServMDFe>");
        return xml.toString();
    }
}
