package GalnoMex;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/*
 *  Gera o xml do evento de encerramento do MDFe
 */

public class GerarXMLEncerramento {

    public GerarXMLEncerramento() {
    }

    //cUF e cMun - Estado e municipio (codigo IBGE) onde o MDFe foi encerrado

    public ArrayList<String> envio(String cnpj, String chaveMDFe, String nProt, String cUF, String cMun) throws Exception {
        StringBuilder xml = new StringBuilder();
        xml.append("<evEncMDFe>")
                .append("<descEvento>Encerramento</descEvento>")
                .append("<nProt>").append(nProt).append("</nProt>")
                .append("<dtEnc>").append(new SimpleDateFormat("yyyy-MM-dd").format(new Date())).append("</dtEnc>")
                .append("<cUF>").append(cUF).append("</cUF>")
                .append("<cMun>").append(cMun).append("</cMun>")
                .append("</evEncMDFe>");
        return GerarXMLEvento.envio("encerradas", cnpj, "001", chaveMDFe, "110112", xml.toString());
    }
}
