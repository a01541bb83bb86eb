/*
 * Builds the driver-inclusion detail, name before CPF, and hands it to GerarXMLEvento as type
 * 110114 under the condutor folder, returning the written path and xml.
 */
package GalnoMex;

import java.util.ArrayList;

/*
 *  Gera o xml do evento de inclusao de condutor no MDFe
 */

public class GerarXMLIncluirCondutor {

    public GerarXMLIncluirCondutor() {
    }

    public ArrayList<String> envio(String cnpj, String nSeqEvento, String chaveMDFe, String cpf, String nome) throws Exception {
        StringBuilder xml = new StringBuilder();
        xml.append("<evIncCondutorMDFe>")
                .append("<descEvento>Inclusao Condutor</descEvento>")
                .append("<condutor>")
                .append("<xNome>").append(nome).append("</xNome>")
                .append("<CPF>").append(cpf).append("</CPF>")
                .append("</condutor>")
                .append("</evIncCondutorMDFe>");
        // Unlike cancellation and closing, the caller's sequence is passed through, so a second
        // driver needs "2" to get an Id ending in 002.
        return GerarXMLEvento.envio("condutor", cnpj, nSeqEvento, chaveMDFe, "110114", xml.toString());
    }
}
