package GalnoMex;

import IxmeRa.Servidores;

/*
 *  Gera o xml de consulta da situacao de um MDFe pela chave de acesso
 */

public class GerarXMLConsulta {

    public GerarXMLConsulta() {
    }

    public String envio(String chaveMDFe) {
        StringBuilder xml = new StringBuilder();
        xml.append("<consSitMDFe versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/mdfe\">");
        xml.append("<tpAmb>").append(Servidores.getAmbiente()).append("</tpAmb>");
        xml.append("<xServ>CONSULTAR</xServ>");
        xml.append("<chMDFe>").append(chaveMDFe).append("</chMDFe>");
        xml.append("</consSitMDFe>");
        return xml.toString();
    }
}
