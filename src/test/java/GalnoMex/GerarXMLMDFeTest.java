/*
 * Unit tests for access key generation, the MDFe generator and the receipt query. They check
 * ChaveAcesso's modulo 11 digit on a normal case and both zero cases, the four-item list and file
 * returned by GerarXMLMDFe.envio, and the consReciMDFe text from GerarXMLMDFeRet.
 */
package GalnoMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import IxmeRa.ChaveAcesso;
import IxmeRa.Servidores;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

public class GerarXMLMDFeTest {

    @Test
    public void chaveDeAcessoComDigitoVerificador() {
        ChaveAcesso chA = new ChaveAcesso();
        // With weights 2 to 9 from the right, the 43 digits sum to 345; 345 mod 11 is 4, and 11 -
        // 4 gives the digit 7.
        assertEquals("15251111222333000181580010000000131100000137",
                chA.getChaveAcesso("15", "2511", "11222333000181", "58", "1", "1", "13", "10000013"));
        // getCdv returns the digit of the most recent getChaveAcesso call, so it must be read
        // before the next one.
        assertEquals("7", chA.getCdv());
        // Resto 1 e resto 0 do modulo 11 dao digito 0
        assertEquals("15251111222333000181580010000000191100000190",
                chA.getChaveAcesso("15", "2511", "11222333000181", "58", "1", "1", "19", "10000019"));
        // Number 8 with code 10000008 gives a sum of 363, whose remainder is 0.
        assertEquals("15251111222333000181580010000000081100000080",
                chA.getChaveAcesso("15", "2511", "11222333000181", "58", "1", "1", "8", "10000008"));
    }

    @Test
    public void geraArquivoChaveNumeroEXml() throws Exception {
        GerarXMLMDFe gerar = new GerarXMLMDFe();
        // Two calls in a row check that the second result does not change what the first returned,
        // as asserted at the end.
        ArrayList<String> primeiro = gerar.envio("7");
        ArrayList<String> segundo = gerar.envio("8");

        String aamm = new SimpleDateFormat("yyMM").format(new Date());
        // The expected key assumes the generator uses state 15, the current yyMM, and code
        // 10000008 for number 8.
        String chave = new ChaveAcesso().getChaveAcesso("15", aamm, "11222333000181", "58", "1", "1", "8", "10000008");
        assertEquals(4, segundo.size());
        // Items are the generated path, the key, the number and the xml, in that order.
        assertEquals("MDFeArq/envio/geradas/8.xml", segundo.get(0));
        assertEquals(chave, segundo.get(1));
        assertEquals("8", segundo.get(2));
        assertTrue(segundo.get(3).contains("Id=\"MDFe" + chave + "\""));
        assertTrue(segundo.get(3).contains("<cMDF>10000008</cMDF><cDV>" + chave.charAt(43) + "</cDV>"));
        // The returned xml must equal the saved file byte for byte when read as UTF-8.
        assertEquals(segundo.get(3), new String(Files.readAllBytes(Paths.get(segundo.get(0))), StandardCharsets.UTF_8));
        // dhEmi e o instante da emissao e o QR code traz o mesmo ambiente da identificacao
        String dhEmi = segundo.get(3).replaceAll("(?s).*<dhEmi>(.*)</dhEmi>.*", "$1");
        // Allows 300 seconds between dhEmi and the test clock.
        assertTrue(Math.abs(OffsetDateTime.parse(dhEmi).toEpochSecond() - System.currentTimeMillis() / 1000) < 300);
        assertTrue(segundo.get(3).contains("<tpAmb>2</tpAmb>") && segundo.get(3).contains("&amp;tpAmb=2</qrCodMDFe>"));
        assertEquals("7", primeiro.get(2));
    }

    @Test
    public void consultaDoRecibo() {
        // The asserted fragment needs tpAmb 2, so the environment is set here.
        Servidores.setAmbiente("2");
        String xml = new GerarXMLMDFeRet().envio("151000000012345");
        assertTrue(xml.contains("<tpAmb>2</tpAmb><nRec>151000000012345</nRec></consReciMDFe>"));
    }
}
