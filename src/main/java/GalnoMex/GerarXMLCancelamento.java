package GalnoMex;

import java.util.ArrayList;

/*
 *  Gera o xml do evento de cancelamento do MDFe
 */

public class GerarXMLCancelamento {

    public GerarXMLCancelamento() {
    }

    //nProt - Número do protocolo de autorização do MDFe

    public ArrayList<String> envio(String cnpj, String chaveMDFe, String nProt, String xJust) throws Exception {
        StringBuilder xml = new StringBuilder();
        xml.append("<evCancMDFe>")
                .append("<descEvento>Cancelamento</descEvento>")
                .append("<nProt>").append(nProt).append("</nProt>")
                .append("<xJust>").append(xJust).append("</xJust>")
                .append("</evCancMDFe>");
        return GerarXMLEvento.envio("canceladas", cnpj, "001", chaveMDFe, "110111", xml.toString());
    }
}
