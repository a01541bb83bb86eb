package GalnoMex;

import IxmeRa.Servidores;

/*
 * Gerando o XML que deve ser usado para fazer a 
 * consulta de retorno da nota na SEFAZ
 */

public class GerarXMLMDFeRet {

    public GerarXMLMDFeRet() {
    }

    public String envio(String numeroRecibo) {
        StringBuilder xml = new StringBuilder();
        // Builds the query for a submission's result by receipt number; numeroRecibo is inserted
        // without XML escaping.
        xml.append("<consReciMDFe  versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/mdfe\">");
        xml.append("<tpAmb>").append(Servidores.getAmbiente()).append("</tpAmb>");
        xml.append("<nRec>").append(numeroRecibo).append("</nRec>");

        xml.append("</consReciMDFe>");
        return xml.toString();
    }
}
